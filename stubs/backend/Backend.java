/*
 * Stands in for the app's backend, which can't be had here. It serves the app's endpoints under
 * /wallpapers_for_iphone_8/ on 127.0.0.1:80 (http) and 127.0.0.1:443 (https), from catalogue.txt
 * beside it and from what it is told: likes per user, and counts of sets and downloads, in memory.
 * It also serves each wallpaper's image, one plain colour, full size and as a smaller thumbnail.
 * The TLS certificate for the app's three host names is made with keytool at the first start.
 *
 * Run from the project's root, as root for the low ports: java stubs/backend/Backend.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String PATH = "/wallpapers_for_iphone_8/";
    static final String IMAGES = "http://wallpapers.example/images/";
    static final int PAGE_SIZE = 20;
    static final String KEYSTORE = "stubs/backend/keystore.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    record Wallpaper(String id, String categoryId, String date) {}

    static final Map<String, Integer> settings = new LinkedHashMap<>();
    static final Map<String, String> categories = new LinkedHashMap<>();
    static final Map<String, String> apps = new LinkedHashMap<>();
    static final Map<String, Wallpaper> wallpapers = new LinkedHashMap<>();
    static final Map<String, Set<String>> likes = new HashMap<>();
    static final Map<String, Integer> sets = new HashMap<>();
    static final Map<String, Integer> downloads = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(Path.of("stubs/backend/catalogue.txt"))) {
            String[] f = line.split(" ", 3);
            switch (f[0]) {
                case "setting" -> settings.put(f[1], Integer.parseInt(f[2]));
                case "category" -> categories.put(f[1], f[2]);
                case "app" -> apps.put(f[1], f[2]);
                case "wallpaper" -> {
                    String[] w = line.split(" ");
                    wallpapers.put(w[1], new Wallpaper(w[1], w[2], w[3]));
                }
                default -> { }
            }
        }

        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.example",
                    "-ext", "SAN=dns:api.example,dns:backend.example,dns:wallpapers.example",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", new String(PASSWORD))
                    .inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", Backend::handle);
            server.start();
        }
        System.out.println("Backend replacement listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        synchronized (Backend.class) {
            if (path.startsWith("/images/")) {
                body = image(path.substring("/images/".length()));
                type = "image/png";
            } else if (path.startsWith(PATH) && path.endsWith(".php")) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(path.substring(PATH.length(), path.length() - 4), request).getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else {
                body = null;
                type = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The reply to one endpoint, from the request's flat JSON object. */
    static String answer(String endpoint, String request) {
        String userId = field(request, "user_id");
        String wallpaperId = field(request, "wallpaper_id");
        Set<String> liked = likes.computeIfAbsent(userId == null ? "" : userId, u -> new LinkedHashSet<>());
        switch (endpoint) {
            case "a_get_popular": {
                List<Wallpaper> all = new ArrayList<>(wallpapers.values());
                all.sort(Comparator.comparingInt((Wallpaper w) -> -likeCount(w.id()))
                        .thenComparingInt(w -> -sets.getOrDefault(w.id(), 0))
                        .thenComparingInt(w -> -downloads.getOrDefault(w.id(), 0)));
                String page = page(all, request);
                return page == null ? "{\"result\":0}" : "{\"result\":1,\"wallpapers\":" + page
                        + ",\"show_n\":" + settings.get("show_n") + ",\"show_i_first\":" + settings.get("show_i_first")
                        + ",\"show_i_every\":" + settings.get("show_i_every") + "}";
            }
            case "a_get_recent":
                return wallpaperReply(page(newestFirst(null), request));
            case "a_get_category":
                return wallpaperReply(page(newestFirst(field(request, "category_id")), request));
            case "a_get_likes":
                return liked.isEmpty() ? "{\"result\":0}" : wallpaperReply(json(liked.stream().map(wallpapers::get).collect(Collectors.toList())));
            case "a_get_categories":
                return "{\"result\":1,\"categories\":[" + categories.entrySet().stream()
                        .map(c -> "{\"category_id\":\"" + c.getKey() + "\",\"name\":\"" + c.getValue() + "\"}")
                        .collect(Collectors.joining(",")) + "]}";
            case "a_get_apps":
                return "{\"result\":1,\"apps\":[" + apps.entrySet().stream()
                        .map(a -> "{\"name\":\"" + a.getValue() + "\",\"package\":\"" + a.getKey() + "\"}")
                        .collect(Collectors.joining(",")) + "]}";
            case "a_like_wallpaper":
                if (!wallpapers.containsKey(wallpaperId)) {
                    return "{\"result\":0}";
                }
                boolean nowLiked = liked.add(wallpaperId) || !liked.remove(wallpaperId);
                return "{\"result\":1,\"liked\":\"" + (nowLiked ? "1" : "0") + "\"}";
            case "a_set_wallpaper":
            case "a_download_wallpaper":
                if (!wallpapers.containsKey(wallpaperId)) {
                    return "{\"result\":0}";
                }
                (endpoint.equals("a_set_wallpaper") ? sets : downloads).merge(wallpaperId, 1, Integer::sum);
                return "{\"result\":1}";
            default:
                return "{\"result\":0}";
        }
    }

    static List<Wallpaper> newestFirst(String categoryId) {
        return wallpapers.values().stream()
                .filter(w -> categoryId == null || w.categoryId().equals(categoryId))
                .sorted(Comparator.comparing(Wallpaper::date).reversed())
                .collect(Collectors.toList());
    }

    /** The JSON array of the requested page, or null past the end. */
    static String page(List<Wallpaper> list, String request) {
        String number = field(request, "page_number");
        int from = (number == null ? 0 : Integer.parseInt(number)) * PAGE_SIZE;
        if (from < 0 || from >= list.size()) {
            return null;
        }
        return json(list.subList(from, Math.min(from + PAGE_SIZE, list.size())));
    }

    static String wallpaperReply(String wallpapersJson) {
        return wallpapersJson == null ? "{\"result\":0}" : "{\"result\":1,\"wallpapers\":" + wallpapersJson + "}";
    }

    static String json(List<Wallpaper> list) {
        return "[" + list.stream().map(w -> "{\"wallpaper_id\":\"" + w.id() + "\",\"url_f\":\"" + IMAGES + w.id()
                + "_f.png\",\"url_s\":\"" + IMAGES + w.id() + "_s.png\",\"likes\":" + likeCount(w.id())
                + ",\"sets\":" + sets.getOrDefault(w.id(), 0) + ",\"downloads\":" + downloads.getOrDefault(w.id(), 0) + "}")
                .collect(Collectors.joining(",")) + "]";
    }

    static int likeCount(String wallpaperId) {
        return (int) likes.values().stream().filter(l -> l.contains(wallpaperId)).count();
    }

    /** A string or number field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** ID_f.png, the full image, or ID_s.png, the thumbnail at half its size, in the wallpaper's own colour. */
    static byte[] image(String name) throws IOException {
        Matcher m = Pattern.compile("(\\d+)_([fs])\\.png").matcher(name);
        if (!m.matches() || !wallpapers.containsKey(m.group(1))) {
            return null;
        }
        if (!images.containsKey(name)) {
            int scale = m.group(2).equals("f") ? 2 : 1;
            BufferedImage image = new BufferedImage(180 * scale, 320 * scale, BufferedImage.TYPE_INT_RGB);
            int colour = Color.HSBtoRGB(Integer.parseInt(m.group(1)) * 0.137f, 0.6f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            images.put(name, out.toByteArray());
        }
        return images.get(name);
    }
}
