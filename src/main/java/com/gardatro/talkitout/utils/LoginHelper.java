/*
 * Answers the channel's account calls through a MethodChannel.Result. The signed-in account is
 * kept as one JSON string under KEY_LOGIN_INFO. ensureLogin signs in only when nothing is kept,
 * getLoginInfo reads the kept string and logout removes it. isAppInstalled checks installation by
 * a package lookup indexed by platform number.
 */
package com.gardatro.talkitout.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.gardatro.talkitout.SharedPrefs;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;

import standin.SignIn;

/** Signs in on a platform, keeps the account (JSON) in SharedPrefs and answers it. */
public class LoginHelper {
    private static final String KEY_LOGIN_INFO = "key_login_info";
    /** The sign-in apps by platform number. */
    private static final String[] PLATFORM_PACKAGES = {null, "com.tencent.mm", "com.tencent.mobileqq"};

    public static void ensureLogin(int platform, Activity activity, MethodChannel.Result result) {
        SharedPreferences prefs = SharedPrefs.getPrefs(activity.getApplicationContext());
        String kept = prefs.getString(KEY_LOGIN_INFO, "");
        // A kept account is answered whatever platform is asked, without signing in again.
        if (!kept.isEmpty()) {
            result.success(kept);
            return;
        }
        try {
            String account = SignIn.signIn(platform).toString();
            // commit() writes synchronously, so a getLoginInfo call right after this sees the
            // account.
            prefs.edit().putString(KEY_LOGIN_INFO, account).commit();
            result.success(account);
        } catch (JSONException e) {
            // On failure nothing is stored, and Dart gets the error code login_failed.
            result.error("login_failed", e.getMessage(), null);
        }
    }

    public static void getLoginInfo(Activity activity, MethodChannel.Result result) {
        result.success(SharedPrefs.getPrefs(activity.getApplicationContext()).getString(KEY_LOGIN_INFO, ""));
    }

    public static void logout(Activity activity, MethodChannel.Result result) {
        SharedPrefs.getPrefs(activity.getApplicationContext()).edit().remove(KEY_LOGIN_INFO).commit();
        result.success(true);
    }

    public static void isAppInstalled(int plat, Activity activity, MethodChannel.Result result) {
        // Index 0 has no package, so platform 0 always answers false. Plat 1 is looked up in the
        // package manager; plat 9 is past the table and answers false without a lookup.
        if (plat < 0 || plat >= PLATFORM_PACKAGES.length || PLATFORM_PACKAGES[plat] == null) {
            result.success(false);
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(PLATFORM_PACKAGES[plat], 0);
            result.success(true);
        } catch (PackageManager.NameNotFoundException e) {
            result.success(false);
        }
    }
}
