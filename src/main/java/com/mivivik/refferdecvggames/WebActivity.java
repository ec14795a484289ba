/*
 * Displays one web page, passed in the "Link" extra, in a full-screen WebView with a waiting
 * panel, a retry panel for lost connectivity and a back button. setWebLoad checks the network and
 * configures and loads the WebView. Its client hides the waiting panel through mUpdateTimeTask,
 * run 500 ms after a page finishes. That task may first show an interstitial from Google Mobile
 * Ads or AppTracker, using the counter m_iSayac, which is static and so shared across instances.
 * Store links are handed to another activity, and a tag on the WebView makes onResume close this
 * screen on return.
 */
package com.mivivik.refferdecvggames;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mivivik.refferdecvggames.util.SystemUiHider;
import com.startapp.android.publish.StartAppSDK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebActivity extends Activity {
    private SystemUiHider mSystemUiHider;
    /**
     * Cycle length for interstitials, read from the "gecissiklik" extra in onCreate; parsed values
     * below 1 are replaced by 2.
     */
    private int m_isiklik = 2;
    ImageButton btnBack;
    String Web_page = "";

    private static final int HIDER_FLAGS = 6;

    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * Created during construction, so its runnables run on the thread that built the activity, the
     * same one that receives the WebView callbacks.
     */
    private Handler mHandler = new Handler();
    boolean bGecisShowed = false;
    boolean bstarted = false;
    /**
     * Does work only when onPageFinished has set bstarted; onPageStarted clears it, so a run left
     * pending from an earlier page does nothing.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (bstarted == true) {
                // bGecisShowed is never cleared, so the counter advances at most once per activity
                // instance. With m_isiklik 2 and the static counter at 0, the first opening makes
                // it 1 and may show an ad, the second makes it 2 and resets it to 0, and the third
                // shows again.
                if (!bGecisShowed) {
                    bGecisShowed = true;
                    m_iSayac++;
                    if (m_iSayac == 1) {
                        // The Google interstitial wins whenever an ad unit id was passed, even if
                        // it is not loaded yet; AppTracker is tried only when that id is empty and
                        // an API key exists.
                        if (!sGecis.equals("")) {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                        } else if (!APP_API_KEY.equals("")) {
                            if (AppTracker.isAdReady(LOCATION_CODE) == true) {
                                AppTracker.loadModule(getApplicationContext(), LOCATION_CODE);

                            }
                        }
                    }
                    if (m_iSayac == m_isiklik) {
                        m_iSayac = 0;
                    }
                }
                // The waiting panel is hidden and the back button revealed whether or not an ad
                // appeared.
                ProgressBar pr = findViewById(R.id.progressBar);
                pr.setVisibility(View.GONE);
                FrameLayout panelwait = findViewById(R.id.panelwait);
                panelwait.setVisibility(View.GONE);
                findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                bstarted = false;
                // The repeat run acts only if bstarted is true again by then.
                mHandler.postDelayed(this,100000);
            }
        }
    };
    WebView webView;
    boolean isConnected;
        private void requestNewInterstitial() {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_DEVICE_HASH")
                    .build();
            // Without an ad unit id nothing is requested; also called from onAdClosed so a fresh
            // ad is ready for the next cycle.
            if (!sGecis.equals("")) {
                mInterstitialAd.loadAd(adRequest);
            }
        }
    private void startTime() {
        // Removing first keeps a single pending run, so several finished loads in a row, such as
        // redirects, collapse into one run 500 ms after the last.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 500);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Tag "1" is set just before a store link is opened, so coming back from the store closes
        // this screen instead of showing the cleared page.
        if (webView != null && webView.getTag() != null && webView.getTag().toString().equals("1")) {
            webView.setTag(0);
            this.onDestroy();
            finishActivity(1);
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Called from onCreate and again from the retry button; when offline it only shows the message
     * and retry panel and leaves the WebView untouched.
     */
    public void setWebLoad() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        final FrameLayout panelwait = findViewById(R.id.panelwait);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), R.string.connect_text, Toast.LENGTH_LONG).show();
            findViewById(R.id.panelconnect).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.panelconnect).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            webView = findViewById(R.id.webView);
            rlAdView = findViewById(R.id.rlAdview);
            rlAdView2 = findViewById(R.id.rlAdview2);
            rlWebview = findViewById(R.id.rlWebview);
            btnBack = findViewById(R.id.btnBack);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            // Blocks file URLs; enableHTML5AppCache sets the same value again.
            ws.setAllowFileAccess(false);
            ws.setLightTouchEnabled(true);
            webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            enableHTML5AppCache();
            if (isConnected == true)
                webView.loadUrl(Web_page);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                // These settings go through reflection, and all three exceptions are ignored, so a
                // method missing on the running platform ends the block quietly and the calls
                // after it are skipped.
                try {
                    Method m = WebSettings.class.getMethod(
                            "setDomStorageEnabled", new Class[]{Boolean.TYPE});
                    m.invoke(ws, Boolean.TRUE);

                    m = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                    m.invoke(ws, Boolean.TRUE);

                    m = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                    m.invoke(ws,
                            "/data/data/" + getPackageName() + "/databases/");

                    m = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
                    // 1024 * 1024 * 8 = 8,388,608 bytes, the same limit as in enableHTML5AppCache.
                    m.invoke(ws, 1024 * 1024 * 8);

                    m = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                    m.invoke(ws,
                            "/data/data/" + getPackageName() + "/cache/");

                    m = WebSettings.class.getMethod(
                            "setAppCacheEnabled", new Class[]{Boolean.TYPE});
                    m.invoke(ws, Boolean.TRUE);

                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                } catch (IllegalAccessException e) {
                }
            }
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // WebChromeClient reports progress from 0 to 100, copied straight into the
                    // bar.
                    ProgressBar prb = findViewById(R.id.progressBar2);
                    prb.setProgress(progress);
                }
            });

            // Replaces the plain WebViewClient set above, so these callbacks handle every load.
            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Loads whose URL contains either substring are stopped before the waiting
                    // panel or ad containers are touched.
                    if (url.contains("games1") || url.contains("m.softgames"))
                    {
                        view.stopLoading();
                    }
                    else {
                        // Clearing bstarted here cancels the effect of any timer run still pending
                        // for the previous page.
                        bstarted = false;
                        sLoadpage = url;
                        findViewById(R.id.pnlll).setVisibility(View.GONE);
                        panelwait.setVisibility(View.VISIBLE);
                        rlAdView.removeAllViews();
                        rlAdView2.removeAllViews();
                    }
                }
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (url.contains("market://") || url.contains("play.google.com"))
                    {
                        try {
                                // Setting bGecisShowed keeps the timer from showing an ad, and tag
                                // 1 tells onResume to close the activity when the user returns.
                                bGecisShowed = true;
                                webView.setTag(1);
                                webView.loadUrl("");
                                Web_page = "";

                                webView.stopLoading();
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url)));
                                        view.stopLoading();
                                        view.loadUrl(Web_page);

                                webView.stopLoading();
                                onDestroy();

                        } catch (ActivityNotFoundException anfe) {
                            // The page is already cleared, so the screen closes with a message.
                            Toast.makeText(getApplicationContext(), R.string.store_text, Toast.LENGTH_LONG).show();
                            // Reached when no installed activity can open the store URL.
                            finish();
                        }
                    }
                    else
                    {
                        // Both calls run on the same thread, so the run posted 500 ms ahead always
                        // sees bstarted already true.
                        startTime();
                        bstarted = true;
                    }
                }

                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();
                    // Only loss of connectivity is handled; other load errors leave the page as
                    // the WebView shows it.
                    if (!isConnected) {
                        Toast.makeText(getApplicationContext(), R.string.connect_text, Toast.LENGTH_LONG).show();
                        findViewById(R.id.panelconnect).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.btnBack).setVisibility(View.GONE);
                        webView.loadUrl("");
                    }
                }
            });
        }
    }
    /**
     * URL of the last page that started loading outside the blocked substrings.
     */
    String sLoadpage = "";
    String sGecis = "";
    InterstitialAd mInterstitialAd;
    AdView madView;
    /**
     * Static, and overwritten from the "apikey" extra in each onCreate.
     */
    private static String APP_API_KEY = "";
    private static String LOCATION_CODE = "inapp";
    private void enableHTML5AppCache() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        // The app cache path comes from a string resource here; the reflection block later passes
        // a path under the package's data directory.
        String sPath = getString(R.string.cachepath);
        webView.getSettings().setAppCachePath(sPath);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
    RelativeLayout rlWebview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ad SDKs are initialised before the layout is inflated and before the extras that choose
        // the ad source are read.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        setContentView(R.layout.activity_web);

        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);
        try {
            // A missing or non-numeric extra throws, the exception is ignored and the default 2
            // stays; "3" gives an ad on the first, fourth and seventh openings.
            m_isiklik = Integer.parseInt(getIntent().getStringExtra("gecissiklik"));
        } catch (Exception ex) {
        }
        if (m_isiklik < 1) {
            m_isiklik = 2;
        }

        Web_page =  getIntent().getStringExtra("Link");
        sGecis =  getIntent().getStringExtra("gecis");
        APP_API_KEY = getIntent().getStringExtra("apikey");
        LOCATION_CODE = getIntent().getStringExtra("lcode");
        // AppTracker is started and its module cached up front only when a key was passed, so
        // isAdReady can be true by the time the timer runs.
        if (APP_API_KEY.equals("") == false) {
            AppTracker.startSession(getApplicationContext(), APP_API_KEY);
            AppTracker.loadModuleToCache(getApplicationContext(), LOCATION_CODE);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(sGecis);
        requestNewInterstitial();

        madView = new AdView(this);
        // Each closed interstitial triggers a new request, keeping one loaded for the next cycle.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWebLoad();
            }

        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The page is cleared so audio or scripts stop while the activity finishes.
                webView.loadUrl("");
                onBackPressed();
            }

        });

        // Loading starts before the UI hider is set up, so the listeners below do not affect the
        // first load.
        setWebLoad();


        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                    // Zero means not yet read; both are fetched once on the first visibility
                    // change and then reused.
                    int mControlsHeight;
                    int mShortAnimTime;

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                    public void onVisibilityChange(boolean visible) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            if (mControlsHeight == 0) {
                                mControlsHeight = controlsView.getHeight();
                            }
                            if (mShortAnimTime == 0) {
                                mShortAnimTime = getResources().getInteger(
                                        android.R.integer.config_shortAnimTime);
                            }
                            // When hidden, the controls slide down by their own height; when
                            // visible they return to offset 0.
                            controlsView.animate()
                                    .translationY(visible ? 0 : mControlsHeight)
                                    .setDuration(mShortAnimTime);
                        } else {
                            controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }

                        // Every time the controls become visible, a hide is scheduled 3000 ms
                        // later.
                        if (visible && AUTO_HIDE) {
                            delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TOGGLE_ON_CLICK) {
                    mSystemUiHider.toggle();
                } else {
                    mSystemUiHider.show();
                }
            }
        });
    }
    LinearLayout rlAdView;
    LinearLayout rlAdView2;
    /**
     * Static, so it is shared by every instance in the process and survives the activity being
     * recreated.
     */
    private static int m_iSayac = 0;

    public boolean onKeyDown(int keyCode, KeyEvent event) {

          // Back clears the page and finishes before the key is passed on to the default handling.
          if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null) {
                webView.loadUrl("");
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void delayedHide(int delayMillis) {
        // Only the latest request counts: showing the controls twice within three seconds hides
        // them three seconds after the second time.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false;
        }
    };

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on mHideHandler's thread, the one that created the activity.
            mSystemUiHider.hide();
        }
    };
}
