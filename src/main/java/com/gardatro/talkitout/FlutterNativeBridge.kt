/*
 * Connects a Flutter UI to native Android features in both directions over one MethodChannel named
 * flutter_native_channel. attach stores the Activity and registers a handler. The handler matches
 * each incoming method name against the string constants and forwards the call to login, payment,
 * sharing, text-to-speech, settings and permission code, answering through MethodChannel.Result.
 * The send methods and notifyOnActionView push native events back to Flutter on the same channel
 * through ThreadUtils.post. One shared instance lives in the companion object, and attach must run
 * before any outgoing call because until then the channel and activity are null.
 */
package com.gardatro.talkitout

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import com.gardatro.talkitout.utils.AppLog
import com.gardatro.talkitout.utils.EventReporter
import com.gardatro.talkitout.utils.LoginHelper
import com.gardatro.talkitout.utils.PayUtils
import com.gardatro.talkitout.utils.ShareHelper
import com.gardatro.talkitout.utils.ThreadUtils
import com.gardatro.talkitout.utils.TtsEngine
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * The private constructor means instances come only from the companion's getOrCreateInstance.
 */
class FlutterNativeBridge private constructor(){

    val tag = "NativeWrapper"

    /**
     * Method names shared with Dart, each of which must match the string used on the Flutter side.
     * pay_result, inference_result, tts_play_result and on_action_view are only sent to Flutter,
     * while the rest are matched in the attach handler.
     */
    val methodEvent = "report_event"
    val methodLogin = "login"
    val methodLogout = "logout"
    val methodCheckLogin = "check_login"
    val methodCheckUserAgree = "check_user_agree"
    val methodSetUserAgree = "set_user_agree"
    val methodBackToDesk = "back_to_desk"
    val methodPay = "pay"
    val methodPayResult = "pay_result"
    val methodFeedback = "feedback"
    val methodShareApp = "share_app"
    val methodShareInviteCode = "share_invite_code"
    val methodShareFile = "share_file"
    val methodRateUs = "rate_us"
    val methodSendMail = "send_mail"
    val methodPreloadModel = "preload_model"
    val methodInferenceResult = "inference_result"
    val methodTtsPlayResult = "tts_play_result"
    /**
     * This is the same string as methodSaveAudioFileData. When Flutter calls save_audio_file it
     * reaches TtsEngine.awaitFile, and sendSaveAudioFile uses the same name in the other
     * direction.
     */
    val methodSaveAudioFile = "save_audio_file"
    val methodPlayAudioTrack = "play_audio_track"
    val methodPauseAudioTrack = "pause_audio_track"
    val methodResumeAudioTrack = "resume_audio_track"
    val methodStopAudioTrack = "stop_audio_track"
    val methodResetAudioTrack = "reset_audio_track"
    val methodSaveAudioFileData = "save_audio_file"
    val methodResetSpkId = "reset_spkid"
    val methodResetSpeed = "reset_speed"
    val methodFinishActivity = "finish_activity"
    val methodReqOverlayer = "req_overlayer"
    val methodHasOverlayer = "has_overlayer"
    val methodReqIgnoreBattery = "req_ignore_battery"
    val methodHasIgnoreBattery = "has_ignore_battery"
    val methodOnActionView = "on_action_view"
    val methodLoginPlatInstalled = "login_plat_installed"
    var methodGetAppChannel = "get_app_channel"
    /**
     * Null until attach runs. notifyFlutter and invokeFlutterWithResult use ?. on it, so anything
     * sent before attach is dropped without an error.
     */
    var methodChannel: MethodChannel? = null
    /**
     * The Activity given to attach. The share, feedback, rate and mail helpers receive it, and
     * they get null if attach has not run.
     */
    var activity: Activity ?= null

    companion object {
        private var instance : FlutterNativeBridge ?= null

        /**
         * Builds the instance on the first call and returns the stored one on every later call.
         */
        fun getOrCreateInstance(): FlutterNativeBridge ? {
            if (instance == null)
                instance = FlutterNativeBridge()

            return instance
        }

        @Synchronized
        fun getInstance(): FlutterNativeBridge {
            // The !! holds because getOrCreateInstance assigns instance just before returning it.
            return getOrCreateInstance()!!
        }

        /**
         * Replaces the shared instance. Passing null makes the next getInstance build a fresh
         * bridge with no channel or activity.
         */
        fun setInstance(instance: FlutterNativeBridge? ) {
            this.instance = instance
        }
    }

    /**
     * Tells Flutter about a file opened through a view intent. The three flags only feed the debug
     * log: for type application/epub+zip, isEpub is true and isTxt and isPdf are false. The
     * message is a JSON object with name, path and type, and any exception while building or
     * sending it is swallowed.
     */
    fun notifyOnActionView(name: String, path: String, type: String) {
        val isTxt = type.contains("text/plain")
        val isPdf = type.contains("pdf")
        val isEpub = type.contains("epub")
        AppLog.logDebug(tag, "notifyOnActionViewIntent -> isTxt:${isTxt}, isPdf:${isPdf}, isEpub:${isEpub}")
        ThreadUtils.post {
            try {
                val msg = JSONObject()
                msg.put("name", name)
                msg.put("path", path)
                msg.put("type", type)
                notifyFlutter(methodOnActionView, msg.toString())
            }catch (e: java.lang.Exception) { }
        }
    }

    /**
     * Run this once the FlutterEngine exists. Each call builds a new channel on the engine's
     * messenger and stores the new Activity.
     */
    fun attach(context: Activity, flutterEngine: FlutterEngine, contentResolver: ContentResolver) {
        activity = context
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        methodChannel = MethodChannel(messenger, "flutter_native_channel")
        // Each call is matched by exact method name down this else-if chain, and an unmatched name
        // is answered with error_code. Branches either answer res directly or hand res to a helper
        // such as LoginHelper or TtsEngine, which answers it.
        methodChannel?.setMethodCallHandler { call, res ->
            AppLog.logDebug(tag,"recv ${call.method}")
            if (call.method == methodEvent) {
                // msg must be a JSON string whose event and value keys are both read as strings.
                val eventMsg = call.argument("msg") as String
                val msg = JSONObject(eventMsg)
                EventReporter.report(msg.getString("event"), msg.getString("value"))
                res.success("running")
            }else if (call.method == methodLogin) {
                val eventMsg = call.argument("msg") as String
                val msg = JSONObject(eventMsg)
                // platform is read as an int and passed with res to LoginHelper, which sends the
                // reply itself.
                LoginHelper.ensureLogin(msg.getInt("platform"), context, res)
            }else if (call.method == methodCheckLogin) {
                LoginHelper.getLoginInfo(context, res)
            }else if (call.method == methodLogout) {
                LoginHelper.logout(context, res)
            }else if (call.method == methodCheckUserAgree) {
                val shared = SharedPrefs.getPrefs(context.applicationContext)
                // A missing key reads as false, so the user counts as not agreed until
                // set_user_agree has run.
                val agreed = shared.getBoolean(MyApplication.KEY_PRIVATE_AGREED, false)
                AppLog.logDebug(tag, "recv Method_CheckUserAgree:${agreed}")
                res.success(agreed)
            }else if (call.method == methodSetUserAgree) {
                val shared = SharedPrefs.getPrefs(context.applicationContext)
                val editor = shared.edit()
                editor.putBoolean(MyApplication.KEY_PRIVATE_AGREED, true)
                // commit writes synchronously, so the flag is stored before initUmeng runs and
                // before Flutter receives true.
                editor.commit()
                MyApplication.initUmeng(context.applicationContext)
                res.success(true)
            }else if (call.method == methodBackToDesk) {
                // Brings up the home screen and leaves this Activity in the background rather than
                // finishing it.
                val intent = Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME)
                context.startActivity(intent)
                res.success(true)
            }else if (call.method == methodPay) {
                val eventMsg = call.argument("msg") as String
                val msg = JSONObject(eventMsg)
                PayUtils.startPay(msg)
                // ok only confirms that startPay returned, not that payment succeeded.
                // sendPayResult is the method that pushes pay_result to Flutter.
                res.success("ok")
            }else if (call.method == methodFeedback) {
                val message = call.argument("msg") as String?
                feedback(message)
                res.success(true)
            }else if (call.method == methodShareApp) {
                val message = call.argument("msg") as String?
                shareApp(message)
                res.success("ok")
            }else if (call.method == methodShareInviteCode) {
                val message = call.argument("msg") as String?
                shareInviteCode(message)
                res.success("ok")
            }else if (call.method == methodShareFile) {
                val filePath = call.argument("msg") as String?
                ShareHelper.shareFile(context, "音频", filePath)
                res.success("ok")
            }else if (call.method == methodRateUs) {
                rateUs()
                res.success("ok")
            }else if (call.method == methodSendMail) {
                sendFeedbackMail()
                res.success("ok")
            }else if (call.method == methodPreloadModel) {
                // The TTS branches pass both call and res to TtsEngine, which reads its own
                // arguments and answers.
                TtsEngine.preloadModel(call, res)
            }else if (call.method == methodPlayAudioTrack) {
                TtsEngine.playSentence(call, res)
            }else if (call.method == methodPauseAudioTrack) {
                TtsEngine.pausePlay()
                res.success("ok")
            }else if (call.method == methodResumeAudioTrack) {
                TtsEngine.resumePlay()
                res.success("ok")
            }else if (call.method == methodResetAudioTrack) {
                TtsEngine.resetContent()
                res.success(true)
            }else if (call.method == methodStopAudioTrack) {
                TtsEngine.stop()
                res.success(true)
            }else if (call.method == methodSaveAudioFileData) {
                TtsEngine.awaitFile(call, res)
            }else if (call.method == methodResetSpkId) {
                TtsEngine.resetSpkId(call, res)
            }else if (call.method == methodResetSpeed) {
                TtsEngine.resetSpeed(call, res)
            }else if (call.method == methodFinishActivity) {
                context.finish()
                res.success(true)
            }else if (call.method == methodReqOverlayer) {
                // Settings opens only when the permission is missing. true comes back at once and
                // does not mean the user granted it, so Flutter has to query has_overlayer
                // afterwards.
                if (!android.provider.Settings.canDrawOverlays(context)) {
                    val toAppSetting = Intent()
                    toAppSetting.action = android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    toAppSetting.data = Uri.fromParts("package", context.packageName, null)
                    context.startActivity(toAppSetting)
                }
                res.success(true)
            }else if (call.method == methodHasOverlayer) {
                res.success(android.provider.Settings.canDrawOverlays(context))
            }else if (call.method == methodReqIgnoreBattery) {
                // The exemption request is started every time, even if the app is already exempt.
                // The true reply only means the intent was launched.
                val intent = Intent()
                intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = android.net.Uri.parse("package:" + context.packageName)
                context.startActivity(intent)
                res.success(true)
            }else if (call.method == methodHasIgnoreBattery) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val canIgnore = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                res.success(canIgnore)
            }else if (call.method == methodLoginPlatInstalled) {
                val eventMsg = call.argument("msg") as String
                val msg = JSONObject(eventMsg)
                LoginHelper.isAppInstalled(msg.getInt("plat"), context, res)
            }else if (call.method == methodGetAppChannel) {
                // Always answers the same fixed channel string, whatever the call arguments.
                res.success("xiaomi")
            }else {
                // Reached by any name not listed above, including the names that are only sent to
                // Flutter.
                res.error("error_code", "error_message", null)
            }
        }
        // 延迟初始化
        ThreadUtils.postDelayed({ MyApplication.initUmeng(context.applicationContext) }, 1000L)
    }

    /**
     * Sends without waiting for any reply from Dart.
     */
    private fun notifyFlutter(method: String, msg: Any ?) {
        methodChannel?.invokeMethod(method, msg)
    }

    /**
     * Works like notifyFlutter, but Dart's reply or error is delivered to onResult.
     */
    private fun invokeFlutterWithResult(
        method: String, msg: Any ?, onResult: MethodChannel.Result ?) {
        methodChannel?.invokeMethod(method, msg, onResult)
    }

    fun sendInferenceResult(lineInfo: String) {
        // Each send method defers the channel call through ThreadUtils.post instead of invoking it
        // on the caller's thread.
        ThreadUtils.post { notifyFlutter(methodInferenceResult, lineInfo) }
    }

    fun sendPayResult(success: Boolean) {
        ThreadUtils.post { notifyFlutter(methodPayResult, success) }
    }

    fun sendTtsPlayResult(lineInfo: String) {
        ThreadUtils.post { notifyFlutter(methodTtsPlayResult, lineInfo) }
    }

    fun sendSaveAudioFile(filePath: String) {
        ThreadUtils.post { notifyFlutter(methodSaveAudioFile, filePath) }
    }

    fun shareApp(content : String ?) {
        val title =  MyApplication.getAppContext().getString(R.string.app_name)
        val recommend = "推荐使用" + MyApplication.getAppContext().getString(R.string.app_name) + "，一款专注英语口语对讲陪练应用。"
        // The share text puts content ahead of the fixed recommendation. For example, content "Hi
        // " gives "Hi " followed by the recommendation, and null gives the recommendation alone.
        val text = if (content != null) content + recommend else recommend;
        ShareHelper.shareLink(activity, "https://www.app-vendor.example/h5/theme1/talkitout.html", title, text)
    }

    fun shareInviteCode(content: String ?) {
        // A null content shares nothing. Otherwise it must be JSON with msgtitle and msgtext, and
        // getString throws JSONException if either key is missing.
        if (content == null)
            return
        val msg = JSONObject(content)
        val title = msg.getString("msgtitle")
        val contentText = msg.getString("msgtext")
        ShareHelper.shareLink(activity, "https://sj.qq.com/myapp/detail.htm?apkName=com.gardatro.talkitout", title, contentText)
    }

    fun feedback(key: String ?) {
        // A null key returns without opening any feedback screen.
        if (key == null)
            return
        ShareHelper.shareFeedback(activity, key)
    }

    fun rateUs() {
        ShareHelper.rateApp(activity)
    }

    fun sendFeedbackMail() {
        ShareHelper.sendMail(activity, "support@app-vendor.example")
    }
}
