/*
 * Shows one category's wallpapers in a two-column grid, loading them page by page from a backend
 * over HTTP POST. onCreate sizes the columns, starts a dot animation that runs until the first
 * successful load, reads the user id from preferences and the category from the intent, then
 * starts a CategoryLoadTask; the scroll listener starts further tasks with a new page number. Each
 * task parses the JSON reply on a background thread and, back on the UI thread, either creates the
 * CategoryAdapter or appends to it. Tapping a thumbnail opens the Wallpaper activity with that
 * item's id and urlF.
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

public class Category extends Activity {
	private AdView adView;
	private ImageButton backButton;
	private GridView gridView;
	private CategoryAdapter adapter;

	/**
	 * Set once a page loads successfully; the dot animation checks it and stops rescheduling
	 * itself.
	 */
	private boolean loaded = false;
	/**
	 * Step of the loading animation, cycling 0 to 4: step 0 clears all four dots and steps 1 to 4
	 * each add one more.
	 */
	private int dotIndex = 0;

	/**
	 * Sent as page_number; onLoadMore writes it just before starting a task, so each task sends
	 * whatever page is current when its background work runs.
	 */
	private int pageNumber = 0;

	/**
	 * Read from preferences key "u" in onCreate; stays empty when nothing is stored.
	 */
	private String userId = "";
	private String categoryId = "";
	private String categoryName = "";

	/**
	 * True when the system reports any active network; it does not check that the network is
	 * actually connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		// Ad
		adView = (AdView) findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

		// Makes the ad view visible only after an ad has loaded, and only if it was GONE until
		// then.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (adView.getVisibility() == View.GONE)
					adView.setVisibility(View.VISIBLE);
			}
		});

		backButton = (ImageButton) findViewById(R.id.imageButtonBack);

		final TextView topText = (TextView) findViewById(R.id.textViewTop);
		final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
		final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
		final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
		final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);

		gridView = (GridView) findViewById(R.id.gridView);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// Grid View
		float density = getResources().getDisplayMetrics().density;

		float dp = 1;

		// Converts 1 dp to pixels, rounded to nearest: at density 3.0, (int)(3.0 + 0.5) = 3.
		int padding = (int) ((dp * density) + 0.5f);

		// widthPixels / 2 is integer division before Math.round, so at density 3.0 a 1080 px
		// screen gives 540 - 3 = 537, and a 1081 px screen also gives 537.
		int cWidth = Math.round(metrics.widthPixels / 2) - padding;

		gridView.setColumnWidth(cWidth);

		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		topText.setTypeface(fontRobotoLight);
		loading1.setTypeface(fontRobotoLight);
		loading2.setTypeface(fontRobotoLight);
		loading3.setTypeface(fontRobotoLight);
		loading4.setTypeface(fontRobotoLight);

		final Handler handler = new Handler();
		// Ticks every 400 ms, so one five-step cycle (clear, then four dots) takes two seconds;
		// the runnable reposts itself only while nothing has loaded and the activity is not
		// destroyed, which is what ends the loop.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!loaded && !isDestroyed()) {
					if (dotIndex == 0) {
						loading1.setText("");
						loading2.setText("");
						loading3.setText("");
						loading4.setText("");
					} else if (dotIndex == 1) {
						loading1.setText("\u2022");
					} else if (dotIndex == 2) {
						loading2.setText("\u2022");
					} else if (dotIndex == 3) {
						loading3.setText("\u2022");
					} else if (dotIndex == 4) {
						loading4.setText("\u2022");
					}

					dotIndex++;
					if (dotIndex > 4)
						dotIndex = 0;

					handler.postDelayed(this, 400);
				}
			}
		}, 400);

		SharedPreferences sharedPreferences = getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("u", "");

		// Get bundle extras
		Bundle extras = getIntent().getExtras();
		// Without extras the category id and name stay empty strings, so the request goes out with
		// an empty category_id.
		if (extras != null) {
			categoryId = extras.getString("categoryId");
			categoryName = extras.getString("category");
		}

		topText.setText(categoryName);

		// Only the first page is requested here; when offline no task starts and the loading dots
		// keep animating.
		if (isNetworkAvailable())
			new CategoryLoadTask().execute();
		else
			Toast.makeText(getApplicationContext(),
					"No internet connection.", Toast.LENGTH_SHORT).show();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.abc_fade_in);
				backButton.startAnimation(anim);
				finish();
			}
		});

		// Each time the listener asks for more, the page goes into the shared pageNumber field and
		// a new task fetches it; showResult appends the items.
		gridView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				pageNumber = page;
				new CategoryLoadTask().execute();
			}
		});
	}

	/**
	 * Runs one page request: doInBackground fills this task's own wallpapers list and resultCode
	 * off the UI thread, then onPostExecute hands over to showResult on the UI thread. The String
	 * passed along is always null; the outcome travels in resultCode.
	 */
	class CategoryLoadTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays -1 when an exception stops doInBackground before the reply's "result" is read,
		 * which showResult reports with a retry toast.
		 */
		int resultCode = -1;

		ArrayList<HashMap<String, String>> wallpapers = new ArrayList<HashMap<String, String>>();

		@Override
		protected String doInBackground(String... params) {
			String returnString = null;

			try {
				JSONObject jsonObject = new JSONObject();
				// The body carries user_id, category_id and page_number, e.g. page 2 of category
				// "7" for user "abc".
				jsonObject.accumulate("user_id", userId);
				jsonObject.accumulate("category_id", categoryId);
				jsonObject.accumulate("page_number", pageNumber);

				String jsonString = jsonObject.toString();

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(
						"http://backend.example/wallpapers_for_iphone_8/a_get_category.php");
				httpPost.setEntity(new StringEntity(jsonString, "utf-8"));
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);
				InputStream inputStream = response.getEntity().getContent();

				// Lines are joined without separators, which leaves the JSON's meaning unchanged;
				// the 8-character buffer size only affects how reads are chunked.
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream, Charset
								.forName("utf-8")), 8);

				String line;
				String result = "";
				while ((line = bufferedReader.readLine()) != null) {
					result += line;
				}
				inputStream.close();
				httpClient.getConnectionManager().shutdown();

				jsonObject = new JSONObject(result);

				resultCode = jsonObject.getInt("result");

				// Other codes leave the list empty; a malformed item throws JSONException and ends
				// the loop while resultCode is already 1, so the items parsed before it are still
				// shown.
				if (resultCode == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("wallpapers");

					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);

						String wallpaperId = jsonObject
								.getString("wallpaper_id");
						String wallpaperUrlF = jsonObject.getString("url_f");
						String wallpaperUrlS = jsonObject.getString("url_s");

						HashMap<String, String> wallpaper = new HashMap<String, String>();

						wallpaper.put("wallpaperId", wallpaperId);
						wallpaper.put("urlF", wallpaperUrlF);
						wallpaper.put("urlS", wallpaperUrlS);

						wallpapers.add(wallpaper);
					}
				}
			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
			return returnString;
		}

		@Override
		protected void onPostExecute(String string) {
			showResult(string);
		}

		/**
		 * Only code 1 updates the grid: it stops the animation, hides the loading layout and
		 * either creates the adapter on this task's list or appends the list to the existing
		 * adapter. Code -1 shows a toast; any other code changes nothing.
		 */
		protected void showResult(String string) {
			if (resultCode == 1) {
				loaded = true;
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
					findViewById(R.id.linearLayoutLoading).setVisibility(
							View.GONE);

				if (adapter == null) {
					// The adapter keeps this task's list itself as its backing list, and later
					// pages are added into that same list.
					adapter = new CategoryAdapter(Category.this, wallpapers);
					gridView.setAdapter(adapter);
				} else {
					adapter.addItems(wallpapers);
				}
			} else if (resultCode == -1) {
				Toast.makeText(getApplicationContext(),
						"Please try again", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Backs the grid with maps holding wallpaperId, urlS, which is drawn in the grid, and urlF,
	 * which is passed on to the Wallpaper screen.
	 */
	public class CategoryAdapter extends BaseAdapter {
		Activity activity;

		public ArrayList<HashMap<String, String>> items;

		public CategoryAdapter(Activity activity,
				ArrayList<HashMap<String, String>> items) {
			this.activity = activity;
			this.items = items;
		}

		/**
		 * Appends, then notifies the grid so it redraws with the new count; a null list is first
		 * replaced by an empty one.
		 */
		public void addItems(ArrayList<HashMap<String, String>> newItems) {
			if (items == null)
				items = new ArrayList<HashMap<String, String>>();

			items.addAll(newItems);

			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled view's tag holds its holder, so findViewById runs only when a row is first
		 * inflated. Each bind starts a Picasso load of urlS with a placeholder and sets a fresh
		 * click listener capturing this position, so a recycled view opens the item it now shows.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;
			WallpaperViewHolder holder = null;
			LayoutInflater inflater = activity.getLayoutInflater();

			if (convertView == null) {
				// Create a holder, the holder is stored as a view identifier
				view = inflater.inflate(R.layout.single_wallpaper, null);
				holder = new WallpaperViewHolder();

				holder.imageView = (ImageView) view
						.findViewById(R.id.imageView);
				holder.wallpaperIdText = (TextView) view
						.findViewById(R.id.textViewWallpaperId);

				// Store the holder as an identifier of the view
				view.setTag(holder);
			} else {
				// Get the view identifier of the view
				holder = (WallpaperViewHolder) view.getTag();
			}

			Picasso.with(getApplicationContext())
					.load(items.get(position).get("urlS"))
					.placeholder(R.drawable.placeholder).into(holder.imageView);

			holder.wallpaperIdText.setText(items.get(position).get(
					"wallpaperId"));

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the item's wallpaperId and its urlF as "url" to the Wallpaper
					// activity, then replaces the default transition with a fade.
					Intent intent = new Intent(getApplicationContext(),
							Wallpaper.class);
					intent.putExtra("wallpaperId", items.get(position).get(
							"wallpaperId"));

					intent.putExtra("url", items.get(position).get("urlF"));

					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in,
							R.anim.abc_fade_out);
				}
			});

			return view;
		}

		private class WallpaperViewHolder {
			ImageView imageView;
			TextView wallpaperIdText;
		}
	}
}
