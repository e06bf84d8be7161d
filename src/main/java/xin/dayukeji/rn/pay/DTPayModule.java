/*
 * Exposes payment to React Native under the name "DTPayModule". init and pay take a platform code
 * and report results by resolving, never rejecting, the JS promise with a map of status, message
 * and optional data. WeChat payments go through the WXPay singleton and settle later, through its
 * callback. Alipay payments call the SDK's payV2, which returns its result map directly, and that
 * map is converted on the spot. getConstants shares the platform and status codes with JS, so
 * numeric results can be compared by name.
 */
package xin.dayukeji.rn.pay;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DTPayModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "DTPayModule";

    /**
     * Platform codes arrive from JS as the first argument of init and pay; a code with no case
     * there resolves PAY_ERR_NO_CLIENT with an "Unrecognized platform" message.
     */
    private static final int PLATFORM_UNKNOWN = 0;
    private static final int PLATFORM_WX = 1;
    private static final int PLATFORM_ALI = 2;
    private static final int PLATFORM_IAP = 3;

    /**
     * These values go into the "status" field; WeChat results pass the SDK's errCode through
     * unchanged, so JS may also see codes not listed here.
     */
    private static final int PAY_SUCCESS = 0;
    private static final int PAY_ERR_NO_CLIENT = -1;
    private static final int PAY_ERR_CANCEL = -2;
    private static final int PAY_ERR_PARAM_INVALID = -1000;
    private static final int PAY_ERR_UNKNOWN = -9999999;


    public DTPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("PLATFORM_UNKNOWN", PLATFORM_UNKNOWN);
        constants.put("PLATFORM_WX", PLATFORM_WX);
        constants.put("PLATFORM_ALI", PLATFORM_ALI);
        constants.put("PLATFORM_IAP", PLATFORM_IAP);

        constants.put("PAY_SUCCESS", PAY_SUCCESS);
        constants.put("PAY_ERR_NO_CLIENT", PAY_ERR_NO_CLIENT);
        constants.put("PAY_ERR_CANCEL", PAY_ERR_CANCEL);
        constants.put("PAY_ERR_PARAM_INVALID", PAY_ERR_PARAM_INVALID);
        constants.put("PAY_ERR_UNKNOWN", PAY_ERR_UNKNOWN);

        return constants;
    }

    /**
     * Unregisters and drops the WXPay singleton when the React instance goes away; a later WeChat
     * init or pay creates a fresh one.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        WXPay.onDestroy();
    }

    @ReactMethod
    public void init(int platform, ReadableMap params, final Promise promise) {
        switch (platform) {
            case PLATFORM_WX:
                // WXPay.init returns early if an instance already exists, so a different appId
                // passed later has no effect until onCatalystInstanceDestroy.
                if (params.hasKey("appId")) {
                    WXPay.init(getReactApplicationContext(), params.getString("appId"));
                    resolvePromise(promise, PAY_SUCCESS, "success", null);
                } else {
                    resolvePromise(promise, PAY_ERR_PARAM_INVALID, "Missing WXAppId", null);
                }
                break;
            // ALI init does no setup and resolves success unconditionally.
            case PLATFORM_ALI:
                resolvePromise(promise, PAY_SUCCESS, "success", null);
                break;
            default:
                resolvePromise(promise, PAY_ERR_NO_CLIENT, "Unrecognized platform: " + platform, null);
                break;
        }
    }

    @ReactMethod
    public void pay(int platform, ReadableMap payInfo, final Promise promise) {
        switch (platform) {
            case PLATFORM_WX:
                // Falls back to lazy init from the order's lower-case "appid" key, unlike init's
                // "appId"; without it, resolves PAY_ERR_PARAM_INVALID and never sends the request.
                if (!WXPay.isInitialized()) {
                    if (payInfo.hasKey("appid")) {
                        WXPay.init(getReactApplicationContext(), payInfo.getString("appid"));
                    } else {
                        resolvePromise(promise, PAY_ERR_PARAM_INVALID, "WX sdk not initialized", null);
                        break;
                    }
                }

                // Any exception while building or sending the request is reported as
                // PAY_ERR_NO_CLIENT with the exception text.
                try {
                    PayReq request = new PayReq();
                    request.partnerId = payInfo.getString("partnerid");
                    request.prepayId = payInfo.getString("prepayid");
                    request.packageValue = payInfo.getString("package");
                    request.nonceStr = payInfo.getString("noncestr");
                    request.timeStamp = payInfo.getString("timestamp");
                    request.sign = payInfo.getString("sign");

                    // WXPay.onResp invokes this callback once the reply comes back through the
                    // receiver, so the promise resolves later with the SDK's errCode and errStr.
                    WXPay.requestPay(request, new WXPay.Callback() {
                        @Override
                        public void onResult(int code, String message) {
                            resolvePromise(promise, code, message, null);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    resolvePromise(promise, PAY_ERR_NO_CLIENT, "Pay failed: " + e.getMessage(), null);
                }
                break;
            case PLATFORM_ALI:
                PayTask pt = new PayTask(getCurrentActivity());
                final String orderStr = payInfo.getString("body");
                // showLoading defaults to true when the key is absent; payV2 returns only once the
                // payment flow has finished, with its result map.
                final boolean showLoading = !payInfo.hasKey("showLoading") || payInfo.getBoolean("showLoading");
                final Map<String, String> payResult = pt.payV2(orderStr, showLoading);
                final String resStatus = payResult.get("resultStatus");
                // resultStatus "9000" maps to PAY_SUCCESS and "6001" to PAY_ERR_CANCEL; any other
                // value becomes PAY_ERR_UNKNOWN carrying the SDK's memo text.
                if ("9000".equals(resStatus)) {
                    WritableMap retData = Arguments.createMap();
                    // Parse errors are only logged, so success still resolves with whatever fields
                    // were copied before the failure, possibly an empty data map.
                    try {
                        JSONObject sourceObj = new JSONObject(payResult.get("result"));
                        retData.putString("sign", sourceObj.getString("sign"));
                        retData.putString("signType", sourceObj.getString("sign_type"));

                        WritableMap responseData = Arguments.createMap();
                        JSONObject response = sourceObj.getJSONObject("alipay_trade_app_pay_response");
                        // Copies every field of the trade response as a string under a camelCase
                        // key.
                        Iterator<String> colNames = response.keys();
                        while (colNames.hasNext()) {
                            String colName = colNames.next();
                            // snake_case key to camelCase
                            String[] splits = colName.split("_");
                            // For example "TOTAL_AMOUNT" splits into [TOTAL, AMOUNT] and becomes
                            // "totalAmount"; empty pieces from doubled underscores are skipped, so
                            // "a__b" gives "aB".
                            StringBuilder newName = new StringBuilder(colName.length());
                            newName.append(splits.length > 0 ? splits[0].toLowerCase() : "");
                            for (int i = 1; i < splits.length; ++i) {
                                if (splits[i].isEmpty()) continue;
                                newName.append(Character.toUpperCase(splits[i].charAt(0)));
                                newName.append(splits[i].substring(1).toLowerCase());
                            }
                            responseData.putString(newName.toString(), response.getString(colName));
                        }
                        retData.putMap("response", responseData);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resolvePromise(promise, PAY_SUCCESS, "success", retData);
                } else if ("6001".equals(resStatus)) {
                    resolvePromise(promise, PAY_ERR_CANCEL, "cancel", null);
                } else {
                    resolvePromise(promise, PAY_ERR_UNKNOWN, payResult.get("memo"), null);
                }
                break;
            default:
                resolvePromise(promise, PAY_ERR_NO_CLIENT, "Unrecognized platform: " + platform, null);
                break;
        }
    }

    /**
     * Builds the uniform result map; data is attached only when it is a WritableMap or
     * WritableArray, so null or any other type leaves the "data" key out.
     */
    private void resolvePromise(Promise promise, int code, String message, Object data) {
        WritableMap result = Arguments.createMap();
        result.putInt("status", code);
        result.putString("message", message);
        if (data instanceof WritableMap) {
            result.putMap("data", (WritableMap) data);
        }
        if (data instanceof WritableArray) {
            result.putArray("data", (WritableArray) data);
        }

        promise.resolve(result);
    }
}
