// Stand-in for the StartApp SDK, which no registry here serves: init only logs what it was given.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "init " + appId + " " + returnAds);
    }
}
