/*
 * Fetches the category list from the backend and shows it, animating four loading dots until it
 * arrives. onCreate finds the views, starts the dot runnable, reads the stored user ID and, when a
 * network is present, runs CategoriesLoadTask. The task does the request and parsing in the
 * background and binds the list in onPostExecute on the main thread. The loaded field is shared
 * between them: success sets it, and the dot runnable stops reposting itself once it is true.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Lists the categories with the same section bar as the popular and recent screens. A tapped
 * category opens Category on top, so that its Back returns here.
 */
public class Categories extends Activity {
    private ListView listView;
    private Button categoriesButton;
    private Button popularButton;
    private Button recentButton;
    private Button appsButton;
    private ImageButton likesButton;

    /**
     * Only onPostExecute sets this, and only when result is 1. On any failure it stays false, and
     * the dots keep cycling until the activity is destroyed.
     */
    private boolean loaded = false;
    /**
     * Current step, 0 to 4, of the dot cycle. It is a field because each tick of the runnable
     * continues where the last one stopped.
     */
    private int dotIndex = 0;
    private String userId = "";

    /**
     * A null active network entry is the only case reported as offline; any entry counts as
     * available, without a check on whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info == null) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);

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
        listView = (ListView) findViewById(R.id.listView);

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
        // Runs 400 ms after posting and every 400 ms after that. Step 0 blanks the row and steps 1
        // to 4 each add a dot, so a full cycle is five ticks, or 2 s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself only inside this check, so the chain stops on the
                // first tick after success or after the activity is destroyed.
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
        userId = preferences.getString("u", "");

        // Offline, the task is never created, so neither toast from onPostExecute can appear and
        // the loading block stays visible.
        if (isNetworkAvailable()) {
            new CategoriesLoadTask().execute();
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        // Categories has no listener because it is this screen.
        popularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the new section and then finishing this one replaces the screen rather
                // than stacking it. The fade set right after startActivity applies to that switch.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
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

        // No finish here, so Likes opens above this screen and Back comes back to it. The button
        // also plays the fade on itself.
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                likesButton.startAnimation(animation);
                Intent intent = new Intent(getApplicationContext(), Likes.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        // Category receives the ID under "categoryId" and the name under "category".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's item is a map built by CategoriesLoadTask. A map is added only after
                // both "categoryId" and "name" were set, so both extras carry values.
                HashMap<String, String> category = (HashMap<String, String>) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), Category.class);
                intent.putExtra("categoryId", category.get("categoryId"));
                intent.putExtra("category", category.get("name"));
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

    /**
     * Posts user_id and parses the reply into categoryId and name maps.
     */
    class CategoriesLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Built in the background and handed to the adapter in onPostExecute; AsyncTask makes the
         * background writes visible there.
         */
        ArrayList<HashMap<String, String>> categories = new ArrayList<>();
        /**
         * -1 means the reply was never read as far as "result": a failed connection, a non-JSON
         * body or a missing field. Any other value is the server's.
         */
        int result = -1;

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);

                HttpClient httpClient = new DefaultHttpClient();
                String url = "http://backend.example/wallpapers_for_iphone_8/a_get_categories.php";
                HttpPost httpPost = new HttpPost(url);
                String json = jsonObject.toString();

                StringEntity stringEntity = new StringEntity(json, "utf-8");

                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();

                // The reply is decoded as UTF-8 and joined without its line breaks. This is
                // harmless for JSON, since breaks can only fall between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = "";

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                httpClient.getConnectionManager().shutdown();
                jsonObject = new JSONObject(stringBuilder.toString());

                result = jsonObject.getInt("result");
                if (result == 1) {
                    // A reply with result 1 but no "categories" array throws here, leaving result
                    // at 1 and the list empty. An empty list is then shown with no toast.
                    JSONArray jsonArray = jsonObject.getJSONArray("categories");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject categoryObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> category = new HashMap<>();

                        // The server's "category_id" is stored under "categoryId", the key the
                        // click listener reads.
                        category.put("categoryId", categoryObject.getString("category_id"));
                        category.put("name", categoryObject.getString("name"));

                        // A bad entry ends the loop through the JSONException but keeps result at
                        // 1, so earlier entries still show. For example, a missing "name" on the
                        // fourth entry leaves three categories.
                        categories.add(category);
                    }
                }
            }
            catch (JSONException | UnsupportedEncodingException e) {}
            catch (IOException e) {}

            // Exceptions are dropped here. onPostExecute learns the outcome only from result and
            // categories, and ignores the returned null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Success ends the dots through loaded, removes the loading block and binds each map's
            // "name" to the stock single-line row.
            if (result == 1) {
                loaded = true;
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                listView.setAdapter(new SimpleAdapter(Categories.this, categories, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1}));
            }
            else if (result == -1) {
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
