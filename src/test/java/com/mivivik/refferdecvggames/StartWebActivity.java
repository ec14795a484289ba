/*
 * Runs WebActivity once under Robolectric, with its Intent extras taken from system properties,
 * and replays the page load that the WebView recorded. It then prints which panels are visible,
 * the last toast and the next started activity. It reuses WebActivityTest's helpers, so the
 * network state and controller are held in that class's static fields.
 */
package com.mivivik.refferdecvggames;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts WebActivity as Android would, with Robolectric as its host, and prints what the screen shows:
 * mvn test -Dtest=StartWebActivity -Dlink=URL [-Dgecis=ID] [-Dapikey=KEY] [-Dlcode=CODE] [-Dgecissiklik=N] [-Doffline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartWebActivity {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Boolean.getBoolean reads the system property offline, so without -Doffline=true the
        // activity starts online.
        WebActivityTest.setOnline(!Boolean.getBoolean("offline"));
        WebActivity activity = WebActivityTest.start(System.getProperty("link", ""),
                System.getProperty("gecis", ""), System.getProperty("apikey", ""),
                System.getProperty("lcode", ""), System.getProperty("gecissiklik", ""));
        WebView webView = WebActivityTest.webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The last loaded URL is null when the activity loaded nothing, as in an offline start;
        // then no page events are replayed.
        if (url != null) {
            WebActivityTest.loadPage(activity, url);
        }
        // 600 ms passes the 500 ms delay after onPageFinished that the tests wait for.
        WebActivityTest.idle(600);
        System.out.println("loaded URL: " + url);
        for (int id : new int[] {R.id.panelconnect, R.id.panelwait, R.id.progressBar, R.id.btnBack}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: "
                    + (WebActivityTest.visibility(activity, id) == View.VISIBLE));
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity());
    }
}
