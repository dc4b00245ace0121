/*
 * Shows a grid of recent wallpapers that a JSON web service delivers page by page. onCreate sets
 * up the views, cycles loading dots, reads the stored user ID and asks for page 0. From then on,
 * the scroll listener sets pageNumber and starts a RecentLoadTask for each further page. Each task
 * posts the user ID and page number off the UI thread and turns the reply's wallpapers array into
 * maps. On the UI thread, the first good page builds RecentAdapter around its list, and later
 * pages are appended to it.
 */
package com.dorbedex.amumu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recent extends Activity {
    private AdView adView;
    private GridView gridView;
    /**
     * Stays null until a reply with result 1 arrives. That reply's list is then owned by the
     * adapter and grows with each later page.
     */
    private RecentAdapter adapter;
    private Button categoriesButton;
    private Button popularButton;
    private Button recentButton;
    private Button appsButton;
    private ImageButton likesButton;

    /**
     * Turns true on the first page that loads. The dot Runnable reads it and stops rescheduling
     * once it is set.
     */
    private boolean loaded = false;
    /**
     * Current step, 0 to 4, of the loading-dot cycle. Only the animation Runnable changes it.
     */
    private int dotIndex = 0;
    /**
     * Page number sent by the next RecentLoadTask. It is 0 at start and then whatever onLoadMore
     * received. The UI thread sets it, and doInBackground reads it.
     */
    private int pageNumber = 0;
    /**
     * ID read from the Preferences file under key u and sent in each request body.
     */
    private String userId = "";

    private boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        // Reports false only when no active network exists, and onCreate then shows a toast
        // instead of fetching.
        if (info == null) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent);

        // AdMob
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Shows the ad view when an ad has loaded, but only if it is GONE at that moment.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

        categoriesButton = (Button) findViewById(R.id.buttonCategories);
        popularButton = (Button) findViewById(R.id.buttonPopular);
        recentButton = (Button) findViewById(R.id.buttonRecent);
        appsButton = (Button) findViewById(R.id.buttonApps);
        likesButton = (ImageButton) findViewById(R.id.imageButtonLikes);

        final TextView topTextView = (TextView) findViewById(R.id.textViewTop);
        final TextView loadingTextView1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingTextView2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingTextView3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingTextView4 = (TextView) findViewById(R.id.textViewLoading4);
        gridView = (GridView) findViewById(R.id.gridView);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        // About one dp in pixels. Example: at density 2.0, (int)(2.5) gives 2, so on a 720 px wide
        // screen the column width is 360 - 2 = 358 px.
        int dpWidthInPx = (int) (1 * getResources().getDisplayMetrics().density +0.5f);
        gridView.setColumnWidth((Math.round(metrics.widthPixels/2)) - dpWidthInPx);

        // Set fonts
        Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        categoriesButton.setTypeface(roboto);
        popularButton.setTypeface(roboto);
        recentButton.setTypeface(roboto);
        appsButton.setTypeface(roboto);
        topTextView.setTypeface(roboto);
        loadingTextView1.setTypeface(roboto);
        loadingTextView2.setTypeface(roboto);
        loadingTextView3.setTypeface(roboto);
        loadingTextView4.setTypeface(roboto);

        // Animate loading text
        final Handler handler = new Handler();
        // Posts itself every 400 ms. Step 0 blanks the four dots and steps 1 to 4 light them one
        // at a time, so one cycle takes 2 s. The chain ends when a page has loaded or the activity
        // is destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loaded && !isDestroyed()) {
                    if (dotIndex == 0) {
                        loadingTextView1.setText("");
                        loadingTextView2.setText("");
                        loadingTextView3.setText("");
                        loadingTextView4.setText("");
                    }
                    else if (dotIndex == 1) {
                        loadingTextView1.setText("\u2022");
                    }
                    else if (dotIndex == 2) {
                        loadingTextView2.setText("\u2022");
                    }
                    else if (dotIndex == 3) {
                        loadingTextView3.setText("\u2022");
                    }
                    else if (dotIndex == 4) {
                        loadingTextView4.setText("\u2022");
                    }
                    dotIndex++;
                    if (dotIndex > 4) {
                        dotIndex = 0;
                    }
                    handler.postDelayed(this, 400);
                }
            }
        }, 400);

        // Get previously generated user ID
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        // Reads the ID that MainActivity stores under key u. This screen never creates one, so it
        // sends the getString default until that happens.
        userId = preferences.getString("u", "");

        // Requests page 0. Without a network, a toast is shown and the dots keep cycling, since
        // loaded stays false.
        if (isNetworkAvailable()) {
            new RecentLoadTask().execute();
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        // The categories, popular and apps buttons each open their screen and finish this one, so
        // Back skips it.
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Categories.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Goes back to MainActivity, which builds its grid from page 0 again.
        popularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Apps.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades the likes button as feedback. Likes opens on top of this screen, which
                // stays on the back stack.
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                likesButton.startAnimation(animation);
                Intent intent = new Intent(getApplicationContext(), Likes.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The scroll listener stays in its loading state until the item count rises. A
                // reply with result 0 or a failed fetch adds nothing, so no later page is asked
                // for.
                pageNumber = page;
                new RecentLoadTask().execute();
            }
        });
    }

    /**
     * Each instance fetches one page. The background step fills wallpapers and result, and
     * onPostExecute applies them on the UI thread.
     */
    class RecentLoadTask extends AsyncTask<String, Void, String> {
        /**
         * A new list per task. The first page's list is handed to the adapter, and later lists are
         * copied into it.
         */
        ArrayList<HashMap<String, String>> wallpapers = new ArrayList<>();
        /**
         * Only a reply with result 1 shows or appends a page. Failures leave -1, and the user is
         * asked to try again.
         */
        int result = -1;

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The body is an object with user_id and page_number, and accumulate on a fresh
                // object just sets them.
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("page_number", pageNumber);

                HttpClient httpClient = new DefaultHttpClient();
                String url = "https://api.example/wallpapers_for_iphone_8/a_get_recent.php";
                HttpPost httpPost = new HttpPost(url);
                String json = jsonObject.toString();

                StringEntity stringEntity = new StringEntity(json, "utf-8");

                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                // Lines are concatenated without breaks, which the JSON parser does not need
                // between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = "";

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                httpClient.getConnectionManager().shutdown();
                jsonObject = new JSONObject(stringBuilder.toString());

                // A missing result or wallpaper field throws JSONException, which is caught below.
                // If result was already 1, the maps added before the throw still reach the grid.
                result = jsonObject.getInt("result");
                // Only result and the wallpapers array are read from this reply.
                if (result == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("wallpapers");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject wallpaperObject = jsonArray.getJSONObject(i);
                        String wallpaperId = wallpaperObject.getString("wallpaper_id");
                        String urlF = wallpaperObject.getString("url_f");
                        String urlS = wallpaperObject.getString("url_s");
                        HashMap<String, String> wallpaper = new HashMap<>();

                        wallpaper.put("wallpaperId", wallpaperId);
                        wallpaper.put("urlF", urlF);
                        wallpaper.put("urlS", urlS);

                        wallpapers.add(wallpaper);
                    }
                }
            }
            catch (JSONException | UnsupportedEncodingException e) {}
            catch (IOException e) {}

            // The null return is unused. The UI thread reads result and wallpapers in
            // onPostExecute once this finishes.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A reply with result 0 changes nothing on screen and shows no toast.
            if (result == 1) {
                loaded = true;

                // The first loaded page removes the loading row; afterwards it is already GONE.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // The adapter is created on the first good page and reuses this task's list.
                // Afterwards, pages are appended through addWallpapers.
                if (adapter == null) {
                    adapter = new RecentAdapter(Recent.this, wallpapers);
                    gridView.setAdapter(adapter);
                }
                else {
                    adapter.addWallpapers(wallpapers);
                }
            }
            else if (result == -1) {
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter over maps that hold wallpaperId, urlF and urlS, as filled in by RecentLoadTask.
     */
    public class RecentAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<HashMap<String, String>> wallpapers;

        public RecentAdapter(Activity activity, ArrayList<HashMap<String, String>> wallpapers) {
            this.activity = activity;
            this.wallpapers = wallpapers;
        }

        /**
         * Appends a page to the backing list, creating the list if it is null.
         * notifyDataSetChanged then makes the grid re-query getCount and redraw.
         */
        public void addWallpapers(ArrayList<HashMap<String, String>> newWallpapers) {
            if (wallpapers == null) {
                wallpapers = new ArrayList<>();
            }

            wallpapers.addAll(newWallpapers);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object getItem(int i) {
            return wallpapers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Per-cell view references kept in the cell's tag to avoid repeated findViewById calls.
         */
        private class WallpaperViewHolder {
            ImageView thumbnail;
            TextView idText;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            WallpaperViewHolder wallpaperViewHolder;

            // Inflates a new cell with its holder when there is nothing to recycle. A recycled
            // cell's holder is read back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_wallpaper, null);

                wallpaperViewHolder = new WallpaperViewHolder();
                wallpaperViewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView);
                wallpaperViewHolder.idText = (TextView) convertView.findViewById(R.id.textViewWallpaperId);

                convertView.setTag(wallpaperViewHolder);
            }
            else {
                wallpaperViewHolder = (WallpaperViewHolder) convertView.getTag();
            }

            // The placeholder shows until Picasso has loaded the urlS image into the thumbnail.
            Picasso.with(getApplicationContext()).load(wallpapers.get(position).get("urlS")).placeholder(R.drawable.placeholder).into(wallpaperViewHolder.thumbnail);
            wallpaperViewHolder.idText.setText(wallpapers.get(position).get("wallpaperId"));
            // Rebinding replaces the listener, so a reused cell opens the item at its current
            // position. The ID and the urlF address go to Wallpaper, the address under key url.
            wallpaperViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Wallpaper.class);
                    intent.putExtra("wallpaperId", wallpapers.get(position).get("wallpaperId"));
                    intent.putExtra("url", wallpapers.get(position).get("urlF"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });

            return convertView;
        }
    }
}
