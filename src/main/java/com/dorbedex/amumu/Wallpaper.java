/*
 * Shows one wallpaper full screen from an image URL passed in the launching intent, and lets the
 * user set it as the device wallpaper, save it as a JPEG under the public Pictures folder, or like
 * and unlike it. Liked ids live in shared preferences as one comma-separated string encrypted with
 * AESCrypt; onCreate decrypts it to tint the like button, and each like tap rewrites it. Set,
 * download and like each start an AsyncTask that posts the user and wallpaper ids as JSON when a
 * network is active, and only the like task reads the reply, which can override the local liked
 * state. Sets and downloads also advance a stored counter that opens a rate dialog, while
 * displayAd shares a static interstitial counter with MainActivity.
 */
package com.dorbedex.amumu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads "wallpaperId" and "url" from the intent extras when extras are present; otherwise both
 * keep their empty-string defaults for the whole life of the screen.
 */
public class Wallpaper extends Activity {

    private ImageButton buttonBack;
    private ImageButton buttonSet;
    private ImageButton buttonDownload;
    private ImageButton buttonLike;
    private ImageView imageView;
    private ProgressBar progressSet;
    private ProgressBar progressDownload;

    private NativeExpressAdView myAdViewNativeSmall;
    private AdView myAdView;
    private InterstitialAd interstitial;

    /**
     * Picasso holds its targets weakly, so the set and download targets are kept here until their
     * loads end.
     */
    private Target setTarget;
    private Target downloadTarget;

    /**
     * Read from preference key "u" in onCreate and sent unchanged as "user_id" in every server
     * post.
     */
    private String userId = "";
    /**
     * Plain comma-separated liked ids, for example "3,8,5". Both the like button and LikeTask's
     * result change it, but only the like button re-encrypts it into likedPref and saves it.
     */
    private String likedIds = "";
    /**
     * Encrypted form of likedIds, as read from and written to preference key "al".
     */
    private String likedPref = "";

    private String wallpaperId = "";
    private String wallpaperUrl = "";
    /**
     * Liked flag for the shown wallpaper as the string "1" or "0", the same form as the server's
     * "liked" value, so LikeTask can compare the two directly.
     */
    private String likedState = "0";

    /**
     * True while a tap on the image has hidden the top and bottom bars and any ad. The ad
     * listeners check it so an ad that loads late does not pop up over a hidden screen.
     */
    private boolean controlsHidden = false;
    /**
     * Set once the banner has loaded. The image tap handler only toggles the banner when this is
     * set, so a banner that never loaded stays hidden.
     */
    private boolean adShown = false;
    /**
     * Set once the native ad has loaded. Its container is toggled by image taps only after that.
     */
    private boolean nativeShown = false;
    /**
     * Set by displayAd only in the branch that also creates the interstitial. The back paths check
     * it first because displayInterstitial dereferences that object.
     */
    private boolean showInterstitial = false;

    /**
     * Stored under "sd". It counts sets and downloads since the rate dialog last opened and runs
     * from 0 to 3 between showings.
     */
    private int setDownloadCount = 0;
    /**
     * Stored under "r": 0 when unset, 1 rated, 2 declined, 3 later. Only 1 and 2 stop
     * showRateDialog from counting and prompting again.
     */
    private int rateDialogResult = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper);

        // displayAd looks up views itself, so it must run after setContentView. It also counts
        // this opening toward the interstitial interval.
        displayAd();

        buttonBack = (ImageButton) findViewById(R.id.imageButtonBack);
        buttonSet = (ImageButton) findViewById(R.id.imageButtonSet);
        buttonDownload = (ImageButton) findViewById(R.id.imageButtonDownload);
        buttonLike = (ImageButton) findViewById(R.id.imageButtonLike);
        imageView = (ImageView) findViewById(R.id.imageView);
        progressSet = (ProgressBar) findViewById(R.id.progressBarSet);
        progressDownload = (ProgressBar) findViewById(R.id.progressBarDownload);

        // Without extras the id and URL stay empty. With extras, a missing key makes getString
        // return null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            wallpaperId = b.getString("wallpaperId");
            wallpaperUrl = b.getString("url");
        }

        // This load only displays the image. Set and download each start their own Picasso load of
        // the same URL.
        Picasso.with(getApplicationContext()).load(wallpaperUrl).placeholder(R.drawable.placeholder).into(imageView);

        // Starts with the plain icon. The red tint below is added only when this id is found in
        // the decrypted list.
        buttonLike.setImageResource(R.drawable.ic_favorite_white_24dp);

        // All state for this screen shares the "Preferences" file: "u" user id, "al" encrypted
        // likes, "sd" tap count, "r" rate answer.
        SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = sharedPref.getString("u", "");
        likedPref = sharedPref.getString("al", "");
        setDownloadCount = sharedPref.getInt("sd", 0);
        rateDialogResult = sharedPref.getInt("r", 0);

        // The liked ids are stored encrypted
        if (!likedPref.equalsIgnoreCase("")) {

            try {
                // If decryption throws, the exception is swallowed and likedIds stays empty, so
                // the wallpaper is shown as not liked.
                likedIds = AESCrypt.decrypt("l", likedPref);
            } catch (GeneralSecurityException e) {
            }
        }

        if (!likedIds.equalsIgnoreCase("")) {

            // Matches whole ids, ignoring case, so an id "4" does not match a stored "14".
            String[] list = likedIds.split(",");
            boolean exists = false;

            for (int j = 0; j < list.length; j++) {

                if (list[j].equalsIgnoreCase(wallpaperId)) {
                    exists = true;
                    break;
                }
            }

            if (exists) {

                likedState = "1";

                // SRC_IN keeps the icon's shape and paints it in the red colour. This tint is how
                // "liked" is shown throughout this class.
                buttonLike.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
            }
        }

        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonBack.startAnimation(fadeAnimation);

                // Shows the interstitial, or starts loading it, before finish(). Unlike
                // onBackPressed, this path sets no exit transition.
                if (showInterstitial) {
                    displayInterstitial();
                }
                finish();
            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Swaps the set button for its spinner, so a second tap cannot start another set
                // while one is running. Every outcome below swaps them back.
                if (findViewById(R.id.imageButtonSet).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.imageButtonSet).setVisibility(View.GONE);
                }
                if (findViewById(R.id.progressBarSet).getVisibility() == View.GONE) {
                    findViewById(R.id.progressBarSet).setVisibility(View.VISIBLE);
                }

                // The Picasso load starts 300 ms later on the main thread's handler. The server
                // report and the rate check below run at once and do not wait for it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(setTarget = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                                if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                }
                                if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                    findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                }

                                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    // setBitmap can throw. Any exception in this block lands in
                                    // the catch, which restores the same views and shows the retry
                                    // toast.
                                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(Wallpaper.this);
                                    myWallpaperManager.setBitmap(bitmap);

                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }
                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }

                                    Toast.makeText(getApplicationContext(), "Wallpaper set", Toast.LENGTH_SHORT).show();

                                } catch (Exception e) {

                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }
                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }

                                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, 300);

                // The set is reported as soon as it is tapped, whether or not the bitmap later
                // loads and applies. Offline, nothing is sent and nothing is queued.
                if (isNetworkAvailable()) {
                    new SetWallpaperTask().execute(new String[0]);
                }

                // Each set tap counts toward the rate dialog, whether or not the set later
                // succeeds.
                showRateDialog();
            }
        });

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Without storage permission, this tap only requests it. The download then runs
                // from onRequestPermissionsResult with request code 1, a path that neither reports
                // to the server nor calls showRateDialog.
                if (ContextCompat.checkSelfPermission(Wallpaper.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Wallpaper.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {

                    // Starts the Picasso load. The report and rate check below do not wait for the
                    // file to be written.
                    downloadWallpaper();

                    if (isNetworkAvailable()) {
                        new DownloadTask().execute(new String[0]);
                    }

                    showRateDialog();
                }
            }
        });

        buttonLike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonLike.startAnimation(fadeAnimation);

                // Toggles locally first so the icon changes at once. LikeTask may later replace
                // the state with the server's answer.
                if (likedState.equalsIgnoreCase("1")) {

                    likedState = "0";

                    buttonLike.clearColorFilter();

                    // Rebuilds the list without any copy of this id. For example, likedIds "3,8,5"
                    // with wallpaperId "8": the loop keeps "3", skips "8", then appends ",5",
                    // giving "3,5".
                    String[] likedIdsArray = likedIds.split(",");

                    likedIds = "";

                    for (int i = 0; i < likedIdsArray.length; i++) {

                        if (!likedIdsArray[i].equalsIgnoreCase(wallpaperId)) {

                            if (likedIds.equalsIgnoreCase("")) {
                                likedIds = likedIdsArray[i];
                            } else {
                                likedIds = likedIds + "," + likedIdsArray[i];
                            }
                        }
                    }

                } else {

                    likedState = "1";

                    buttonLike.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

                    // An empty list gets the id alone, so no leading comma is ever stored.
                    // Otherwise the id is appended at the end.
                    if (likedIds.equalsIgnoreCase("")) {
                        likedIds = wallpaperId;
                    } else {
                        likedIds = likedIds + "," + wallpaperId;
                    }
                }

                // If encryption throws, likedPref keeps its previous value, and that older
                // encrypted list is what gets written below.
                try {
                    likedPref = AESCrypt.encrypt("l", likedIds);
                } catch (GeneralSecurityException e) {
                }

                // apply writes to disk asynchronously, so the click does not block on storage.
                SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                editor.putString("al", likedPref);
                editor.apply();

                // The server toggle is sent only when a network is active. Offline, the like
                // changes only locally.
                if (isNetworkAvailable()) {
                    new LikeTask().execute(new String[0]);
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A tap flips all controls and ads together. Each view is changed only when its
                // visibility differs from the target state.
                if (controlsHidden) {

                    controlsHidden = false;

                    if (findViewById(R.id.linearLayoutTop).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.linearLayoutBottom).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.VISIBLE);
                    }
                    // The native container is shown again only if its ad loaded. Otherwise it
                    // keeps whatever layout visibility it has.
                    if (nativeShown) {
                        if (findViewById(R.id.linearLayoutNativeSmallContainer).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutNativeSmallContainer).setVisibility(View.VISIBLE);
                        }
                    }
                    if (adShown) {
                        if (myAdView.getVisibility() == View.GONE) {
                            myAdView.setVisibility(View.VISIBLE);
                        }
                    }

                } else {

                    controlsHidden = true;

                    if (findViewById(R.id.linearLayoutTop).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutBottom).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
                    }
                    if (nativeShown) {
                        if (findViewById(R.id.linearLayoutNativeSmallContainer).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.linearLayoutNativeSmallContainer).setVisibility(View.GONE);
                        }
                    }
                    if (adShown) {
                        if (myAdView.getVisibility() == View.VISIBLE) {
                            myAdView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Activity.onBackPressed already finishes the activity. The interstitial is still shown
        // from this call, and the slide transition then replaces the default exit animation.
        super.onBackPressed();

        if (showInterstitial) {
            displayInterstitial();
        }

        finish();
        // Must come right after finish() to apply to this exit.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    /**
     * A non-static inner class. Its buttons write the activity's rateDialogResult and the shared
     * "r" preference, and getSharedPreferences, getAssets and startActivity resolve to the
     * enclosing activity.
     */
    private class RateDialog extends Dialog {

        private RateDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must run before setContentView, or the title bar setting is not
            // applied.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);

            Button buttonRate = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button) findViewById(R.id.buttonLater);

            // Both fonts are read from the app's assets each time the dialog is created.
            Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface typefaceNormal = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);

            textViewTitle.setTypeface(typefaceNormal);
            textViewText.setTypeface(typefaceLight);
            buttonRate.setTypeface(typefaceNormal);
            buttonNo.setTypeface(typefaceNormal);
            buttonLater.setTypeface(typefaceNormal);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Answers 1 and 2 stop all further prompts through showRateDialog. Answer 3
                    // lets the counter keep running.
                    rateDialogResult = 1;

                    SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("r", 1);
                    editor.apply();

                    // Opens the app's own store listing through the market scheme, then dismisses
                    // the dialog.
                    Uri uri = Uri.parse("market://details?id=com.dorbedex.amumu");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);

                    dismiss();
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    rateDialogResult = 2;

                    SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("r", 2);
                    editor.apply();

                    dismiss();
                }
            });

            buttonLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // "Later" is stored, but showRateDialog treats it like no answer, so the count
                    // continues toward the next prompt.
                    rateDialogResult = 3;

                    SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("r", 3);
                    editor.apply();

                    dismiss();
                }
            });
        }
    }

    // Shows the rate dialog every fourth set or download until the user rated or declined
    private void showRateDialog() {

        // Worked example: with "sd" at 3 and an answer of 0 or 3, a tap raises the count to 4,
        // opens the dialog and stores 0. The next three taps then store 1, 2 and 3.
        if (rateDialogResult != 1 && rateDialogResult != 2) {

            setDownloadCount++;

            // Using >= rather than == also opens the dialog if a stored count is already above 4.
            if (setDownloadCount >= 4) {
                new RateDialog(Wallpaper.this).show();

                SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("sd", 0);
                editor.apply();
                setDownloadCount = 0;

            } else {
                SharedPreferences sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("sd", setDownloadCount);
                editor.apply();
            }
        }
    }

    /**
     * Checks only that an active network exists, with no reachability test. A null NetworkInfo
     * means no network, so callers skip the post.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Called from the download click and from the permission callback. The download button stays
     * hidden behind its spinner for the whole load and write.
     */
    private void downloadWallpaper() {

        if (findViewById(R.id.imageButtonDownload).getVisibility() == View.VISIBLE) {
            findViewById(R.id.imageButtonDownload).setVisibility(View.GONE);
        }
        if (findViewById(R.id.progressBarDownload).getVisibility() == View.GONE) {
            findViewById(R.id.progressBarDownload).setVisibility(View.VISIBLE);
        }

        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(downloadTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                }
                if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                    findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                }

                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                try {
                    // Saves into a fixed subfolder of the public Pictures directory, created on
                    // first use. If mkdirs fails, opening the stream below throws, and the catch
                    // restores the views.
                    File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers for iPhone 8");

                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }

                    // The file name is the local time as yyyyMMdd_HHmmss plus ".jpg". Two saves
                    // within the same second share a name, and FileOutputStream overwrites the
                    // earlier file.
                    SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");

                    String timeStamp = s.format(new Date());

                    File file = new File(storageDir.getPath() + File.separator + timeStamp + ".jpg");

                    FileOutputStream fOut = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG setting, so the saved file is as close to
                    // the loaded bitmap as JPEG allows.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    // Asks the media scanner to index the new file so gallery apps can list it. No
                    // completion callback is needed.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);

                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getApplicationContext(), "Wallpaper downloaded", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {

                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Reports a set wallpaper to the server; the response is ignored
    class SetWallpaperTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread. The null it returns reaches onPostExecute, which runs on the
         * main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            return postSetWallpaper(params);
        }

        @Override
        protected void onPostExecute(String message) {
            onSetDone(message);
        }

        protected String postSetWallpaper(String... param) {

            try {

                JSONObject jsonObject = new JSONObject();

                // On a fresh object accumulate acts like put, giving {"user_id":...,
                // "wallpaper_id":...}.
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                // A new DefaultHttpClient is made for each request and its connection manager is
                // shut down once the body is read.
                HttpClient httpclient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://wallpapers.example/wallpapers_for_iphone_8/a_set_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // Reads the whole body line by line, dropping line breaks, before shutdown. This
                // task never uses the text.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                inputStream.close();
                httpclient.getConnectionManager().shutdown();

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
            // Always returns null, so onSetDone receives null.
            return null;
        }

        /**
         * An empty hook that runs on the main thread after the post, whether or not the post
         * succeeded.
         */
        protected void onSetDone(String message) {

        }
    }

    // Reports a download to the server; the response is ignored
    class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * The request has the same shape as in SetWallpaperTask, with the same two ids, posted to
         * the download script.
         */
        @Override
        protected String doInBackground(String... params) {
            return postDownload(params);
        }

        @Override
        protected void onPostExecute(String message) {
            onDownloadDone(message);
        }

        protected String postDownload(String... param) {

            try {

                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://wallpapers.example/wallpapers_for_iphone_8/a_download_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                inputStream.close();
                httpclient.getConnectionManager().shutdown();

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
            // Always returns null. Network and encoding failures are swallowed, leaving no trace
            // of a failed report.
            return null;
        }

        /**
         * An empty hook that runs on the main thread after the download report.
         */
        protected void onDownloadDone(String message) {

        }
    }

    // Toggles the like on the server and syncs the local state with the returned one
    class LikeTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * writes visible to the main thread. The defaults mean "no usable answer".
         */
        int likeResult = 0;
        String likedValue = "";

        @Override
        protected String doInBackground(String... params) {
            return postLike(params);
        }

        @Override
        protected void onPostExecute(String message) {
            applyLikeResult(message);
        }

        protected String postLike(String... param) {

            try {

                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("wallpaper_id", wallpaperId);

                String json = jsonObject.toString();

                HttpClient httpclient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://wallpapers.example/wallpapers_for_iphone_8/a_like_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                inputStream.close();
                httpclient.getConnectionManager().shutdown();
                // Expects a JSON object with an int "result". "liked" is read only when result is
                // 1. Any network or parse failure leaves likeResult at 0, so applyLikeResult
                // changes nothing.
                JSONObject responseObject = new JSONObject(responseStrBuilder.toString());
                likeResult = responseObject.getInt("result");

                if (likeResult == 1) {
                    likedValue = responseObject.getString("liked");
                }

            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
            return null;
        }

        /**
         * Reads the fields that postLike set; the message argument is always null. When the
         * server's liked value differs from the local state, it adopts that value and fixes the
         * icon and likedIds. The preference copy is written only by the like button.
         */
        protected void applyLikeResult(String message) {

            if (likeResult == 1) {

                // Example: the user taps like (state "1"), and the server replies result 1 with
                // liked "0". The state becomes "0", the tint is cleared and the id is removed from
                // likedIds.
                if (!likedValue.equalsIgnoreCase(likedState)) {

                    likedState = likedValue;

                    if (likedState.equalsIgnoreCase("0")) {

                        buttonLike.clearColorFilter();

                        String[] likedIdsArray = likedIds.split(",");

                        likedIds = "";

                        for (int i = 0; i < likedIdsArray.length; i++) {

                            if (!likedIdsArray[i].equalsIgnoreCase(wallpaperId)) {

                                if (likedIds.equalsIgnoreCase("")) {
                                    likedIds = likedIdsArray[i];
                                } else {
                                    likedIds = likedIds + "," + likedIdsArray[i];
                                }
                            }
                        }

                    } else {

                        buttonLike.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

                        // Adds the id only when it is missing, so the list holds no duplicates
                        // even if the button already appended it.
                        if (!likedIds.equalsIgnoreCase("")) {

                            String[] list = likedIds.split(",");
                            boolean exists = false;

                            for (int j = 0; j < list.length; j++) {

                                if (list[j].equalsIgnoreCase(wallpaperId)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                likedIds = likedIds + "," + wallpaperId;
                            }

                        } else {
                            likedIds = wallpaperId;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the shared counter so intervals start over. It shows the ad now if it has loaded;
     * otherwise it starts a new load and shows the ad on arrival, possibly after this activity has
     * finished.
     */
    private void displayInterstitial() {

        // A static field of MainActivity, so this reset also affects when later screens count
        // toward an interstitial.
        MainActivity.interstitialCounter = 0;

        if (interstitial.isLoaded()) {
            interstitial.show();

        } else {

            interstitial = new InterstitialAd(getApplicationContext());
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
            });
        }
    }

    private void displayAd() {

        // Each opening of this screen counts one toward the interstitial interval shared with
        // MainActivity.
        MainActivity.interstitialCounter++;

        // Example: with showFirstInterval 2 and showEveryInterval 5, the second opening matches.
        // showFirstInterval is then zeroed so only showEveryInterval can match later, and the
        // counter restarts only when displayInterstitial runs.
        if (MainActivity.showFirstInterval == MainActivity.interstitialCounter || MainActivity.showEveryInterval == MainActivity.interstitialCounter) {

            MainActivity.showFirstInterval = 0;

            showInterstitial = true;

            // Loading starts here, at screen start, so the ad can be ready by the time the user
            // leaves through back.
            interstitial = new InterstitialAd(getApplicationContext());
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        myAdView = (AdView) findViewById(R.id.adView);

        // showNumber 1 selects the native ad with the banner as fallback. Any other value loads
        // only the banner.
        if (MainActivity.showNumber == 1) {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            float density = metrics.density;
            // Converts the screen width from pixels to dp for AdSize. For example, 1080 px at
            // density 3.0 gives 360 dp, with a fixed height of 80 dp.
            int adWidth = Math.round(widthPixels / density);

            myAdViewNativeSmall = new NativeExpressAdView(this);
            myAdViewNativeSmall.setAdSize(new AdSize(adWidth, 80));
            myAdViewNativeSmall.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest.Builder adRequest = new AdRequest.Builder();

            LinearLayout layoutNativeSmall = (LinearLayout) findViewById(R.id.linearLayoutNativeSmall);
            // The ad view goes into the inner layout, but visibility is toggled on the container
            // around it.
            layoutNativeSmall.addView(myAdViewNativeSmall);

            myAdViewNativeSmall.loadAd(adRequest.build());

            myAdViewNativeSmall.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    nativeShown = true;

                    if (findViewById(R.id.linearLayoutNativeSmallContainer).getVisibility() == View.GONE) {
                        // The ad stays hidden if the user hid the controls meanwhile. The next
                        // image tap shows it, because nativeShown is now set.
                        if (!controlsHidden) {
                            findViewById(R.id.linearLayoutNativeSmallContainer).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Falls back to the banner when the native ad fails
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The banner is requested only after the native ad fails, so at most one of
                    // the two ads is loaded on this path.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    myAdView.loadAd(adRequest);

                    myAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {

                            adShown = true;

                            if (myAdView.getVisibility() == View.GONE) {
                                if (!controlsHidden) {
                                    myAdView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            });
        } else {

            // Banner-only path. Its listener sets adShown inside the visibility check, so the
            // image tap handler toggles the banner only after that check passed.
            AdRequest adRequest = new AdRequest.Builder().build();
            myAdView.loadAd(adRequest);

            myAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (myAdView.getVisibility() == View.GONE) {
                        myAdView.setVisibility(View.VISIBLE);
                        adShown = true;
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request code 1 is the storage request made by the download button. An empty grantResults
        // array means the request was interrupted, so nothing runs.
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the save runs here. The server report and rate-dialog count from the
                    // click path are not repeated.
                    downloadWallpaper();
                }
            }
        }
    }
}
