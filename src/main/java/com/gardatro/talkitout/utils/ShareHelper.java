/*
 * Builds the intents for sharing links and audio files, the feedback group, the store page and
 * mail. Every intent is started through open(), so a missing handler is only logged and the caller
 * is never told.
 */
package com.gardatro.talkitout.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Opens the share, store and mail screens. */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    public static void shareLink(Activity activity, String url, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The url follows the text after one space; for example, text "code 42" and url u give
        // "code 42 u".
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        open(activity, Intent.createChooser(intent, title));
    }

    /** Sends the file as a content:// Uri that the app's FileProvider serves with read permission. */
    public static void shareFile(Activity activity, String title, String filePath) {
        // A null path is ignored and no screen opens.
        if (filePath == null) {
            return;
        }
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider serves; then nothing is shared.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filePath));
        } catch (IllegalArgumentException e) {
            AppLog.logError(TAG, "cannot share " + filePath + ": " + e.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant is put on both the inner intent and the chooser, so the app picked from
        // the chooser can open the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        open(activity, chooser);
    }

    /** Opens the QQ feedback group that the key names. */
    public static void shareFeedback(Activity activity, String key) {
        // The key is appended to the inner URL unencoded, and then the whole inner URL is encoded
        // into the url parameter.
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key))));
    }

    public static void rateApp(Activity activity) {
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void sendMail(Activity activity, String address) {
        // The address goes into the mailto Uri unencoded.
        open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /**
     * Every screen in this class is opened here, so ActivityNotFoundException never reaches a
     * caller.
     */
    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logError(TAG, "no app for " + intent);
        }
    }
}
