/*
 * Opens the private preferences file that holds the consent flag and the kept login account.
 */
package com.gardatro.talkitout

import android.content.Context
import android.content.SharedPreferences

/** The app's one SharedPreferences file. */
object SharedPrefs {
    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("talkitout_prefs", Context.MODE_PRIVATE)
}
