/*
 * Tests the push module against the push SDK under Robolectric. Tests run in name order so that
 * a_callsBeforeInitAnswerNotInit sees the service before initCloudChannel; each later test
 * initialises through initialised() before its calls. Account, tag and channel calls are checked
 * both by their promise status and by reading the SDK's CloudPushService state. A broadcast to
 * MessageReceiver is turned into JS events named by the module's constants. setPushOptions copies
 * a launch notification's push extras into a "notification" bundle.
 */
package xin.dayukeji.rn.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xin.dayukeji.rn.JsHost;
import xin.dayukeji.rn.JsHost.Answer;

// Named in order: the first test runs before the host has called initCloudChannel.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DTAliPushModuleTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh host and module.
     */
    private final JsHost host = new JsHost();
    private final DTAliPushModule push = host.module(new DTAliPushPackage());

    /**
     * Runs the host's Application setup and returns the same module, so later calls go through the
     * initialised SDK.
     */
    private DTAliPushModule initialised() {
        DTAliPushPackage.initCloudChannel(host.context);
        return push;
    }

    /**
     * alias may be null; it is put as given so the device-target case can be tried without one.
     */
    private static WritableNativeMap tags(int target, String alias, String... tags) {
        WritableNativeArray array = new WritableNativeArray();
        array.addAll(Arrays.asList(tags));
        WritableNativeMap params = new WritableNativeMap();
        params.putInt("target", target);
        params.putArray("tags", array);
        params.putString("alias", alias);
        return params;
    }

    @Test
    public void a_callsBeforeInitAnswerNotInit() throws Exception {
        Answer answer = new Answer();
        push.getPushChannelStatus(answer);
        // Before initialisation every call resolves with status -1001 and this message instead of
        // reaching the SDK.
        assertEquals(-1001, answer.get().getInt("status"));
        assertEquals("PushService not init", answer.get().getString("message"));
    }

    @Test
    public void bindsAndUnbindsAccount() throws Exception {
        Answer bound = new Answer();
        initialised().bindAccount("alice", bound);
        assertEquals(0, bound.get().getInt("status"));
        assertEquals("alice", PushServiceFactory.getCloudPushService().getAccount());

        Answer unbound = new Answer();
        push.unbindAccount(unbound);
        assertEquals(0, unbound.get().getInt("status"));
        assertNull(PushServiceFactory.getCloudPushService().getAccount());
    }

    @Test
    public void bindsAndUnbindsTagsForAliasAndDevice() throws Exception {
        // The service is fetched before initialised(); the tag reads below go through this same
        // instance.
        CloudPushService service = PushServiceFactory.getCloudPushService();
        initialised().bindTag(tags(3, "bob", "vip", "beta"), new Answer());
        push.bindTag(tags(1, "ignored", "news"), new Answer());
        // Target 3 keeps tags per alias. Target 1 stores tags for the device and drops its alias,
        // so it is read back with a null alias.
        assertEquals(Set.of("vip", "beta"), service.getTags(3, "bob"));
        assertEquals(Set.of("news"), service.getTags(1, null));

        Answer unbound = new Answer();
        push.unbindTag(tags(3, "bob", "vip"), unbound);
        // Unbinding the device tag with a null alias leaves the device's set empty.
        push.unbindTag(tags(1, null, "news"), new Answer());
        assertEquals(0, unbound.get().getInt("status"));
        assertEquals(Set.of("beta"), service.getTags(3, "bob"));
        assertEquals(Set.of(), service.getTags(1, null));
    }

    @Test
    public void channelStatusFollowsCloseAndOpen() throws Exception {
        Answer[] states = {new Answer(), new Answer(), new Answer()};
        initialised().getPushChannelStatus(states[0]);
        push.closePushChannel(new Answer());
        push.getPushChannelStatus(states[1]);
        push.openPushChannel(new Answer());
        push.getPushChannelStatus(states[2]);
        for (int i = 0; i < 3; i++) {
            // state is 1 while the channel is open and 0 after closePushChannel, so only the
            // middle query (i == 1) expects 0.
            assertEquals(i == 1 ? 0 : 1, ((WritableNativeMap) states[i].get().get("data")).getInt("state"));
        }
    }

    @Test
    public void refusedCallAnswersTheServiceCode() throws Exception {
        Answer answer = new Answer();
        initialised().bindAccount("", answer);
        // A refused call resolves with the SDK's own error code, given as a string constant and
        // parsed to an int here.
        assertEquals(Integer.parseInt(CloudPushService.ERR_EMPTY_INPUT), answer.get().getInt("status"));
    }

    @Test
    public void receiverSendsNotificationEvents() throws Exception {
        Map<String, Object> constants = push.getConstants();
        HashMap<String, String> extras = new HashMap<>(Map.of("orderId", "42", "kind", "paid"));
        deliver(new Intent(MessageReceiver.ACTION_RECEIVED).putExtra("title", "Hi").putExtra("summary", "Paid").putExtra("extraMap", extras));
        // extraMap is read both as a serialized HashMap and as a JSON string; both become the
        // event's extra map.
        deliver(new Intent(MessageReceiver.ACTION_OPENED).putExtra("title", "Hi").putExtra("extraMap", "{\"orderId\":\"42\"}"));
        // Invalid JSON drops extra from the event but the event is still sent.
        deliver(new Intent(MessageReceiver.ACTION_OPENED).putExtra("title", "Bad").putExtra("extraMap", "{oops"));
        deliver(new Intent(MessageReceiver.ACTION_REMOVED).putExtra("msgId", "m-7"));

        Map.Entry<String, Object> received = host.nextEvent();
        assertEquals(constants.get("EVT_NOTIFICATION"), received.getKey());
        WritableNativeMap data = (WritableNativeMap) received.getValue();
        assertEquals("Paid", data.getString("summary"));
        assertEquals(extras, data.get("extra"));

        Map.Entry<String, Object> opened = host.nextEvent();
        assertEquals(constants.get("EVT_NOTIFICATION_OPENED"), opened.getKey());
        assertEquals(Map.of("orderId", "42"), ((WritableNativeMap) opened.getValue()).get("extra"));
        // The third event, titled "Bad", has no extra key.
        assertFalse(((WritableNativeMap) host.nextEvent().getValue()).hasKey("extra"));

        Map.Entry<String, Object> removed = host.nextEvent();
        assertEquals(constants.get("EVT_NOTIFICATION_REMOVE"), removed.getKey());
        // A removed notification sends only its msgId.
        assertEquals(Map.of("msgId", "m-7"), removed.getValue());
    }

    /**
     * setPackage routes the broadcast to this app's receiver, and idling the main looper runs it
     * before the test reads events.
     */
    private void deliver(Intent intent) {
        host.context.sendBroadcast(intent.setPackage(host.context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setPushOptionsCopiesTheLaunchNotification() {
        Bundle push = new Bundle();
        push.putInt("notificationId", 5);
        push.putInt("notificationOpenType", 1);
        push.putString("msgId", "m-1");
        push.putString("title", "Hi");
        push.putString("summary", "Paid");
        push.putString("extraMap", "{\"orderId\":\"42\"}");
        Bundle options = new Bundle();
        DTAliPushPackage.setPushOptions(options, push);
        Bundle notification = options.getBundle("notification");
        // Keys are renamed on the way: notificationId becomes id, notificationOpenType becomes
        // openType, and the extraMap JSON becomes a nested extra bundle.
        assertEquals(5, notification.getInt("id"));
        assertEquals(1, notification.getInt("openType"));
        assertEquals("m-1", notification.getString("msgId"));
        assertEquals("Hi", notification.getString("title"));
        assertEquals("Paid", notification.getString("summary"));
        assertEquals("42", notification.getBundle("extra").getString("orderId"));

        push.putString("extraMap", "{oops");
        // A second call with the same options replaces "notification"; bad JSON leaves out extra
        // but keeps the other fields.
        DTAliPushPackage.setPushOptions(options, push);
        assertFalse(options.getBundle("notification").containsKey("extra"));
        assertEquals("Paid", options.getBundle("notification").getString("summary"));

        push.remove("notificationId");
        Bundle untouched = new Bundle();
        DTAliPushPackage.setPushOptions(untouched, push);
        // Without notificationId, nothing is added to the options.
        assertEquals(0, untouched.size());
    }
}
