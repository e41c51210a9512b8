// Stand-in for the sign-in services (WeChat, QQ, ...): it signs in at once and answers an account
// made from the platform number; no server is asked.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn {
    public static JSONObject signIn(int platform) throws JSONException {
        JSONObject account = new JSONObject();
        account.put("platform", platform);
        account.put("uid", "user-" + platform);
        account.put("nickname", "User " + platform);
        return account;
    }
}
