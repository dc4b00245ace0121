package com.dorbedex.amumu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Adapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tests' side of the backend replacement, and the wait for the app's own threads. */
class Server {

    static {
        // Makes up to 3000 tries with a 10 ms sleep after each failure, so roughly 30 seconds plus
        // connect time. The loop ends at the first connection that succeeds; if none does, class
        // loading still finishes without any error.
        for (int i = 0; i < 3000; i++) {
            // The socket is only a probe, and try-with-resources closes it at once.
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                break;
            } catch (Exception e) {
                sleep();
            }
        }
    }

    /**
     * setup() moves the activity through create, start, resume and visible, so its views are laid
     * out and its onCreate work has begun.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static void setUserId(String userId) {
        // commit() writes synchronously, so an activity built right after this reads the new id
        // under "u".
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("u", userId).commit();
    }

    static JSONObject post(String endpoint, String json) throws Exception {
        // The endpoint name becomes the file name, so "a_get_recent" gives .../a_get_recent.php.
        // Asking for output turns HttpURLConnection's request into a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://backend.example/wallpapers_for_iphone_8/" + endpoint + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx status makes getInputStream throw an IOException, so a failed request surfaces
        // as an exception rather than a reply, and the body must parse as one JSON object.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Keeps the reply's order. getJSONArray throws when the reply has no "wallpapers" array, such
     * as a {"result":0} reply.
     */
    static List<String> ids(JSONObject reply) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray wallpapers = reply.getJSONArray("wallpapers");
        for (int i = 0; i < wallpapers.length(); i++) {
            ids.add(wallpapers.getJSONObject(i).getString("wallpaper_id"));
        }
        return ids;
    }

    /** One wallpaper as the replacement answers it, with its url_f and its counts of likes, sets and downloads. */
    static JSONObject wallpaper(String wallpaperId) throws Exception {
        // Asks for pages 0, 1, 2 and so on. The loop has no bound of its own: it ends only by
        // returning the first match or when post or getJSONArray throws.
        for (int page = 0; ; page++) {
            JSONArray wallpapers = post("a_get_recent", "{\"page_number\":" + page + "}").getJSONArray("wallpapers");
            for (int i = 0; i < wallpapers.length(); i++) {
                if (wallpapers.getJSONObject(i).getString("wallpaper_id").equals(wallpaperId)) {
                    return wallpapers.getJSONObject(i);
                }
            }
        }
    }

    /** The values under key of the maps that an adapter shows. */
    static List<String> shown(Adapter adapter, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item must be a Map whose value under key is a String, or the cast throws; a
            // missing key adds null.
            values.add((String) ((Map<?, ?>) adapter.getItem(i)).get(key));
        }
        return values;
    }

    /** Runs the main looper until the condition holds, while the app's tasks and Picasso work on their own threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each round, so a condition that already holds costs no wait.
        // Each round sleeps 10 ms of real time for the other threads and advances the looper clock
        // by 20 ms, for at most 500 rounds.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checking once more after the loop turns a timeout into an AssertionError instead of a
        // silent return.
        assertTrue(condition.call());
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The unchecked wrapper lets the static initializer and lambdas call sleep() without
            // declaring an exception.
            throw new RuntimeException(e);
        }
    }
}
