/*
 * Tests continuous locating in its own class, because a second GPS fix in one JVM may never come.
 * startLocating gets one fix that is sent as a location-data event. After stopLocating no request
 * stays open and no event follows, and after stopService locating can start again.
 */
package xin.dayukeji.rn.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import xin.dayukeji.rn.JsHost;

@RunWith(RobolectricTestRunner.class)
public class DTMapLocatingTest {

    @Test
    public void locatingSendsFixesUntilStopped() throws Exception {
        JsHost host = new JsHost();
        DTMapModule map = host.module(new DTMapPackage());
        WritableNativeMap options = new WritableNativeMap();
        options.putString("mode", "gps");
        // A 1000 ms interval; gpsFix advances the clock by 2 s, so the fix falls outside it.
        options.putInt("interval", 1000);
        map.startLocating(options);
        // These values are the ones assertFix expects.
        host.gpsFix(48.85, 2.35, 35, 4, 1.5f, 90);

        Map.Entry<String, Object> event = host.nextEvent();
        assertEquals(map.getConstants().get("EVENT_LOCATION_DATA"), event.getKey());
        DTMapModuleTest.assertFix((WritableNativeMap) event.getValue());

        map.stopLocating();
        ShadowLocationManager gps = shadowOf(host.context.getSystemService(LocationManager.class));
        // Waits until the GPS request is removed, so the fix simulated next has no listener and no
        // event can follow.
        JsHost.idleUntil(() -> gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        map.stopService();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Checks that no event came from the fix sent after stopping.
        assertTrue(host.events.isEmpty());

        map.startLocating(options);
        // A fresh GPS request shows that the client is recreated after stopService.
        JsHost.idleUntil(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse("locating starts again after stopService", gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        map.stopService();
    }
}
