package xin.dayukeji.rn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import xin.dayukeji.rn.pay.DTBaseWXPayEntryActivity;

/**
 * Plays the React Native host for the tests and the example: the app's context, the modules of a
 * package, and the JS side that gets events and promise results.
 */
public class JsHost {

    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final BlockingQueue<Map.Entry<String, Object>> events = new LinkedBlockingQueue<>();

    public JsHost() {
        context.setJSModule(RCTNativeAppEventEmitter.class, (name, data) -> events.add(new SimpleEntry<>(name, data)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @SuppressWarnings("unchecked")
    public <T> T module(ReactPackage reactPackage) {
        return (T) reactPackage.createNativeModules(context).get(0);
    }

    /** The next event JS gets, or null after 20 seconds. */
    public Map.Entry<String, Object> nextEvent() throws InterruptedException {
        idleUntil(() -> !events.isEmpty());
        return events.poll();
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds or 20 seconds pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Plays the device's GPS: once the location SDK has asked for GPS updates, a fix with the
     * given values and five satellites in view.
     */
    public void gpsFix(double latitude, double longitude, double altitude, float accuracy, float speed, float bearing) throws InterruptedException {
        ShadowLocationManager gps = shadowOf(context.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idleUntil(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The SDK passes on a GPS fix only when its interval (2 s by default) has gone by.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 5);
        fix.setExtras(extras);
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the WeChat app answering a pay request: its answer goes, through the real WeChat SDK,
     * to the app's entry activity.
     */
    public void wechatAnswersPay(int errCode, String errStr) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = DTBaseWXPayEntryActivity.class.getName();
        args.bundle = bundle;
        MMessageActV2.send(context, args);
        Robolectric.buildActivity(DTBaseWXPayEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A promise as JS holds it: get waits up to 20 seconds for the resolved map. */
    public static class Answer implements Promise {

        private final CompletableFuture<Object> value = new CompletableFuture<>();

        @Override
        public void resolve(Object result) {
            value.complete(result);
        }

        public boolean isDone() {
            return value.isDone();
        }

        public WritableNativeMap get() throws Exception {
            return (WritableNativeMap) value.get(20, TimeUnit.SECONDS);
        }
    }
}
