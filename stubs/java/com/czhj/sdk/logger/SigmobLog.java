// Stand-in for the Sigmob SDK's logger (com.czhj.sdk.logger).
package com.czhj.sdk.logger;

import android.util.Log;

public class SigmobLog {
    private static final String TAG = "sigmob";

    public static void i(String message) { Log.i(TAG, message); }

    public static void e(String message) { Log.e(TAG, message); }
}
