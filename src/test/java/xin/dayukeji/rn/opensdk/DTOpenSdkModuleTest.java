/*
 * Checks the maps that DTOpenSdkModule's share and login resolve; a JsHost Answer collects each
 * map, which get() reads. ShareSDK holds one static Platform per name and MobSDK holds a static
 * context, so state from one test can reach later ones. The name order runs the before-init test
 * first, and the cancelled login uses a name that no test signs in on.
 */
package xin.dayukeji.rn.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.sharesdk.framework.ShareSDK;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import xin.dayukeji.rn.JsHost;
import xin.dayukeji.rn.JsHost.Answer;

// Named in order: the first test runs before the host has called DTOpenSdkPackage.init.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DTOpenSdkModuleTest {

    /**
     * JUnit makes a new instance per test, so host and module are fresh each time; only the static
     * SDK state carries over.
     */
    private final JsHost host = new JsHost();
    private final DTOpenSdkModule sdk = host.module(new DTOpenSdkPackage());

    private WritableNativeMap textShare(boolean withType) {
        WritableNativeMap options = new WritableNativeMap();
        // Without shareType the module resolves -1 with "missing param: shareType".
        if (withType) options.putInt("shareType", 1);
        options.putString("text", "hello");
        return options;
    }

    private WritableNativeMap login(String platform) throws Exception {
        DTOpenSdkPackage.init(host.context);
        Answer answer = new Answer();
        sdk.login(platform, answer);
        return answer.get();
    }

    /**
     * db values reach data through the PlatformDb getters under new names: userID becomes uid, and
     * gender m becomes sex man. The fields come back raw from showUser.
     */
    private static void signIn(String platform, String gender, Map<String, Object> fields) {
        // Copied because Map.of is immutable and gender is added next.
        HashMap<String, String> db = new HashMap<>(Map.of("userID", "u1", "icon", "http://icon", "token", "t1", "nickname", "Ann"));
        db.put("gender", gender);
        ShareSDK.getPlatform(platform).signIn(db, new HashMap<>(fields));
    }

    @Test
    public void a_actionsBeforeInitEndInError() throws Exception {
        Answer shared = new Answer();
        Answer login = new Answer();
        sdk.share("Wechat", textShare(true), shared);
        sdk.login("Wechat", login);
        assertEquals(-1, shared.get().getInt("status"));
        assertTrue(shared.get().getString("message").startsWith("Error: MobSDK"));
        assertEquals(-1, login.get().getInt("status"));
    }

    @Test
    public void sharesAfterInit() throws Exception {
        DTOpenSdkPackage.init(host.context);
        Answer shared = new Answer();
        Answer missing = new Answer();
        sdk.share("Wechat", textShare(true), shared);
        sdk.share("Wechat", textShare(false), missing);
        assertEquals(0, shared.get().getInt("status"));
        assertEquals(-1, missing.get().getInt("status"));
        assertEquals("missing param: shareType", missing.get().getString("message"));
    }

    @Test
    public void loginGivesWechatUser() throws Exception {
        signIn("Wechat", "m", Map.of("openid", "o1", "unionid", "n1"));
        WritableNativeMap result = login("Wechat");
        assertEquals(0, result.getInt("status"));
        // WritableNativeMap is a HashMap, so equality with Map.of compares entries.
        assertEquals(Map.of("uid", "u1", "icon", "http://icon", "token", "t1", "nickname", "Ann", "sex", "man",
                "openid", "o1", "unionid", "n1"), result.get("data"));
    }

    @Test
    public void loginGivesQQUser() throws Exception {
        // QQ's raw gender field stays in data beside sex, which comes from the db gender f as
        // woman.
        signIn("QQ", "f", Map.of("gender", "女", "figureurl_qq_1", "http://q1", "figureurl_qq_2", "http://q2"));
        WritableNativeMap user = (WritableNativeMap) login("QQ").get("data");
        assertEquals("woman", user.getString("sex"));
        assertEquals("女", user.getString("gender"));
        assertEquals("http://q1", user.getString("figureurl_qq_1"));
        assertEquals("http://q2", user.getString("figureurl_qq_2"));
    }

    @Test
    public void loginWithNobodySignedInIsCancelled() throws Exception {
        // No test signs in on WechatMoments, so showUser finds no fields and cancels.
        WritableNativeMap result = login("WechatMoments");
        assertEquals(-2, result.getInt("status"));
        assertEquals("Cancelled", result.getString("message"));
    }
}
