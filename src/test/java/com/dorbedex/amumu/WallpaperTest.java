/*
 * Robolectric tests of the Wallpaper screen and its links to MainActivity and Likes, run against
 * the backend that Server waits for. Each test opens a screen, taps views, then polls with
 * Server.await for toasts, colour filters, visibility or server counts, because loads and reports
 * finish on other threads. The tests read and write the app's "Preferences" file: "u" for the user
 * id, "al" for the encrypted liked ids, "sd" for the set and download tally, and "r" for the
 * rating choice. Server counts are read as a baseline before acting, and each test uses its own
 * wallpaper id.
 */
package com.dorbedex.amumu;

import static com.dorbedex.amumu.Server.await;
import static com.dorbedex.amumu.Server.ids;
import static com.dorbedex.amumu.Server.open;
import static com.dorbedex.amumu.Server.post;
import static com.dorbedex.amumu.Server.setUserId;
import static com.dorbedex.amumu.Server.shown;
import static com.dorbedex.amumu.Server.wallpaper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.scottyab.aescrypt.AESCrypt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Colour filter of a liked like button. The assertEquals checks against getColorFilter rely on
     * PorterDuffColorFilter's equals, which compares colour and mode.
     */
    private static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
    /**
     * This is the same preferences file that Server.setUserId writes, so assertions here see what
     * the app stored.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

    @Before
    public void noInterstitial() {
        // Zeroing MainActivity's static ad fields before each test stops a value that one test
        // sets, such as showNumber = 1, from reaching the next test's screens.
        MainActivity.showNumber = 0;
        MainActivity.showFirstInterval = 0;
        MainActivity.showEveryInterval = 0;
        MainActivity.interstitialCounter = 0;
    }

    private static Wallpaper openWallpaper(String wallpaperId) throws Exception {
        // Takes url_f from Server.wallpaper, which pages through a_get_recent, so the id must
        // appear in the recent list. The extras match the ones the grid tap passes in the first
        // test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Wallpaper.class)
                .putExtra("wallpaperId", wallpaperId).putExtra("url", wallpaper(wallpaperId).getString("url_f"));
        return Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
    }

    private static void tapAndAwait(Wallpaper wallpaper, int button, String toast) throws Exception {
        // Clearing old toasts means a toast with the same text from an earlier tap can't satisfy
        // the wait.
        ShadowToast.reset();
        wallpaper.findViewById(button).performClick();
        // Waits for the button to be visible again as well as the toast, because a set hides the
        // button while it runs.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && wallpaper.findViewById(button).getVisibility() == View.VISIBLE);
    }

    private String likedIds() throws Exception {
        // The liked ids are kept under "al" as a comma-separated list, encrypted by AESCrypt with
        // the password "l".
        return AESCrypt.decrypt("l", preferences.getString("al", ""));
    }

    @Test
    public void theFullImageShowsAndATapTogglesTheBars() throws Exception {
        MainActivity main = open(MainActivity.class);
        GridView grid = main.findViewById(R.id.gridView);
        // Needs both the first page's reply and a layout pass on the main looper before the grid
        // has a child.
        await(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        // getNextStartedActivity only records the intent and starts nothing, so the test builds
        // the Wallpaper activity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The grid row's "urlF" value must reach the screen as the "url" extra.
        assertEquals(((Map<?, ?>) grid.getAdapter().getItem(0)).get("urlF"), intent.getStringExtra("url"));

        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        ImageView image = wallpaper.findViewById(R.id.imageView);
        // The replacement's full images are 360 pixels wide and its thumbnails 180, so a width of
        // 360 shows that the full image loaded.
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 360);
        // The first tap hides both bars and the second tap brings them back.
        image.performClick();
        assertEquals(View.GONE, wallpaper.findViewById(R.id.linearLayoutTop).getVisibility());
        assertEquals(View.GONE, wallpaper.findViewById(R.id.linearLayoutBottom).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.linearLayoutTop).getVisibility());
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.linearLayoutBottom).getVisibility());
    }

    @Test
    public void setPutsTheFullImageOnTheHomeScreenAndIsCounted() throws Exception {
        // The server's counters accumulate, so the check below compares against this baseline
        // rather than a fixed number.
        int sets = wallpaper("107").getInt("sets");
        Wallpaper wallpaper = openWallpaper("107");
        wallpaper.findViewById(R.id.imageButtonSet).performClick();
        // The button is swapped for the progress bar at once in the click, before the looper runs.
        assertEquals(View.GONE, wallpaper.findViewById(R.id.imageButtonSet).getVisibility());
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.progressBarSet).getVisibility());

        await(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
        WallpaperManager manager = WallpaperManager.getInstance(wallpaper);
        // Robolectric's WallpaperManager shadow keeps the bitmap set for FLAG_SYSTEM; a width of
        // 360 means the full image was set, not the thumbnail.
        assertEquals(360, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.imageButtonSet).getVisibility());
        assertEquals(View.GONE, wallpaper.findViewById(R.id.progressBarSet).getVisibility());
        // The set is reported to the server separately and can arrive after the toast, so the
        // count is polled.
        await(() -> wallpaper("107").getInt("sets") == sets + 1);
    }

    @Test
    public void downloadAsksForThePermissionThenSavesAJpegUnderPictures() throws Exception {
        int downloads = wallpaper("108").getInt("downloads");
        Wallpaper wallpaper = openWallpaper("108");
        // Without the permission, the tap only requests it and starts no download.
        wallpaper.findViewById(R.id.imageButtonDownload).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(wallpaper).getLastRequestedPermission();
        // The same request code 1 is passed back to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.imageButtonDownload).getVisibility());

        // The permission is granted before the result callback, so any permission check made
        // during that callback already succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wallpaper.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> "Wallpaper downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers for iPhone 8").listFiles();
        // Exactly one file exists at this point, so the grant's callback saved exactly one image.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds JPEG data and not just a .jpg
        // name.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Only a tap made with the permission is reported and counts towards the rate dialog.
        tapAndAwait(wallpaper, R.id.imageButtonDownload, "Wallpaper downloaded");
        // Two downloads happened but the count must rise by exactly 1: the save triggered by the
        // permission result is not reported.
        await(() -> wallpaper("108").getInt("downloads") == downloads + 1);
        // For the same reason, the tally "sd" counts only the second tap.
        assertEquals(1, preferences.getInt("sd", 0));
    }

    @Test
    public void setAndDownloadEndWhenMemoryIsCollectedDuringTheLoad() throws Exception {
        // Granting up front makes both taps below act directly, with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fetches the real full image once, so the local server below can send valid PNG bytes.
        byte[] png = new URL(wallpaper("114").getString("url_f")).openStream().readAllBytes();
        // Both buttons go through the same scenario, each with its own server and latch.
        for (int button : new int[]{R.id.imageButtonSet, R.id.imageButtonDownload}) {
            // The image is held back until the garbage has been collected.
            CountDownLatch collected = new CountDownLatch(1);
            // Port 0 lets the system pick a free port, which goes into the url extra below.
            HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            images.createContext("/", exchange -> {
                try {
                    // The reply blocks here until the collections below have run, so the image
                    // load is still pending while memory is collected.
                    collected.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            });
            // Without an executor, HttpServer runs handlers on its single dispatch thread, and the
            // blocked handler would stall it; a cached pool keeps it free.
            images.setExecutor(Executors.newCachedThreadPool());
            images.start();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Wallpaper.class)
                    .putExtra("wallpaperId", "114").putExtra("url", "http://localhost:" + images.getAddress().getPort() + "/114.png");
            Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
            ShadowToast.reset();
            wallpaper.findViewById(button).performClick();
            // Advancing the looper 300 ms lets the click's work start its request before the
            // collections.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            for (int i = 0; i < 3; i++) {
                // Three collections, 50 ms apart, all happen while the image is still held back.
                System.gc();
                Thread.sleep(50);
            }
            collected.countDown();
            // Waits for any toast at all, so the next line can then check that the outcome was the
            // success text.
            await(() -> ShadowToast.getTextOfLatestToast() != null && wallpaper.findViewById(button).getVisibility() == View.VISIBLE);
            assertEquals(button == R.id.imageButtonSet ? "Wallpaper set" : "Wallpaper downloaded", ShadowToast.getTextOfLatestToast());
            // stop(0) frees the port without waiting for open exchanges.
            images.stop(0);
        }
    }

    @Test
    public void likeIsStoredEncryptedReportedAndShownInLikesUntilUnliked() throws Exception {
        // A fresh random user has no likes on the server, so the liked list starts empty.
        String userId = UUID.randomUUID().toString();
        setUserId(userId);
        Wallpaper wallpaper = openWallpaper("109");
        View like = wallpaper.findViewById(R.id.imageButtonLike);
        like.performClick();
        // The red tint appears at once, before the server replies.
        assertEquals(RED, ((ImageView) like).getColorFilter());
        assertEquals("109", likedIds());
        // The raw stored string must not contain the id, which shows the list is kept encrypted.
        assertTrue(!preferences.getString("al", "").contains("109"));
        String likesRequest = "{\"user_id\":\"" + userId + "\"}";
        // a_get_likes answers result 0 while the user has no likes, so result 1 means the like
        // report has arrived.
        await(() -> post("a_get_likes", likesRequest).getInt("result") == 1);
        assertEquals(List.of("109"), ids(post("a_get_likes", likesRequest)));
        // A newly opened screen shows the like from the stored list.
        assertEquals(RED, ((ImageView) openWallpaper("109").findViewById(R.id.imageButtonLike)).getColorFilter());
        Likes likes = open(Likes.class);
        await(() -> ((GridView) likes.findViewById(R.id.gridView)).getAdapter() != null);
        assertEquals(List.of("109"), shown(((GridView) likes.findViewById(R.id.gridView)).getAdapter(), "wallpaperId"));

        // A second tap on the same button unlikes, which empties the stored list and leaves Likes
        // with nothing to show.
        like.performClick();
        assertNull(((ImageView) like).getColorFilter());
        assertEquals("", likedIds());
        Likes none = open(Likes.class);
        await(() -> none.findViewById(R.id.linearLayoutNoLikes).getVisibility() == View.VISIBLE);
        assertNull(((ImageView) openWallpaper("109").findViewById(R.id.imageButtonLike)).getColorFilter());
    }

    @Test
    public void unlikeDropsEveryCopyOfTheIdAndKeepsTheRest() throws Exception {
        setUserId(UUID.randomUUID().toString());
        // The stored list holds 120 twice, so the unlike must drop every copy.
        preferences.edit().putString("al", AESCrypt.encrypt("l", "120,131,120,140")).commit();
        Wallpaper wallpaper = openWallpaper("120");
        ImageView like = wallpaper.findViewById(R.id.imageButtonLike);
        assertEquals(RED, like.getColorFilter());
        like.performClick();
        // Only the 120s go; 131 and 140 stay in their order.
        assertEquals("131,140", likedIds());
    }

    @Test
    public void theServersLikeStateWinsOverTheLocalOne() throws Exception {
        // The server has a like that this device does not know of: the tap's like becomes an unlike.
        String userId = UUID.randomUUID().toString();
        setUserId(userId);
        // The like is made straight on the server, so this device's stored list lacks 110.
        post("a_like_wallpaper", "{\"user_id\":\"" + userId + "\",\"wallpaper_id\":\"110\"}");
        ImageView like = openWallpaper("110").findViewById(R.id.imageButtonLike);
        // Locally the tap is a like, so it turns red at once. The server's toggle removes the like
        // it already had, and the screen then follows the server's reply and clears the tint.
        like.performClick();
        assertEquals(RED, like.getColorFilter());
        await(() -> like.getColorFilter() == null);

        // This device has a like that the server does not: the tap's unlike becomes a like.
        setUserId(UUID.randomUUID().toString());
        // A new user has no likes on the server, while the device's list holds 111.
        preferences.edit().putString("al", AESCrypt.encrypt("l", "111")).commit();
        ImageView liked = openWallpaper("111").findViewById(R.id.imageButtonLike);
        liked.performClick();
        assertNull(liked.getColorFilter());
        // The server's toggle adds the like, so the tint set back to none by the tap returns to
        // red.
        await(() -> RED.equals(liked.getColorFilter()));
    }

    @Test
    public void everyFourthSetOrDownloadShowsTheRateDialogUntilRatedOrDeclined() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Wallpaper wallpaper = openWallpaper("112");
        for (int i = 0; i < 3; i++) {
            // With i == 1 the tap is a download and otherwise a set, so the tally mixes set,
            // download, set.
            tapAndAwait(wallpaper, i == 1 ? R.id.imageButtonDownload : R.id.imageButtonSet, i == 1 ? "Wallpaper downloaded" : "Wallpaper set");
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, preferences.getInt("sd", 0));
        // The fourth tap shows the dialog and resets "sd" to 0.
        tapAndAwait(wallpaper, R.id.imageButtonSet, "Wallpaper set");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, preferences.getInt("sd", -1));

        // Later: the count starts over.
        dialog.findViewById(R.id.buttonLater).performClick();
        // Later stores "r" = 3, and the tally restarts, so four more taps show a second dialog.
        assertEquals(3, preferences.getInt("r", 0));
        for (int i = 0; i < 4; i++) {
            tapAndAwait(wallpaper, R.id.imageButtonSet, "Wallpaper set");
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // No: never again, on this screen or the next.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        // No stores "r" = 2, and a fresh screen then shows no dialog after four taps.
        assertEquals(2, preferences.getInt("r", 0));
        Wallpaper next = openWallpaper("112");
        for (int i = 0; i < 4; i++) {
            tapAndAwait(next, R.id.imageButtonSet, "Wallpaper set");
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Rate: stored, and the store page opens.
        preferences.edit().putInt("r", 0).putInt("sd", 3).commit();
        Wallpaper rating = openWallpaper("112");
        tapAndAwait(rating, R.id.imageButtonSet, "Wallpaper set");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRate).performClick();
        // Rate stores "r" = 1 and opens the store page for the app's package.
        assertEquals(1, preferences.getInt("r", 0));
        Intent store = shadowOf(rating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dorbedex.amumu", store.getDataString());
    }

    @Test
    public void interstitialIsArmedOnTheNamedOpeningsAndNativeAdAddedWithShowNumberOne() throws Exception {
        // With these values, the counter goes 1 after the first closing and 0 after the second,
        // which reaches showFirstInterval. It then goes 1, 2 and back to 0 on the third, which
        // reaches showEveryInterval.
        MainActivity.showFirstInterval = 2;
        MainActivity.showEveryInterval = 3;
        openWallpaper("113").onBackPressed();
        assertEquals(1, MainActivity.interstitialCounter);
        // The back button counts the same way as the system back press.
        openWallpaper("113").findViewById(R.id.imageButtonBack).performClick();
        assertEquals(0, MainActivity.interstitialCounter);

        openWallpaper("113").onBackPressed();
        openWallpaper("113").onBackPressed();
        assertEquals(2, MainActivity.interstitialCounter);
        openWallpaper("113").onBackPressed();
        assertEquals(0, MainActivity.interstitialCounter);

        // With showNumber 0 the ad view is gone; with showNumber 1 the small native container
        // holds exactly one NativeExpressAdView.
        assertEquals(View.GONE, openWallpaper("113").findViewById(R.id.adView).getVisibility());
        MainActivity.showNumber = 1;
        LinearLayout nativeSmall = openWallpaper("113").findViewById(R.id.linearLayoutNativeSmall);
        assertEquals(1, nativeSmall.getChildCount());
        assertTrue(nativeSmall.getChildAt(0) instanceof NativeExpressAdView);
    }
}
