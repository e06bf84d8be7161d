/*
 * Runs every module end to end in one Robolectric test, acting as the host app. It initialises the
 * push and open SDKs as an Application would, resumes an activity, builds each package's modules
 * into a map keyed by module name, then drives each module with sample input. Promise results are
 * printed as Answer resolves them. Events that modules send to JS collect in host.events and are
 * printed after the calls that cause them. OSS calls go to a local OssServer started before
 * initOSSClient and stopped after its calls; location and WeChat pay rely on JsHost to play the
 * GPS fix and the WeChat reply.
 */
package xin.dayukeji.rn;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;
import ossserver.OssServer;
import xin.dayukeji.rn.JsHost.Answer;
import xin.dayukeji.rn.alioss.DTAliOSSModule;
import xin.dayukeji.rn.alioss.DTAliOSSPackage;
import xin.dayukeji.rn.alipush.DTAliPushModule;
import xin.dayukeji.rn.alipush.DTAliPushPackage;
import xin.dayukeji.rn.map.DTMapModule;
import xin.dayukeji.rn.map.DTMapPackage;
import xin.dayukeji.rn.opensdk.DTOpenSdkModule;
import xin.dayukeji.rn.opensdk.DTOpenSdkPackage;
import xin.dayukeji.rn.pay.DTPayModule;
import xin.dayukeji.rn.pay.DTPayPackage;
import xin.dayukeji.rn.toast.DTToastModule;
import xin.dayukeji.rn.toast.DTToastPackage;

/**
 * The example: does the host app's part (its Application, its package list, its JS) and calls
 * each module on sample input, printing every promise result and event.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowIpLiteralsOnly.class)
public class Example {

    /**
     * One host per test instance: its context is shared by every module below and its queue
     * gathers all their events.
     */
    private final JsHost host = new JsHost();
    /**
     * Filled from the package list; a second module with the same getName would replace the first.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    private static void print(String call, Answer answer) throws Exception {
        System.out.println(call + " -> " + answer.get());
    }

    private void printEvents() {
        // Drains the queue: poll returns null once it is empty, which ends the loop without
        // blocking.
        for (Map.Entry<String, Object> event; (event = host.events.poll()) != null; ) {
            System.out.println("event " + event.getKey() + " " + event.getValue());
        }
    }

    @Test
    public void run() throws Exception {
        // The Application
        DTAliPushPackage.initCloudChannel(host.context);
        DTOpenSdkPackage.init(host.context);
        // Resuming a Robolectric activity gives the context a current activity, as a running app
        // would have.
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // The package list
        List<ReactPackage> packages = Arrays.asList(new DTAliOSSPackage(), new DTAliPushPackage(), new DTMapPackage(),
                new DTOpenSdkPackage(), new DTPayPackage(), new DTToastPackage());
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(host.context)) {
                System.out.println("module " + module.getName());
                modules.put(module.getName(), module);
            }
        }

        DTToastModule toast = (DTToastModule) modules.get("DTToastModule");
        // 0 is Toast.LENGTH_SHORT, the value exported to JS as SHORT.
        toast.show("Hello from DTToastModule", 0);
        // Robolectric's shadow records shown toasts, so the text can be read back without a
        // screen.
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        // Sets the process-wide default hostname verifier before the OSS SDK opens HTTPS
        // connections to the local server.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        // Serves bucket "photos", with its key store path taken from the oss.keystore system
        // property and the password "changeit".
        OssServer server = new OssServer("photos", System.getProperty("oss.keystore"), "changeit");
        // Registers the key pair id1/secret1 with no security token, the same pair the "custom"
        // config below signs with.
        server.addKey("id1", "secret1", null);
        DTAliOSSModule oss = (DTAliOSSModule) modules.get("DTAliOSSModule");
        WritableNativeMap config = new WritableNativeMap();
        config.putString("authType", "custom");
        config.putString("accessKeyId", "id1");
        config.putString("accessKeySecret", "secret1");
        config.putString("region", "oss-test");
        // The endpoint names localhost, not an IP literal; ShadowIpLiteralsOnly keeps such a name
        // from being treated as a numeric address.
        config.putString("host", "localhost:" + server.getPort());
        oss.initOSSClient(config);
        File photo = File.createTempFile("photo", ".jpg");
        Files.writeString(photo.toPath(), "a photo's bytes");
        Answer put = new Answer();
        oss.putObject(photo.getPath(), "photos", "photo.jpg", put);
        print("oss.putObject", put);
        Answer download = new Answer();
        // Reads back the key just uploaded and writes it next to the temp file with a ".copy"
        // suffix.
        oss.downloadObject(photo.getPath() + ".copy", "photos", "photo.jpg", download);
        print("oss.downloadObject", download);
        server.stop();

        DTAliPushModule push = (DTAliPushModule) modules.get("DTAliPushModule");
        Answer account = new Answer();
        push.bindAccount("alice", account);
        print("push.bindAccount", account);
        WritableNativeArray tags = new WritableNativeArray();
        tags.add("news");
        WritableNativeMap tag = new WritableNativeMap();
        // Target 1 binds tags to the device, so no alias is given; the push test shows the alias
        // is ignored for this target.
        tag.putInt("target", 1);
        tag.putArray("tags", tags);
        Answer tagged = new Answer();
        push.bindTag(tag, tagged);
        print("push.bindTag", tagged);
        Answer state = new Answer();
        push.getPushChannelStatus(state);
        print("push.getPushChannelStatus", state);
        // setPackage makes the broadcast reach this app's receiver. extraMap is put as a HashMap,
        // which Intent stores as a Serializable.
        host.context.sendBroadcast(new Intent(MessageReceiver.ACTION_RECEIVED).setPackage(host.context.getPackageName())
                .putExtra("title", "Order paid").putExtra("summary", "Order 42").putExtra("extraMap", new HashMap<>(Map.of("orderId", "42"))));
        // The receiver runs on the main looper, so idleUntil steps the looper until the first
        // event arrives or 20 seconds pass.
        JsHost.idleUntil(() -> !host.events.isEmpty());
        printEvents();

        DTMapModule map = (DTMapModule) modules.get("DTMapModule");
        WritableNativeMap gps = new WritableNativeMap();
        gps.putString("mode", "gps");
        Answer located = new Answer();
        map.requestLocation(gps, located);
        // The request stays pending until gpsFix plays the device's fix; idleUntil then runs the
        // looper until the promise resolves.
        host.gpsFix(48.8584, 2.2945, 35, 5, 0, 0);
        JsHost.idleUntil(located::isDone);
        print("map.requestLocation", located);

        DTOpenSdkModule openSdk = (DTOpenSdkModule) modules.get("DTOpenSdkModule");
        WritableNativeMap text = new WritableNativeMap();
        text.putInt("shareType", 1);
        text.putString("text", "Hello");
        Answer shared = new Answer();
        openSdk.share("Wechat", text, shared);
        print("openSdk.share", shared);

        DTPayModule pay = (DTPayModule) modules.get("DTPayModule");
        WritableNativeMap wx = new WritableNativeMap();
        wx.putString("appId", "wx0123456789");
        Answer init = new Answer();
        // Pay type 1 is WeChat here, set up with an appId before paying.
        pay.init(1, wx, init);
        print("pay.init WX", init);
        WritableNativeMap order = new WritableNativeMap();
        for (String key : new String[] {"partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"}) {
            // Each order field holds its own name plus "-1", for example partnerid becomes
            // "partnerid-1".
            order.putString(key, key + "-1");
        }
        Answer wxPaid = new Answer();
        pay.pay(1, order, wxPaid);
        // The WX promise resolves only after the WeChat reply, here errCode -2 with a cancel
        // message, reaches the pay entry activity.
        host.wechatAnswersPay(-2, "cancelled in WeChat");
        print("pay.pay WX", wxPaid);
        WritableNativeMap aliOrder = new WritableNativeMap();
        aliOrder.putString("body", "app_id=2021&biz_content=sample");
        Answer aliPaid = new Answer();
        // Type 2 is the Alipay path, which takes the signed order string in body.
        pay.pay(2, aliOrder, aliPaid);
        print("pay.pay ALI", aliPaid);
        // Prints any events the pay calls sent.
        printEvents();
    }
}
