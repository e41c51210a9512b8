/*
 * Forwards debug and error messages to android.util.Log under the caller's tag.
 */
package com.gardatro.talkitout.utils;

import android.util.Log;

public class AppLog {
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
