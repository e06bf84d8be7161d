/*
 * Exposes the AMap location SDK to React Native JavaScript in two modes. requestLocation builds a
 * throwaway client for one fix and resolves the caller's promise with it. startLocating drives one
 * shared client whose callbacks land in this module's onLocationChanged, which pushes results to
 * JS as events. Both paths turn the JS options into a client option through getOption and turn a
 * fix into a JS map through processLocation. The continuous client lives from the first
 * startLocating until stopService; stopLocating only pauses it.
 */
package xin.dayukeji.rn.map;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.HashMap;
import java.util.Map;

public class DTMapModule extends ReactContextBaseJavaModule implements AMapLocationListener {
    private static final String MODULE_NAME = "DTMapModule";
    private static final String EVENT_LOCATION_DATA = "EVT_MAP_LOCATION_DATA";
    private static final String EVENT_LOCATION_ERROR = "EVT_MAP_LOCATION_ERROR";

    /**
     * Shared client for continuous locating; null before the first startLocating and after
     * stopService, which the stop methods check for.
     */
    private AMapLocationClient mLocationClient;
    /**
     * Static and overwritten by every constructor, so the static sendEvent always emits through
     * the context of the most recently built module.
     */
    private static ReactApplicationContext sReactContext;

    public DTMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS reads these once as module constants: the two event names to subscribe to, and the
        // locationType values that processLocation reports.
        Map<String, Object> constants = new HashMap<>();
        constants.put("EVENT_LOCATION_DATA", EVENT_LOCATION_DATA);
        constants.put("EVENT_LOCATION_ERROR", EVENT_LOCATION_ERROR);

        // 定位结果类型, 与 AMapLocation.getLocationType() 的取值对应
        constants.put("LOCATION_TYPE_ERROR", 0);
        constants.put("LOCATION_TYPE_GPS", AMapLocation.LOCATION_TYPE_GPS);
        constants.put("LOCATION_TYPE_LAST", AMapLocation.LOCATION_TYPE_SAME_REQ);
        constants.put("LOCATION_TYPE_FAST", AMapLocation.LOCATION_TYPE_FAST);
        constants.put("LOCATION_TYPE_WIFI_CACHE", AMapLocation.LOCATION_TYPE_FIX_CACHE);
        constants.put("LOCATION_TYPE_WIFI", AMapLocation.LOCATION_TYPE_WIFI);
        constants.put("LOCATION_TYPE_BASE", AMapLocation.LOCATION_TYPE_CELL);
        constants.put("LOCATION_TYPE_AMAP", AMapLocation.LOCATION_TYPE_AMAP);
        constants.put("LOCATION_TYPE_OFFLINE", AMapLocation.LOCATION_TYPE_OFFLINE);
        constants.put("LOCATION_TYPE_CACHE", AMapLocation.LOCATION_TYPE_LAST_LOCATION_CACHE);
        return constants;
    }

    @ReactMethod
    public void requestLocation(ReadableMap options, final Promise promise) {
        // getOption may set once from the JS options, but the next two lines override it, so this
        // call always asks for a single fix whatever "once" says.
        AMapLocationClientOption option = getOption(options);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(false);

        // A new client and listener per call, so overlapping requests each keep their own promise
        // and never touch mLocationClient.
        final AMapLocationClient client = new AMapLocationClient(getReactApplicationContext());
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (location == null) {
                    // Every outcome resolves rather than rejects; JS tells them apart by status,
                    // where 0 is success, -1000 a null fix and other values the SDK error code.
                    resolvePromise(promise, -1000, "Unknown error", null);
                } else if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    resolvePromise(promise, location.getErrorCode(), location.getErrorInfo(), null);
                } else {
                    resolvePromise(promise, 0, "success", processLocation(location));
                }
                // The per-call client is stopped and destroyed once the result has been handed
                // over.
                client.stopLocation();
                client.onDestroy();
            }
        });
        client.setLocationOption(option);
        client.startLocation();
    }

    @ReactMethod
    public void startLocating(ReadableMap options) {
        // Options are parsed on every call, so a repeated startLocating can change mode or
        // interval on the existing client.
        AMapLocationClientOption option = getOption(options);
        // The client and its listener are created on the first call, or the first after
        // stopService. Later calls just apply the new options and restart.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getReactApplicationContext());
            mLocationClient.setLocationListener(this);
        }
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    @ReactMethod
    public void stopLocating() {
        // Does nothing before startLocating, while mLocationClient is null.
        if (mLocationClient != null) mLocationClient.stopLocation();
    }

    @ReactMethod
    public void stopService() {
        // The destroyed client is dropped, so a later startLocating creates a new one.
        if (mLocationClient != null) mLocationClient.onDestroy();
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null fix is dropped silently: neither a data nor an error event is sent.
        if (amapLocation == null) {
            return;
        }
        // 如果定位失败, 返回错误信息
        if (amapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            // The error event payload is {status, message}, with status the SDK error code and
            // never 0 here.
            WritableMap map = new WritableNativeMap();
            map.putInt("status", amapLocation.getErrorCode());
            map.putString("message", amapLocation.getErrorInfo());
            sendEvent(EVENT_LOCATION_ERROR, map);
            return;
        }

        // A successful fix goes out as the same map that requestLocation puts under "data".
        sendEvent(EVENT_LOCATION_DATA, processLocation(amapLocation));
    }

    /**
     * Each key of the JS options is optional and falls back to a default. Example: {mode: "all",
     * interval: 5000} gives Hight_Accuracy, once false, interval 5000, needAddress false, mock
     * false, cache false and timeout 15000. A mode string other than "all" or "gps" keeps
     * Battery_Saving.
     */
    private AMapLocationClientOption getOption(ReadableMap options) {
        AMapLocationClientOption option = new AMapLocationClientOption();

        // 定位模式, all=综合定位; gps=GPS定位; 默认低功耗定位
        AMapLocationClientOption.AMapLocationMode mode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
        if (options.hasKey("mode")) {
            String modeStr = options.getString("mode");
            if ("all".equals(modeStr)) {
                mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
            } else if ("gps".equals(modeStr)) {
                mode = AMapLocationClientOption.AMapLocationMode.Device_Sensors;
            }
        }
        option.setLocationMode(mode);

        // 获取一次定位, 默认否
        boolean once = options.hasKey("once") && options.getBoolean("once");
        option.setOnceLocation(once);

        // 时间间隔(毫秒), 默认2000
        option.setInterval(options.hasKey("interval") ? options.getInt("interval") : 2000);

        // 地址信息(省市区), 默认否
        boolean needAddr = options.hasKey("needAddress") && options.getBoolean("needAddress");
        option.setNeedAddress(needAddr);

        // 模拟定位, 默认否
        boolean mockEnable = options.hasKey("mockEnabled") && options.getBoolean("mockEnabled");
        option.setMockEnable(mockEnable);

        // 定位缓存, 默认否
        boolean cacheEnable = options.hasKey("cacheEnabled") && options.getBoolean("cacheEnabled");
        option.setLocationCacheEnable(cacheEnable);

        // 网络超时时间(毫秒), 默认15000
        option.setHttpTimeOut(options.hasKey("timeout") ? options.getInt("timeout") : 15000);

        return option;
    }

    /**
     * Numeric fields go at the top level, and the address strings in a nested "address" map; the
     * address map is always attached, whatever the needAddress option was.
     */
    private WritableMap processLocation(AMapLocation location) {
        WritableMap locationMap = new WritableNativeMap();
        locationMap.putInt("locationType", location.getLocationType());
        locationMap.putDouble("latitude", location.getLatitude());
        locationMap.putDouble("longitude", location.getLongitude());
        locationMap.putDouble("altitude", location.getAltitude());
        locationMap.putDouble("accuracy", location.getAccuracy());
        locationMap.putDouble("speed", location.getSpeed());
        locationMap.putDouble("bearing", location.getBearing());

        WritableMap addressMap = new WritableNativeMap();
        addressMap.putString("code", location.getCityCode());
        addressMap.putString("country", location.getCountry());
        addressMap.putString("province", location.getProvince());
        addressMap.putString("city", location.getCity());
        addressMap.putString("district", location.getDistrict());
        addressMap.putString("street", location.getStreet());
        addressMap.putString("detail", location.getAddress());
        addressMap.putString("poi", location.getPoiName());
        addressMap.putString("adCode", location.getAdCode());

        locationMap.putMap("address", addressMap);
        return locationMap;
    }

    /**
     * Emits through RCTNativeAppEventEmitter with the event names from getConstants; it relies on
     * sReactContext having been set by a constructor.
     */
    private static void sendEvent(String eventName, Object data) {
        sReactContext.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, data);
    }

    /**
     * Builds {status, message, data}; data is added only when it is a WritableMap or
     * WritableArray, so null leaves the key out. The promise is always resolved, never rejected.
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
}
