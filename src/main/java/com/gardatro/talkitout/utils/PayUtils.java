/*
 * Runs a payment through Billing and logs the order with its outcome. The boolean outcome goes to
 * Dart as a separate pay_result message, not as the reply to a call.
 */
package com.gardatro.talkitout.utils;

import com.gardatro.talkitout.FlutterNativeBridge;

import org.json.JSONObject;

import standin.Billing;

public class PayUtils {
    /** Hands the order to billing and passes its answer on to Dart as pay_result. */
    public static void startPay(JSONObject order) {
        boolean paid = Billing.pay(order);
        AppLog.logDebug("PayUtils", "pay " + order + " -> " + paid);
        FlutterNativeBridge.Companion.getInstance().sendPayResult(paid);
    }
}
