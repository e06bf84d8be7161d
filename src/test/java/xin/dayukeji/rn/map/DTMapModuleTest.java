/*
 * Tests one-shot locating and stopping. requestLocation resolves once JsHost plays a GPS fix;
 * without a network fix the default mode fails with the SDK's code, both on the promise and as an
 * error event from startLocating. assertFix is shared with DTMapLocatingTest and checks the map a
 * fix becomes.
 */
package xin.dayukeji.rn.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

import xin.dayukeji.rn.JsHost;
import xin.dayukeji.rn.JsHost.Answer;

// A second GPS fix in one JVM may never come: startLocating is tested in DTMapLocatingTest.
@RunWith(RobolectricTestRunner.class)
public class DTMapModuleTest {

    private final JsHost host = new JsHost();
    private final DTMapModule map = host.module(new DTMapPackage());

    /**
     * The map holds numbers as doubles, so 1.5f speed and integer altitude compare as 1.5 and
     * 35.0. address is matched against itself, so only its city is checked, and only for being
     * non-null.
     */
    static void assertFix(Map<String, Object> data) {
        assertEquals(Map.of("locationType", 1.0, "latitude", 48.85, "longitude", 2.35, "altitude", 35.0,
                "accuracy", 4.0, "speed", 1.5, "bearing", 90.0, "address", data.get("address")), data);
        assertNotNull(((WritableNativeMap) data.get("address")).get("city"));
    }

    @Test
    public void requestLocationGivesTheGpsFix() throws Exception {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("mode", "gps");
        Answer answer = new Answer();
        map.requestLocation(options, answer);
        host.gpsFix(48.85, 2.35, 35, 4, 1.5f, 90);
        JsHost.idleUntil(answer::isDone);

        assertEquals(0, answer.get().getInt("status"));
        assertFix((WritableNativeMap) answer.get().get("data"));
    }

    @Test
    public void defaultModeWithoutNetworkFixGivesTheSdkError() throws Exception {
        Answer answer = new Answer();
        // An empty options map means the default mode, which has no fix in this setup.
        map.requestLocation(new WritableNativeMap(), answer);
        map.startLocating(new WritableNativeMap());
        JsHost.idleUntil(answer::isDone);
        Map.Entry<String, Object> event = host.nextEvent();
        map.stopService();

        // Status 12 is the SDK's error code; the message ends with the SDK's detail code #1207.
        assertEquals(12, answer.get().getInt("status"));
        assertTrue(answer.get().getString("message").endsWith("#1207"));
        assertEquals(map.getConstants().get("EVENT_LOCATION_ERROR"), event.getKey());
        // The continuous client sends the same failure as an error event, with status as a double.
        assertEquals(Map.of("status", 12.0, "message", answer.get().getString("message")), event.getValue());
        // The failed one-shot client is destroyed too, and no client stays bound to the service.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Unbinding happens on the looper, so the test waits for every service connection to go
        // before asserting.
        JsHost.idleUntil(() -> app.getBoundServiceConnections().isEmpty());
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void stopBeforeStartDoesNothing() {
        map.stopLocating();
        map.stopService();
        assertTrue(host.events.isEmpty());
    }
}
