// Stand-in for the AppTracker SDK, which no registry here serves. No network and no ad content: a location
// cached with loadModuleToCache is ready, and loadModule logs its ad and uses it up.
package com.apptracker.android.track;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppTracker {
    private static final String TAG = "AppTracker";
    private static final Set<String> sCached = new HashSet<String>();

    public static void startSession(Context context, String apiKey) {
        Log.i(TAG, "session " + apiKey);
    }

    public static void loadModuleToCache(Context context, String location) {
        Log.i(TAG, "cache " + location);
        sCached.add(location);
    }

    public static boolean isAdReady(String location) {
        return sCached.contains(location);
    }

    public static void loadModule(Context context, String location) {
        if (sCached.remove(location)) {
            Log.i(TAG, "show " + location);
        }
    }
}
