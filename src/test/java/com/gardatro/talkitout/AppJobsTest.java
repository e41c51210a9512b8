/*
 * Each test starts a fresh MainActivity through DartSide, sends channel calls and checks the lines
 * DartSide records. Those lines read "reply M: value", "error M: code message", "to dart: method
 * args" for calls into Dart, and "opened: ..." for started activities. The package manager,
 * settings and power shadows are set in the middle of a test, so answers before and after can be
 * compared.
 */
package com.gardatro.talkitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import standin.Analytics;
import standin.Billing;

/** The consent, account, pay, sharing, system-screen and file jobs, through MainActivity's channel. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The msg value is itself a JSON string, so it is escaped twice, once for JSON and once for
     * Java. It decodes to msg = {"event":"open","value":"home"}, which Analytics records as
     * open=home.
     */
    static final String EVENT = "{\"msg\":\"{\\\"event\\\":\\\"open\\\",\\\"value\\\":\\\"home\\\"}\"}";

    @Test
    public void noAnalyticsUntilTheUserAgrees() throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("check_user_agree", null);
        dart.call("report_event", EVENT);
        // Time passes on both the looper clock and the real clock, so even delayed work has run
        // before the checks that nothing started and the event was dropped.
        dart.idle(1500);
        assertTrue(dart.saw("reply check_user_agree: false"));
        assertFalse(Analytics.isStarted());
        assertFalse(Analytics.events().contains("open=home"));

        // After set_user_agree the same event goes through, and analytics is already started once
        // the calls have settled, with no idling.
        dart.call("set_user_agree", null);
        dart.call("check_user_agree", null);
        dart.call("report_event", EVENT);
        assertTrue(dart.saw("reply check_user_agree: true"));
        assertTrue(Analytics.isStarted());
        assertTrue(Analytics.events().contains("open=home"));
    }

    @Test
    public void loginKeepsTheAccountUntilLogout() throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("login", "{\"msg\":\"{\\\"platform\\\":2}\"}");
        dart.call("check_login", null);
        // The reply is the account JSON string, so only its start is matched.
        assertTrue(dart.saw("reply login: {\"platform\":2"));
        assertTrue(dart.saw("reply check_login: {\"platform\":2"));
        dart.call("logout", null);
        // Clearing makes index 0 the reply to the check after logout, which must be the empty
        // string.
        dart.out.clear();
        dart.call("check_login", null);
        assertEquals("reply check_login: ", dart.out.get(0));
    }

    @Test
    public void signInAppInstalledIsAskedOfThePackageManager() throws Exception {
        DartSide dart = new DartSide().start(null);
        // This first lookup runs before the package is installed in the shadow package manager;
        // the three replies must come in this order.
        dart.call("login_plat_installed", "{\"msg\":\"{\\\"plat\\\":1}\"}");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        dart.call("login_plat_installed", "{\"msg\":\"{\\\"plat\\\":1}\"}");
        dart.call("login_plat_installed", "{\"msg\":\"{\\\"plat\\\":9}\"}");
        assertEquals("[reply login_plat_installed: false, reply login_plat_installed: true, "
                + "reply login_plat_installed: false]", dart.out.toString());
    }

    @Test
    public void payIsUnpaidUnlessATestSetsIt() throws Exception {
        DartSide dart = new DartSide().start(null);
        dart.call("pay", "{\"msg\":\"{\\\"orderid\\\":\\\"A1\\\"}\"}");
        // The outcome arrives as a call into Dart, not as the reply to pay; Billing answers unpaid
        // by default.
        assertTrue(dart.saw("to dart: pay_result false"));
        Billing.setPaidForTest(true);
        try {
            dart.call("pay", "{\"msg\":\"{\\\"orderid\\\":\\\"A2\\\"}\"}");
        } finally {
            // The flag is static, so resetting it in finally keeps later tests unpaid even if the
            // call throws.
            Billing.setPaidForTest(false);
        }
        assertTrue(dart.saw("to dart: pay_result true"));
    }

    @Test
    public void sharingAndSystemScreensOpen() throws Exception {
        DartSide dart = new DartSide().start(null);
        // a.wav is never written; only the content Uri built from its path is checked.
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav");
        dart.call("share_app", "{\"msg\":\"Hi! \"}");
        dart.call("share_invite_code", "{\"msg\":\"{\\\"msgtitle\\\":\\\"Join\\\",\\\"msgtext\\\":\\\"code 42\\\"}\"}");
        dart.call("share_file", "{\"msg\":\"" + audio + "\"}");
        dart.call("feedback", "{\"msg\":\"k123\"}");
        dart.call("rate_us", null);
        dart.call("send_mail", null);
        dart.call("back_to_desk", null);
        dart.call("req_overlayer", null);
        dart.call("req_ignore_battery", null);
        // Joining the lines makes each check independent of order, and the first assert prints
        // every line when it fails.
        String all = String.join("\n", dart.out);
        // Shared content goes through a chooser, so describe() shows the SEND intent nested in
        // brackets as action, data (null here), type and then extras.
        assertTrue(all, all.contains("SEND null text/plain android.intent.extra.SUBJECT=TalkItOut "
                + "android.intent.extra.TEXT=Hi! 推荐使用TalkItOut"));
        assertTrue(all.contains("SUBJECT=Join android.intent.extra.TEXT=code 42 https://sj.qq.com/"));
        assertTrue(all.contains("SEND null audio/* android.intent.extra.STREAM=content://"
                + "com.gardatro.talkitout.fileprovider/root" + audio.getAbsolutePath()));
        assertTrue(all.contains("VIEW mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(all.contains("k123"));
        assertTrue(all.contains("VIEW market://details?id=com.gardatro.talkitout"));
        assertTrue(all.contains("SENDTO mailto:support@app-vendor.example"));
        // back_to_desk must open a MAIN intent. The overlay and battery requests must open
        // settings screens with a package: Uri for the app.
        assertTrue(all.contains("opened: android.intent.action.MAIN"));
        assertTrue(all.contains("MANAGE_OVERLAY_PERMISSION package:com.gardatro.talkitout"));
        assertTrue(all.contains("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.gardatro.talkitout"));
    }

    @Test
    public void statesChannelAndErrorsAreAnswered() throws Exception {
        DartSide dart = new DartSide().start(null);
        Context app = RuntimeEnvironment.getApplication();
        dart.call("has_overlayer", null);
        dart.call("has_ignore_battery", null);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        dart.call("has_overlayer", null);
        dart.call("has_ignore_battery", null);
        dart.call("get_app_channel", null);
        dart.call("no_such_method", null);
        dart.call("report_event", "{\"msg\":\"not json\"}");
        dart.call("finish_activity", null);
        // Only the first six lines are compared whole. An unknown method answers error_code
        // error_message, and the report_event error for a msg that is not JSON is matched by its
        // code prefix alone.
        assertEquals("[reply has_overlayer: false, reply has_ignore_battery: false, "
                + "reply has_overlayer: true, reply has_ignore_battery: true, reply get_app_channel: xiaomi, "
                + "error no_such_method: error_code error_message]", dart.out.subList(0, 6).toString());
        assertTrue(dart.out.get(6).startsWith("error report_event: error"));
        // finish_activity is checked through the activity's finishing state.
        assertTrue(dart.controller.get().isFinishing());
    }

    @Test
    public void openedFilesAreCopiedAndHandedToDart() throws Exception {
        File book = File.createTempFile("book", ".txt");
        Files.writeString(book.toPath(), "hello book");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain");
        // The view intent is given at launch, so onCreate handles it and the call into Dart is
        // recorded during start.
        DartSide dart = new DartSide().start(view);
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "opened/" + book.getName());
        // The JSON escapes each slash as \/, so the expected path is escaped the same way. The
        // copy must be in filesDir/opened under the temp file's name.
        assertTrue(dart.saw("to dart: on_action_view {\"name\":\"" + book.getName() + "\",\"path\":\""
                + copy.getAbsolutePath().replace("/", "\\/") + "\",\"type\":\"text\\/plain\"}"));
        assertEquals("hello book", Files.readString(copy.toPath()));

        File pdf = File.createTempFile("doc", ".pdf");
        // A second open arrives through onNewIntent. The temp PDF is empty, and copying zero bytes
        // still reaches Dart.
        dart.line("view " + pdf + " application/pdf");
        assertTrue(dart.saw("to dart: on_action_view {\"name\":\"" + pdf.getName()));
    }
}
