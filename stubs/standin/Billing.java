// Stand-in for the billing service: every order is answered unpaid. Only a test's own call to
// setPaidForTest may change that.
package standin;

import org.json.JSONObject;

public class Billing {
    private static boolean paid = false;

    public static boolean pay(JSONObject order) {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
