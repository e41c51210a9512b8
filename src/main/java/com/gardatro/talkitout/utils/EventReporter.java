/*
 * Reads the consent flag from the shared preferences on every call. The event and its value go to
 * Analytics only while the flag is true; otherwise only a debug line is logged.
 */
package com.gardatro.talkitout.utils;

import com.gardatro.talkitout.MyApplication;
import com.gardatro.talkitout.SharedPrefs;

import standin.Analytics;

/** Hands events to analytics; before the user has agreed, no event leaves the app. */
public class EventReporter {
    public static void report(String event, String value) {
        if (!SharedPrefs.getPrefs(MyApplication.getAppContext()).getBoolean(MyApplication.KEY_PRIVATE_AGREED, false)) {
            AppLog.logDebug("EventReporter", "not agreed, dropped " + event);
            return;
        }
        Analytics.onEvent(event, value);
    }
}
