/*
 * Bridges ShareSDK sharing and third-party login to React Native JavaScript. share and login each
 * look up a platform by the name JS sends, attach a fresh SharePlatformActionListener that holds
 * the caller's promise, and start the SDK action. The listener then resolves that promise with a
 * {status, message, data} map from whichever callback fires. getConstants gives JS the platform
 * names and share type numbers to pass back in.
 */
package xin.dayukeji.rn.opensdk;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

public class DTOpenSdkModule extends ReactContextBaseJavaModule {

    /**
     * Negative statuses returned to JS; 0 means success and -1 is also used in share for a missing
     * parameter.
     */
    public static final int ERR_NO_CLIENT = -1;
    public static final int ERR_CANCEL = -2;

    private static final String MODULE_NAME = "DTOpenSdkModule";

    public DTOpenSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Some aliases map to the same platform name, so JS may pass either constant and reach the
        // same platform.
        constants.put("PLATFORM_WX", "Wechat");
        constants.put("PLATFORM_WX_FRIEND", "Wechat");
        constants.put("PLATFORM_WX_MOMENTS", "WechatMoments");
        constants.put("PLATFORM_WX_FAVORITE", "WechatFavorite");
        constants.put("PLATFORM_QQ", "QQ");
        constants.put("PLATFORM_QQ_FRIEND", "QQ");
        constants.put("PLATFORM_QQ_QZONE", "QZone");

        // 分享类型, 与 ShareSDK 的 shareType 取值对应
        constants.put("SHARE_TEXT", 1);
        constants.put("SHARE_IMAGE", 2);
        constants.put("SHARE_WEB", 4);
        constants.put("SHARE_MUSIC", 5);
        constants.put("SHARE_VIDEO", 6);
        constants.put("SHARE_APPS", 7);
        constants.put("SHARE_FILE", 8);
        constants.put("SHARE_EMOJI", 9);
        constants.put("SHARE_ALIPAY", 10);
        constants.put("SHARE_WX_APP", 11);
        return constants;
    }

    @ReactMethod
    public void share(String platform, ReadableMap options, Promise promise) {
        // shareType is the only required key; without it the promise resolves with -1 and the SDK
        // is never called.
        if (!options.hasKey("shareType")) {
            resolvePromise(promise, -1, "missing param: shareType", null);
            return;
        }

        int shareType = options.getInt("shareType");
        // toHashMap yields JS numbers as Double, so the int read above is put back to make
        // shareType an Integer in the params.
        HashMap<String, Object> optionsMap = options.toHashMap();
        optionsMap.put("shareType", shareType);
        // Every other option key is passed to the SDK's share params unchanged.
        Platform.ShareParams shareParams = new Platform.ShareParams(optionsMap);
        Platform actionPlatform = ShareSDK.getPlatform(platform);
        // The listener is set on the platform before the action starts, so its callbacks resolve
        // this call's promise.
        actionPlatform.setPlatformActionListener(new SharePlatformActionListener(promise));
        actionPlatform.share(shareParams);
    }

    @ReactMethod
    public void login(String platform, final Promise promise) {
        Platform actionPlatform = ShareSDK.getPlatform(platform);
        actionPlatform.setPlatformActionListener(new SharePlatformActionListener(promise));
        // Asks for the authorised user's profile; success arrives in onComplete as
        // Platform.ACTION_USER_INFOR.
        actionPlatform.showUser(null);
    }

    /**
     * Same result shape as the map module: status, message and data only when it is a WritableMap
     * or WritableArray.
     */
    private void resolvePromise(Promise promise, int status, String message, Object data) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("status", status);
        resultMap.putString("message", message);
        if (data instanceof WritableMap) {
            resultMap.putMap("data", (WritableMap) data);
        }
        if (data instanceof WritableArray) {
            resultMap.putArray("data", (WritableArray) data);
        }
        promise.resolve(resultMap);
    }

    /**
     * Wraps one promise; each SDK callback below resolves it with its own status.
     */
    private class SharePlatformActionListener implements PlatformActionListener {
        private Promise mPromise;

        SharePlatformActionListener(Promise promise) {
            mPromise = promise;
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            // Any action other than user info and share leaves the promise unresolved.
            switch (action) {
                case Platform.ACTION_USER_INFOR: // 获取用户的详细信息
                    PlatformDb platDb = platform.getDb();
                    WritableMap userInfo = Arguments.createMap();
                    userInfo.putString("uid", platDb.getUserId());
                    userInfo.putString("icon", platDb.getUserIcon());
                    userInfo.putString("token", platDb.getToken());
                    userInfo.putString("nickname", platDb.getUserName());
                    // Only "m" maps to "man"; any other gender value, including null, becomes
                    // "woman".
                    userInfo.putString("sex", "m".equals(platDb.getUserGender()) ? "man" : "woman");
                    // Adds platform-specific fields from the raw result map before the promise is
                    // resolved.
                    processUserInfo(platform, result, userInfo);
                    resolvePromise(mPromise, 0, "success", userInfo);
                    break;
                case Platform.ACTION_SHARE: // 分享
                    resolvePromise(mPromise, 0, "success", null);
                    break;
            }
        }

        private void processUserInfo(Platform platform, HashMap<String, Object> result, WritableMap userInfo) {
            // Only the two platform names listed get extra fields; any other platform keeps just
            // the common fields.
            switch (platform.getName()) {
                case "Wechat":
                    userInfo.putString("openid", result.get("openid").toString());
                    userInfo.putString("unionid", result.get("unionid").toString());
                    break;
                case "QQ":
                    userInfo.putString("gender", result.get("gender").toString());
                    userInfo.putString("figureurl_qq_1", result.get("figureurl_qq_1").toString());
                    userInfo.putString("figureurl_qq_2", result.get("figureurl_qq_2").toString());
                    break;
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            t.printStackTrace();
            // Every error resolves with ERR_NO_CLIENT whatever the action, and the message carries
            // the throwable's text after "Error: ".
            resolvePromise(mPromise, ERR_NO_CLIENT, "Error: " + t.getMessage(), null);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // A user cancel resolves with ERR_CANCEL, letting JS tell it apart from an error.
            resolvePromise(mPromise, ERR_CANCEL, "Cancelled", null);
        }
    }
}
