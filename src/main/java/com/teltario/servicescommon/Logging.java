/*
 * Static pass-throughs to android.util.Log, one per level from verbose to error; tag and message
 * reach Log unchanged, with no level check, formatting or throwable overload added here.
 */
package com.teltario.servicescommon;

import android.util.Log;

/**
 * Log helpers shared by the services; each writes one line at its level to android.util.Log.
 */
public final class Logging {

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }
}
