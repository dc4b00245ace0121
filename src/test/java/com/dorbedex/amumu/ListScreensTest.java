/*
 * Runs the list screens under Robolectric against the backend and checks what each one shows by
 * comparing its adapter with the reply that post gets for the same request. Other tests follow the
 * navigation wiring: section buttons replacing the screen, Likes and Category opening on top, and
 * an app row opening the store page. The last two tests cover failure on all six screens, first
 * with no network and then with the server unreachable.
 */
package com.dorbedex.amumu;

import static com.dorbedex.amumu.Server.await;
import static com.dorbedex.amumu.Server.ids;
import static com.dorbedex.amumu.Server.open;
import static com.dorbedex.amumu.Server.post;
import static com.dorbedex.amumu.Server.setUserId;
import static com.dorbedex.amumu.Server.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * The six screens that share the loading block, the offline toast and the retry toast; both
     * failure tests go through all of them.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(MainActivity.class, Recent.class, Categories.class, Category.class, Likes.class, Apps.class);

    /**
     * Keeps the array's order, so comparing the result with the adapter also checks that rows
     * appear in reply order.
     */
    private static List<String> names(JSONArray items) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void popularShowsPageZeroStoresTheUserIdAndTakesTheSettings() throws Exception {
        // Sentinel values, so the final checks show that the screen copied the three display
        // settings from the reply rather than keeping earlier values.
        MainActivity.showNumber = -1;
        MainActivity.showFirstInterval = -1;
        MainActivity.showEveryInterval = -1;
        MainActivity activity = open(MainActivity.class);
        GridView grid = activity.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null);

        String userId = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("u", "");
        assertFalse(userId.isEmpty());
        // The screen generated this ID and stored it under "u". Sending it back with page 0
        // reproduces the request the screen made.
        JSONObject page = post("a_get_popular", "{\"user_id\":\"" + userId + "\",\"page_number\":0}");
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(ids(page), shown(grid.getAdapter(), "wallpaperId"));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutLoading).getVisibility());
        assertEquals(page.getInt("show_n"), MainActivity.showNumber);
        assertEquals(page.getInt("show_i_first"), MainActivity.showFirstInterval);
        assertEquals(page.getInt("show_i_every"), MainActivity.showEveryInterval);

        View first = grid.getChildAt(0);
        assertEquals(ids(page).get(0), ((TextView) first.findViewById(R.id.textViewWallpaperId)).getText().toString());
        ImageView thumbnail = first.findViewById(R.id.imageView);
        // Waits until the first cell's thumbnail has been set to a bitmap 180 pixels wide.
        await(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 180);
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPage() throws Exception {
        MainActivity activity = open(MainActivity.class);
        GridView grid = activity.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, grid.getAdapter().getCount());

        // Row 19 is the last of 20, well within ten rows of the end, so the scroll listener asks
        // for page 1 and the grid grows to 40 with page 1 after page 0.
        grid.setSelection(19);
        await(() -> grid.getAdapter().getCount() == 40);
        List<String> expected = ids(post("a_get_popular", "{\"page_number\":0}"));
        expected.addAll(ids(post("a_get_popular", "{\"page_number\":1}")));
        assertEquals(expected, shown(grid.getAdapter(), "wallpaperId"));
    }

    @Test
    public void recentShowsTheNewestWallpapers() throws Exception {
        Recent activity = open(Recent.class);
        GridView grid = activity.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null);
        assertEquals(ids(post("a_get_recent", "{\"page_number\":0}")), shown(grid.getAdapter(), "wallpaperId"));
    }

    @Test
    public void aTappedCategoryOpensItsWallpapersAndBackReturns() throws Exception {
        Categories categories = open(Categories.class);
        ListView list = categories.findViewById(R.id.listView);
        // Row 1 is clicked below, so at least two rows must be laid out first.
        await(() -> list.getAdapter() != null && list.getChildCount() > 1);
        JSONArray expected = post("a_get_categories", "{}").getJSONArray("categories");
        assertEquals(names(expected), shown(list.getAdapter(), "name"));

        // The click runs the screen's item listener for position 1. Robolectric records the
        // started intent instead of launching it, so the shadow hands it back.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(categories).getNextStartedActivity();
        assertEquals(Category.class.getName(), intent.getComponent().getClassName());
        String categoryId = expected.getJSONObject(1).getString("category_id");
        assertEquals(categoryId, intent.getStringExtra("categoryId"));
        assertEquals(expected.getJSONObject(1).getString("name"), intent.getStringExtra("category"));

        // Building Category from that intent passes on exactly the extras the click put in.
        Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
        GridView grid = category.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null);
        assertEquals(ids(post("a_get_category", "{\"category_id\":\"" + categoryId + "\",\"page_number\":0}")), shown(grid.getAdapter(), "wallpaperId"));
        assertEquals(intent.getStringExtra("category"), ((TextView) category.findViewById(R.id.textViewTop)).getText().toString());

        // Back should finish only Category, while Categories stays alive beneath it.
        category.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(category.isFinishing());
        assertFalse(categories.isFinishing());
    }

    @Test
    public void likesShowsTheUsersLikesOrTheNoLikesBlock() throws Exception {
        // A fresh random user has no earlier likes, so the list should hold exactly the two liked
        // here, in the order they were liked.
        String userId = UUID.randomUUID().toString();
        post("a_like_wallpaper", "{\"user_id\":\"" + userId + "\",\"wallpaper_id\":\"130\"}");
        post("a_like_wallpaper", "{\"user_id\":\"" + userId + "\",\"wallpaper_id\":\"105\"}");
        setUserId(userId);
        Likes likes = open(Likes.class);
        GridView grid = likes.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null);
        assertEquals(List.of("130", "105"), shown(grid.getAdapter(), "wallpaperId"));

        // This second new ID has no likes, so the screen should show its no-likes block, hide the
        // loading block and never set an adapter.
        setUserId(UUID.randomUUID().toString());
        Likes none = open(Likes.class);
        await(() -> none.findViewById(R.id.linearLayoutNoLikes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.linearLayoutLoading).getVisibility());
        assertNull(((GridView) none.findViewById(R.id.gridView)).getAdapter());
    }

    @Test
    public void sectionButtonsReplaceTheScreenAndLikesOpensOnTop() {
        Map<Integer, Class<?>> sections = Map.of(R.id.buttonCategories, Categories.class, R.id.buttonPopular, MainActivity.class,
                R.id.buttonRecent, Recent.class, R.id.buttonApps, Apps.class);
        // Each section is opened fresh for every button press because a pressed section button
        // finishes the activity. Four sections give twelve replacements and four Likes checks.
        for (Class<?> screen : sections.values()) {
            for (Map.Entry<Integer, Class<?>> section : sections.entrySet()) {
                if (section.getValue() != screen) {
                    Activity activity = open(screen.asSubclass(Activity.class));
                    activity.findViewById(section.getKey()).performClick();
                    assertEquals(section.getValue().getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                    assertTrue(activity.isFinishing());
                }
            }
            Activity activity = open(screen.asSubclass(Activity.class));
            activity.findViewById(R.id.imageButtonLikes).performClick();
            assertEquals(Likes.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void appsListsTheAppsAndATapOpensTheStorePage() throws Exception {
        Apps apps = open(Apps.class);
        ListView list = apps.findViewById(R.id.listView);
        // Waits for a laid-out row, since row 0 is clicked below.
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        JSONArray expected = post("a_get_apps", "{}").getJSONArray("apps");
        assertEquals(names(expected), shown(list.getAdapter(), "name"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store URI carries the first app's package from the reply.
        assertEquals("market://details?id=" + expected.getJSONObject(0).getString("package"), intent.getDataString());
    }

    @Test
    public void withoutNetworkEveryListScreenSaysSoAndRequestsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every screen take its offline branch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : SCREENS) {
            // Reset before each screen so the latest toast is known to come from that screen.
            ShadowToast.reset();
            screens.add(Robolectric.buildActivity(screen).setup());
            assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        }
        // A real second passes, and the loading block must still be visible, showing that no list
        // arrived.
        long until = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > until);
        for (ActivityController<? extends Activity> screen : screens) {
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.linearLayoutLoading).getVisibility());
            screen.pause().stop().destroy();
        }

        // Once the screens are gone, their loading dots no longer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means nothing is queued on the main looper, so no dot runnable
        // reposted itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void withTheServerUnreachableEveryListScreenSaysSo() throws Exception {
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection that consults the default selector is sent through a SOCKS proxy on
        // local port 1, so each screen's request fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                ShadowToast.reset();
                Activity activity = open(screen);
                // In Apps and Categories, the failed request leaves result at -1, which is what
                // brings up the retry toast.
                await(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
                // A failure is no empty answer: Likes does not say that there are none.
                View noLikes = activity.findViewById(R.id.linearLayoutNoLikes);
                assertTrue(noLikes == null || noLikes.getVisibility() == View.GONE);
            }
        } finally {
            // Restores the default selector so later tests reach the server directly.
            ProxySelector.setDefault(direct);
        }
    }
}
