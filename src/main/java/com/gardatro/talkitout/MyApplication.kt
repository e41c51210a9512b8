/*
 * Stores the application context for static callers and starts analytics at most once, gated by
 * the consent flag in the shared preferences.
 */
package com.gardatro.talkitout

import android.app.Application
import android.content.Context
import standin.Analytics

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /** Set by set_user_agree; analytics runs only once it is true. */
        const val KEY_PRIVATE_AGREED = "key_private_agreed_5"

        private var context: Context? = null

        /**
         * Throws if it is called before onCreate has stored the context.
         */
        @JvmStatic
        fun getAppContext(): Context = context!!

        /** Starts analytics once, and only after the user has agreed to the privacy terms. */
        @JvmStatic
        @Synchronized
        fun initUmeng(context: Context) {
            // The method is synchronized, so two callers cannot both pass the isStarted check and
            // start analytics twice.
            if (Analytics.isStarted() || !SharedPrefs.getPrefs(context).getBoolean(KEY_PRIVATE_AGREED, false))
                return
            Analytics.start(context)
        }
    }
}
