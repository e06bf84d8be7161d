/*
 * Checks DTPayModule's init and pay for platform codes 1 (WeChat), 2 (Alipay) and unknown codes,
 * reading each resolved map through a JsHost Answer. A WeChat payment stays pending until
 * host.wechatAnswersPay delivers WeChat's answer. An Alipay payment resolves from PayTask.payV2,
 * which answers unpaid unless setNextAnswer queued an answer. WXPay's initialised state is static,
 * so destroy clears it after each test.
 */
package xin.dayukeji.rn.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import xin.dayukeji.rn.JsHost;
import xin.dayukeji.rn.JsHost.Answer;

@RunWith(RobolectricTestRunner.class)
public class DTPayModuleTest {

    private static final int WX = 1;
    private static final int ALI = 2;

    private final JsHost host = new JsHost();
    private final DTPayModule pay = host.module(new DTPayPackage());

    @After
    public void destroy() {
        pay.onCatalystInstanceDestroy();
    }

    /**
     * Pairs keys with values, e.g. map("appId", "wx123") gives {appId=wx123}; an odd count throws
     * at i + 1.
     */
    private static WritableNativeMap map(String... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < keysAndValues.length; i += 2) map.putString(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * The fields of a WeChat pay order. more adds pairs, and a repeated key replaces the default
     * because putAll overwrites.
     */
    private static WritableNativeMap wxOrder(String... more) {
        WritableNativeMap order = map("partnerid", "p1", "prepayid", "wx201", "package", "Sign=WXPay",
                "noncestr", "n1", "timestamp", "1700000000", "sign", "s1");
        order.putAll(map(more));
        return order;
    }

    private WritableNativeMap call(int platform, WritableNativeMap params, boolean init) throws Exception {
        Answer answer = new Answer();
        if (init) pay.init(platform, params, answer); else pay.pay(platform, params, answer);
        return answer.get();
    }

    @Test
    public void initByPlatform() throws Exception {
        // Without appId, WeChat init resolves -1000 and leaves WXPay uninitialised. Alipay init
        // needs no params, and code 9 resolves -1.
        assertEquals(-1000, call(WX, map(), true).getInt("status"));
        assertEquals("Missing WXAppId", call(WX, map(), true).getString("message"));
        assertFalse(WXPay.isInitialized());
        assertEquals(0, call(WX, map("appId", "wx123"), true).getInt("status"));
        assertTrue(WXPay.isInitialized());
        assertEquals(0, call(ALI, map(), true).getInt("status"));
        assertEquals(-1, call(9, map(), true).getInt("status"));
    }

    @Test
    public void payOnAnotherPlatformResolvesNoClient() throws Exception {
        WritableNativeMap iap = call(3, map(), false);
        assertEquals(-1, iap.getInt("status"));
        assertEquals("Unrecognized platform: 3", iap.getString("message"));
    }

    @Test
    public void wechatPayResolvesWithTheAnswerOfWechat() throws Exception {
        call(WX, map("appId", "wx123"), true);
        Answer cancelled = new Answer();
        pay.pay(WX, wxOrder(), cancelled);
        // Nothing resolves until WeChat answers; its code and message pass through as status and
        // message.
        assertFalse(cancelled.isDone());
        host.wechatAnswersPay(-2, "cancelled");
        assertEquals(-2, cancelled.get().getInt("status"));
        assertEquals("cancelled", cancelled.get().getString("message"));
    }

    @Test
    public void wechatPayBeforeInitNeedsAppid() throws Exception {
        WritableNativeMap missing = call(WX, wxOrder(), false);
        assertEquals(-1000, missing.getInt("status"));
        assertEquals("WX sdk not initialized", missing.getString("message"));

        Answer paid = new Answer();
        // The order's appid initialises WXPay by itself, so this payment can go through without
        // init.
        pay.pay(WX, wxOrder("appid", "wx123"), paid);
        assertTrue(WXPay.isInitialized());
        host.wechatAnswersPay(0, null);
        assertEquals(0, paid.get().getInt("status"));
    }

    @Test
    public void destroyUnregistersWechatAnswers() throws Exception {
        call(WX, map("appId", "wx123"), true);
        Answer paid = new Answer();
        pay.pay(WX, wxOrder(), paid);
        // Destroy comes before WeChat answers, so the answer never reaches the promise and it
        // stays pending.
        pay.onCatalystInstanceDestroy();
        assertFalse(WXPay.isInitialized());
        host.wechatAnswersPay(0, null);
        assertFalse(paid.isDone());
    }

    @Test
    public void alipayAnswers() throws Exception {
        // Gives the context a current activity, which getCurrentActivity returns to the module for
        // Alipay.
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        WritableNativeMap order = map("body", "app_id=2021&biz_content=x");

        // With no queued answer, payV2 gives 6001, which resolves -2 with "cancel" rather than the
        // memo.
        WritableNativeMap unpaid = call(ALI, order, false);
        assertEquals(-2, unpaid.getInt("status"));
        assertEquals("cancel", unpaid.getString("message"));

        // Queues one answer; payV2 hands it out once and then clears it.
        PayTask.setNextAnswer("9000", "{\"sign\":\"S\",\"sign_type\":\"RSA2\",\"alipay_trade_app_pay_response\":"
                + "{\"out_trade_no\":\"T1\",\"total_amount\":\"9.00\",\"code\":\"10000\"}}", "");
        WritableNativeMap paid = call(ALI, order, false);
        assertEquals(0, paid.getInt("status"));
        WritableNativeMap data = (WritableNativeMap) paid.get("data");
        assertEquals("S", data.getString("sign"));
        // sign_type comes back as signType, and the nested response keys also become camel case,
        // e.g. out_trade_no becomes outTradeNo.
        assertEquals("RSA2", data.getString("signType"));
        assertEquals(Map.of("outTradeNo", "T1", "totalAmount", "9.00", "code", "10000"), data.get("response"));

        PayTask.setNextAnswer("4000", "", "system busy");
        WritableNativeMap failed = call(ALI, order, false);
        // Code 4000 resolves -9999999 with the memo as the message.
        assertEquals(-9999999, failed.getInt("status"));
        assertEquals("system busy", failed.getString("message"));
    }
}
