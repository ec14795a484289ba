/*
 * Drives WebActivity under Robolectric and checks how it reacts to network state, WebView page
 * events, store links, back actions and taps, and how it spaces interstitial and AppTracker ads.
 * Helpers start the activity with an Intent's extras, fire WebViewClient callbacks by hand and
 * advance the main looper's clock. Ads are counted from the lines the ad SDK classes log under
 * their tags. The static controller and saved NetworkInfo are shared by every helper and by
 * StartWebActivity, and resetAdCount runs before each test so the activity's static count starts
 * at zero.
 */
package com.mivivik.refferdecvggames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    static final String PAGE = "http://localhost:8000/page.html";
    /**
     * Holds the activity from the latest start call, so a later pause/resume acts on that screen;
     * each start replaces it.
     */
    static ActivityController<WebActivity> controller;
    /**
     * The first active NetworkInfo seen, kept so that going online can restore it after it was set
     * to null.
     */
    private static NetworkInfo network;

    /** Starts WebActivity with its extras, as a caller's Intent does. */
    static WebActivity start(String link, String gecis, String apikey, String lcode, String gecissiklik) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("Link", link).putExtra("gecis", gecis).putExtra("apikey", apikey)
                .putExtra("lcode", lcode).putExtra("gecissiklik", gecissiklik);
        // setup() creates, starts, resumes and makes the activity visible, so its views and first
        // load are in place on return.
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured only once, before any call nulls it; otherwise a test that goes offline first
        // would lose the network to restore.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        // With null, getActiveNetworkInfo returns null, which the tests treat as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static WebViewClient client(WebActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** What the WebView engine does for a page that loads. */
    static void loadPage(WebActivity activity, String url) {
        // Started, then finished, in the order a real load reports them; the finished call starts
        // the 500 ms delay the tests wait on.
        client(activity).onPageStarted(webView(activity), url, null);
        client(activity).onPageFinished(webView(activity), url);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task due by then, which makes
        // delayed posts take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int visibility(WebActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Before
    public void resetAdCount() throws Exception {
        setOnline(true);
        // m_iSayac is static, so its value carries over from one started screen to the next and
        // across tests; resetting it to 0 makes the ad patterns repeatable.
        Field count = WebActivity.class.getDeclaredField("m_iSayac");
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    private static WebActivity start() {
        return start(PAGE, "", "", "inapp", "2");
    }

    /**
     * Counts lines under the tag that start with show; InterstitialAd and AppTracker log one per
     * ad actually shown.
     */
    private static int adsShown(String tag) {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith("show")) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void opensThePageWithItsSettings() {
        WebActivity activity = start();
        WebSettings settings = webView(activity).getSettings();
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // getAppCachePath is read through Robolectric's RoboWebSettings, hence the cast.
        assertEquals(activity.getString(R.string.cachepath), ((RoboWebSettings) settings).getAppCachePath());
        assertEquals(View.GONE, visibility(activity, R.id.panelconnect));
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));
    }

    @Test
    public void offlineShowsTheConnectPanelAndConnectRetries() {
        setOnline(false);
        WebActivity activity = start();
        assertEquals(activity.getString(R.string.connect_text), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.panelconnect));
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        setOnline(true);
        // The click checks the network again, now online, so the panel hides and PAGE loads.
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.panelconnect));
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageEventsDriveThePanels() {
        WebActivity activity = start();
        LinearLayout ads = activity.findViewById(R.id.rlAdview);
        LinearLayout ads2 = activity.findViewById(R.id.rlAdview2);
        // Each ad container gets a child so the test can see onPageStarted empty both: their sum
        // must drop to 0.
        ads.addView(new View(activity));
        ads2.addView(new View(activity));
        client(activity).onPageStarted(webView(activity), PAGE, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.panelwait));
        assertEquals(View.GONE, visibility(activity, R.id.pnlll));
        assertEquals(0, ads.getChildCount() + ads2.getChildCount());

        // Progress arrives through the WebChromeClient, not the WebViewClient.
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());

        client(activity).onPageFinished(webView(activity), PAGE);
        // At 499 ms the wait panel is still up; 1 ms more reaches the 500 ms delay.
        idle(499);
        assertEquals(View.VISIBLE, visibility(activity, R.id.panelwait));
        idle(1);
        assertEquals(View.GONE, visibility(activity, R.id.panelwait));
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnBack));
    }

    @Test
    public void blockedPagesChangeNothing() {
        WebActivity activity = start();
        // Neither URL loads anything new, so the last loaded URL stays PAGE and pnlll stays
        // visible.
        for (String url : new String[] {"http://localhost/games1/x", "https://m.softgames.example/x"}) {
            client(activity).onPageStarted(webView(activity), url, null);
            assertEquals(View.VISIBLE, visibility(activity, R.id.pnlll));
            assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void storeLinksGoToAnotherAppAndTheScreenClosesOnReturn() {
        WebActivity activity = start();
        String store = "market://details?id=com.example";
        // A market: URL finishing as a page makes the activity start an ACTION_VIEW intent for it.
        client(activity).onPageFinished(webView(activity), store);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store, started.getDataString());
        assertFalse(activity.isFinishing());

        // Coming back from the other app, a pause and then a resume, finishes the screen.
        controller.pause().resume();
        assertTrue(activity.isFinishing());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so
        // this run gets the store_text toast and finishes at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity = start();
        client(activity).onPageFinished(webView(activity), store);
        assertEquals(activity.getString(R.string.store_text), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsActOnlyWhenOffline() {
        WebActivity activity = start();
        loadPage(activity, PAGE);
        idle(500);
        // While online, this error changes nothing.
        client(activity).onReceivedError(webView(activity), -2, "error", PAGE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(activity, R.id.panelconnect));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnBack));
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());

        setOnline(false);
        client(activity).onReceivedError(webView(activity), -2, "error", PAGE);
        assertEquals(activity.getString(R.string.connect_text), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.panelconnect));
        assertEquals(View.GONE, visibility(activity, R.id.btnBack));
        // Offline, the error clears the WebView, so the last loaded URL becomes the empty string.
        assertEquals("", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void interstitialShowsAfterThePageAndANewOneIsRequested() {
        // An ad unit of unit and gecissiklik 1; StartAppSDK init logs once during start.
        WebActivity activity = start(PAGE, "unit", "", "inapp", "1");
        assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());
        loadPage(activity, PAGE);
        idle(499);
        assertEquals(0, adsShown("InterstitialAd"));
        idle(1);
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            log += item.msg + ";";
        }
        // load, show, load: a new ad is requested right after the shown one closes.
        assertEquals("load unit;show unit;load unit;", log);
    }

    @Test
    public void appTrackerShowsOnlyWithoutAnAdUnit() {
        // With no ad unit but an apikey, AppTracker opens a session with the key and shows its ad.
        loadPage(start(PAGE, "", "key", "inapp", "1"), PAGE);
        idle(500);
        assertEquals("session key", ShadowLog.getLogsForTag("AppTracker").get(0).msg);
        assertEquals(1, adsShown("AppTracker"));

        // With an ad unit as well, the AppTracker count stays at 1 and the interstitial shows
        // instead.
        loadPage(start(PAGE, "unit", "key", "inapp", "1"), PAGE);
        idle(500);
        assertEquals(1, adsShown("AppTracker"));
        assertEquals(1, adsShown("InterstitialAd"));
    }

    /** Which of the screens opened one after another show an ad: + or -. */
    private String screensWithAds(String gecissiklik, int screens) throws Exception {
        // Resets the shared count so that each pattern starts from zero.
        resetAdCount();
        String picked = "";
        for (int i = 0; i < screens; i++) {
            int before = adsShown("InterstitialAd");
            loadPage(start(PAGE, "unit", "", "inapp", gecissiklik), PAGE);
            idle(500);
            // A screen counts as + when the show count rose during its load.
            picked += adsShown("InterstitialAd") > before ? "+" : "-";
        }
        return picked;
    }

    @Test
    public void theSharedCountPicksTheScreensWithAds() throws Exception {
        // With 3, screens 1 and 4 get ads, so 2 screens go without between them; with 0, and with
        // x, which is not a number, only 1 does.
        assertEquals("+--+-", screensWithAds("3", 5));
        assertEquals("+-+", screensWithAds("0", 3));
        assertEquals("+-+", screensWithAds("x", 3));
    }

    @Test
    public void atMostOneAdAScreenAndNoneOverANewPageOrAStoreLink() {
        WebActivity activity = start(PAGE, "unit", "", "inapp", "1");
        loadPage(activity, PAGE);
        idle(500);
        // A second finished load on the same screen shows no second ad.
        loadPage(activity, PAGE);
        idle(500);
        assertEquals(1, adsShown("InterstitialAd"));

        activity = start(PAGE, "unit", "", "inapp", "1");
        loadPage(activity, PAGE);
        idle(300);
        // A new page starting 300 ms in keeps the pending ad from showing and brings back the wait
        // panel; the total stays 1, so this screen shows none.
        client(activity).onPageStarted(webView(activity), PAGE, null);
        idle(300);
        assertEquals(1, adsShown("InterstitialAd"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.panelwait));

        activity = start(PAGE, "unit", "", "inapp", "1");
        loadPage(activity, PAGE);
        // A store link finishing before the 500 ms delay also keeps this screen's ad from showing.
        client(activity).onPageFinished(webView(activity), "https://play.google.com/store/apps");
        idle(500);
        assertEquals(1, adsShown("InterstitialAd"));
    }

    @Test
    public void backButtonAndBackKeyLeave() {
        WebActivity activity = start();
        loadPage(activity, PAGE);
        idle(500);
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        // Leaving also clears the WebView, so the last loaded URL becomes the empty string.
        assertEquals("", shadowOf(webView(activity)).getLastLoadedUrl());

        activity = start();
        // The back key leaves even before any page has finished loading.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals("", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aTapTogglesTheSystemUiAndTheControlsFollow() {
        WebActivity activity = start();
        loadPage(activity, PAGE);
        idle(500);
        View content = activity.findViewById(R.id.fullscreen_content);
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        // Only these two bits are compared, since the view's flags also hold layout bits.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // A positive height keeps the translation checks below from passing trivially at 0.
        assertTrue(controls.getHeight() > 0);

        // A tap hides the system bars and slides the controls down by their own height.
        content.performClick();
        idle(500);
        assertEquals(hidden, content.getSystemUiVisibility() & hidden);
        assertEquals(controls.getHeight(), controls.getTranslationY(), 0);

        content.performClick();
        idle(500);
        assertEquals(0, content.getSystemUiVisibility() & hidden);
        assertEquals(0, controls.getTranslationY(), 0);

        // After 2500 ms more, 3000 ms after the tap that showed them, the bars and controls hide
        // again without a tap.
        idle(2500);
        assertEquals(hidden, content.getSystemUiVisibility() & hidden);
        assertEquals(controls.getHeight(), controls.getTranslationY(), 0);
    }
}
