/*
 * Shows a grid of popular wallpapers that a JSON web service delivers page by page. onCreate wires
 * the screen, starts a dot animation and fetches page 0. After that, the grid's scroll listener
 * sets pageNumber and starts a new PopularLoadTask for each further page. Each task posts the user
 * ID and page number off the UI thread and parses the reply into maps. On the UI thread, the task
 * then either creates PopularAdapter around that list or appends it to the adapter's list. The
 * loaded flag, set by the first successful reply, ends the dot animation.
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
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Public static values that keep these starting numbers until the reply to page 0 arrives with
     * result 1. A new instance of this activity does not reset them.
     */
    public static int showNumber = 0;
    public static int showFirstInterval = 1;
    public static int showEveryInterval = 4;
    public static int interstitialCounter = 0;

    private AdView adView;
    private GridView gridView;
    /**
     * Null until the first successful reply. That reply's list becomes the adapter's backing list,
     * and later pages are appended to it.
     */
    private PopularAdapter adapter;
    private Button categoriesButton;
    private Button popularButton;
    private Button recentButton;
    private Button appsButton;
    private ImageButton likesButton;

    /**
     * Set once a page loads with result 1. The dot Runnable checks it on each tick and stops
     * posting itself.
     */
    private boolean loaded = false;
    /**
     * Step 0 to 4 of the dot cycle, advanced only by the animation Runnable on the main thread.
     */
    private int dotIndex = 0;
    /**
     * Page for the next PopularLoadTask: 0 from onCreate, then the page passed to onLoadMore. It
     * is written on the UI thread and read in doInBackground.
     */
    private int pageNumber = 0;
    /**
     * Random UUID kept in the Preferences file under key u and sent with every request.
     */
    private String userId = "";

    private boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        // Returns false only when the system reports no active network, in which case onCreate
        // shows a toast instead of fetching.
        if (info == null) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // AdMob
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Once an ad arrives, the listener makes the ad view visible if it is GONE at that moment.
        // A view that is already visible is left as it is.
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
        // Roughly one dp in pixels, rounded. Example: a 1080 px wide screen with density 3.0 gives
        // (int)(3.5) = 3, so the column width becomes 540 - 3 = 537 px, just under half the width.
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
        // Ticks every 400 ms through five states. Step 0 clears all four dots and steps 1 to 4
        // each fill one more, so a full cycle takes 2 s. Once loaded is true or the activity is
        // destroyed, the Runnable does not post itself again and the dots freeze.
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

        // Generate user ID if needed
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        userId = preferences.getString("u", "");

        // getString returns its default when key u is absent, so an ID is created on first launch
        // and reused afterwards. apply() writes it without blocking the UI thread.
        if (userId.equalsIgnoreCase("")) {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("u", userId);
            editor.apply();
        }

        // Fetches page 0. With no network, only a toast appears and the dots keep cycling, because
        // loaded stays false.
        if (isNetworkAvailable()) {
            new PopularLoadTask().execute();
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        // The category, recent and apps buttons start their screen and then call finish(), so Back
        // does not return to this grid.
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Categories.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        recentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Recent.class);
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
                // Fades the button in as feedback, then opens Likes without finishing, so Back
                // comes back to this grid.
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                likesButton.startAnimation(animation);
                Intent intent = new Intent(getApplicationContext(), Likes.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        // Listen for scroll
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The listener marks itself loading after this call and asks again only once the
                // item count grows. A reply with result 0, or a failed request, adds no items, so
                // no further page is requested.
                pageNumber = page;
                new PopularLoadTask().execute();
            }
        });
    }

    /**
     * One page per instance. doInBackground fills wallpapers and result off the UI thread, and
     * onPostExecute hands them to the grid afterwards.
     */
    class PopularLoadTask extends AsyncTask<String, Void, String> {
        /**
         * A fresh list for each task. On the first page it becomes the adapter's own list, and
         * later pages are copied into that list by addWallpapers.
         */
        ArrayList<HashMap<String, String>> wallpapers = new ArrayList<>();
        /**
         * The server's result: 1 with a page, 0 past the last page. A network or JSON failure
         * before it is read leaves -1, and onPostExecute then asks the user to try again.
         */
        int result = -1;

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The request body carries user_id and page_number. On a new object, accumulate
                // simply sets each key.
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("page_number", pageNumber);

                HttpClient httpClient = new DefaultHttpClient();
                String url = "https://api.example/wallpapers_for_iphone_8/a_get_popular.php";
                HttpPost httpPost = new HttpPost(url);
                String json = jsonObject.toString();

                StringEntity stringEntity = new StringEntity(json, "utf-8");

                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                // Lines are joined without line breaks, which the JSON parser does not need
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

                // A missing key throws JSONException, which is caught below. If result was already
                // read as 1, the entries parsed before the throw are still shown.
                result = jsonObject.getInt("result");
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

                    // Only the reply to page 0 updates the static values. If one of the three keys
                    // is missing, the exception skips the rest, but the page still shows because
                    // result is already 1.
                    if (pageNumber == 0) {
                        showNumber = jsonObject.getInt("show_n");
                        showFirstInterval = jsonObject.getInt("show_i_first");
                        showEveryInterval = jsonObject.getInt("show_i_every");
                    }
                }
            }
            catch (JSONException | UnsupportedEncodingException e) {}
            catch (IOException e) {}

            // The return value goes unused. The outcome travels in result and wallpapers, which
            // onPostExecute reads on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Result 0 matches neither branch, so no toast appears and the grid is unchanged.
            if (result == 1) {
                loaded = true;

                // The first successful page hides the loading row; later pages find it already
                // GONE.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // The first successful page builds the adapter around this task's list. Later
                // pages are appended, and the grid is notified.
                if (adapter == null) {
                    adapter = new PopularAdapter(MainActivity.this, wallpapers);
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
     * Grid adapter over maps with keys wallpaperId, urlF and urlS, built by PopularLoadTask.
     */
    public class PopularAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<HashMap<String, String>> wallpapers;

        public PopularAdapter(Activity activity, ArrayList<HashMap<String, String>> wallpapers) {
            this.activity = activity;
            this.wallpapers = wallpapers;
        }

        /**
         * Creates the list if it is null, appends the new page, then calls notifyDataSetChanged so
         * the grid re-reads getCount and rebinds its cells.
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
         * Holds the cell's views and is stored as the cell's tag, so a recycled cell skips
         * findViewById.
         */
        private class WallpaperViewHolder {
            ImageView thumbnail;
            TextView idText;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            WallpaperViewHolder wallpaperViewHolder;

            // A null convertView means there is no cell to reuse, so one is inflated and given a
            // holder. Otherwise the holder comes back from the tag.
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

            // Picasso shows the placeholder until the small image from urlS has loaded into the
            // thumbnail.
            Picasso.with(getApplicationContext()).load(wallpapers.get(position).get("urlS")).placeholder(R.drawable.placeholder).into(wallpaperViewHolder.thumbnail);
            wallpaperViewHolder.idText.setText(wallpapers.get(position).get("wallpaperId"));
            // The listener is replaced on every bind, so a recycled cell opens the wallpaper now
            // at position rather than the one it showed earlier. Wallpaper receives the ID and the
            // urlF address under key url.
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
