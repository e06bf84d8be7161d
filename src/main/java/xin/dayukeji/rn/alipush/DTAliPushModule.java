/*
 * Exposes a push service to JavaScript and forwards incoming notification callbacks as events.
 * Each bridge method fetches the service stored by DTAliPushPackage.initCloudChannel and resolves
 * ERR_SDK_NOT_INIT when that has not run. Otherwise it passes a callback that resolves with status
 * 0 or the SDK's numeric error code. The static notification hooks, called by PushMessageReceiver,
 * reach JavaScript through the context saved by the most recently constructed module, so a module
 * must exist before any event is sent. Promises are only resolved, with {status, message, data?}.
 */
package xin.dayukeji.rn.alipush;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.HashMap;
import java.util.Map;

public class DTAliPushModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "DTAliPushModule";

    protected static final String EVT_SDK_INIT = "dt.alipush.EVENT_SDK_INITIALIZED";

    private static final String EVT_NOTIFICATION = "dt.alipush.EVENT_NOTIFICATION";
    private static final String EVT_NOTIFICATION_OPENED = "dt.alipush.EVENT_NOTIFICATION_OPENED";
    private static final String EVT_NOTIFICATION_REMOVE = "dt.alipush.EVENT_NOTIFICATION_REMOVE";

    private static final int ERR_SDK_NOT_INIT = -1001;
    private static final int ERR_UNKNOWN = -9999999;

    /**
     * Target kinds passed straight to the SDK's bindTag and unbindTag. They are exported so
     * JavaScript sends the same numbers.
     */
    private static final int TARGET_DEVICE  = 1;
    private static final int TARGET_ACCOUNT = 2;
    private static final int TARGET_ALIAS   = 3;

    /**
     * Static so that receiver callbacks, which have no module instance, can emit events. Each new
     * module overwrites it.
     */
    private static ReactApplicationContext sReactContext;

    public DTAliPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exported to JavaScript when the module loads, so event names, targets and error codes
        // are defined in one place.
        final Map<String, Object> constants = new HashMap<String, Object>();
        constants.put("TARGET_DEVICE", TARGET_DEVICE);
        constants.put("TARGET_ACCOUNT", TARGET_ACCOUNT);
        constants.put("TARGET_ALIAS", TARGET_ALIAS);
        constants.put("EVT_SDK_INIT", EVT_SDK_INIT);
        constants.put("EVT_NOTIFICATION", EVT_NOTIFICATION);
        constants.put("EVT_NOTIFICATION_OPENED", EVT_NOTIFICATION_OPENED);
        constants.put("EVT_NOTIFICATION_REMOVE", EVT_NOTIFICATION_REMOVE);
        constants.put("ERR_SDK_NOT_INIT", ERR_SDK_NOT_INIT);
        constants.put("ERR_UNKNOWN", ERR_UNKNOWN);
        return constants;
    }

    @ReactMethod
    public void bindAccount(String account, final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        pushService.bindAccount(account, new Callback(promise));
    }

    @ReactMethod
    public void unbindAccount(final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        pushService.unbindAccount(new Callback(promise));
    }

    @ReactMethod
    public void bindTag(ReadableMap params, final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        // Expects params such as {target: 3, tags: ["a", "b"], alias: "x"}. alias is read only for
        // TARGET_ALIAS and is passed as null for other targets.
        int target = params.getInt("target");
        ReadableArray tagsArray = params.getArray("tags");
        String[] tags = new String[tagsArray.size()];
        for (int i = 0; i < tagsArray.size(); i++) {
            tags[i] = tagsArray.getString(i);
        }
        String alias = null;
        if (target == TARGET_ALIAS) alias = params.getString("alias");
        pushService.bindTag(target, tags, alias, new Callback(promise));
    }

    @ReactMethod
    public void unbindTag(ReadableMap params, final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        // Uses the same parameter shape and alias rule as bindTag.
        int target = params.getInt("target");
        ReadableArray tagsArray = params.getArray("tags");
        String[] tags = new String[tagsArray.size()];
        for (int i = 0; i < tagsArray.size(); i++) {
            tags[i] = tagsArray.getString(i);
        }
        String alias = null;
        if (target == TARGET_ALIAS) alias = params.getString("alias");
        pushService.unbindTag(target, tags, alias, new Callback(promise));
    }

    @ReactMethod
    public void getPushChannelStatus(final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        pushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String data) {
                WritableMap dataMap = Arguments.createMap();
                // Maps the SDK's string reply to a number: "on" gives state 1, and any other reply
                // gives 0.
                dataMap.putInt("state", "on".equals(data) ? 1 : 0);
                resolvePromise(promise, 0, "success", dataMap);
            }

            @Override
            public void onFailed(String code, String message) {
                // The SDK's error code arrives as a string and is parsed into the int status.
                resolvePromise(promise, Integer.valueOf(code), message, null);
            }
        });
    }

    @ReactMethod
    public void openPushChannel(final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        pushService.turnOnPushChannel(new Callback(promise));
    }

    @ReactMethod
    public void closePushChannel(final Promise promise) {
        CloudPushService pushService = DTAliPushPackage.getPushService();
        if (pushService == null) {
            this.resolvePromise(promise, ERR_SDK_NOT_INIT, "PushService not init", null);
            return;
        }
        pushService.turnOffPushChannel(new Callback(promise));
    }

    /**
     * Called by PushMessageReceiver. These three static hooks pass their map unchanged as the
     * event payload.
     */
    public static void onNotification(WritableMap data)
    {
        sendEvent(EVT_NOTIFICATION, data);
    }

    public static void onNotificationOpened(WritableMap data)
    {
        sendEvent(EVT_NOTIFICATION_OPENED, data);
    }

    public static void onNotificationRemove(WritableMap data)
    {
        sendEvent(EVT_NOTIFICATION_REMOVE, data);
    }

    private static void sendEvent(String eventName, Object data)
    {
        // Uses whichever context the latest module constructor stored.
        sReactContext.getJSModule(RCTNativeAppEventEmitter.class)
                     .emit(eventName, data);
    }

    /**
     * Same result shape as the OSS module: only a WritableMap or WritableArray is attached as
     * data.
     */
    private void resolvePromise(Promise promise, int code, String message, Object data) {
        WritableMap resolveData = Arguments.createMap();
        resolveData.putInt("status", code);
        resolveData.putString("message", message);
        if (data != null) {
            if (data instanceof WritableMap) resolveData.putMap("data", (WritableMap) data);
            if (data instanceof WritableArray) resolveData.putArray("data", (WritableArray) data);
        }
        promise.resolve(resolveData);
    }

    /**
     * An inner, non-static class so it can call the module's resolvePromise. Each bridge call
     * creates one instance that holds that call's promise.
     */
    class Callback implements CommonCallback {

        private Promise mPromise;

        Callback(Promise promise) {
            mPromise = promise;
        }

        @Override
        public void onSuccess(String data) {
            resolvePromise(mPromise, 0, "success", null);
        }

        @Override
        public void onFailed(String code, String message) {
            // Failure is still a resolve, so JavaScript tells success from failure only by whether
            // status is 0.
            resolvePromise(mPromise, Integer.valueOf(code), message, null);
        }
    }
}
