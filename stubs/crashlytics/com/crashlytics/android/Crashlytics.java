/*
 * Stand-in for the crash reporting service's client, which no registry serves. It reports
 * nothing anywhere: what the app logs goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
