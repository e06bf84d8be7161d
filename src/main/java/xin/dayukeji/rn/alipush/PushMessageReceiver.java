/*
 * Receives push SDK notification callbacks and turns each into a React Native map handed to
 * DTAliPushModule, which emits it to JavaScript. Arrivals carry extras as a map, opened
 * notifications carry them as a JSON string, and removals carry only the message id.
 */
package xin.dayukeji.rn.alipush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends MessageReceiver {

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        WritableMap data = Arguments.createMap();
        data.putString("title", title);
        data.putString("summary", summary);

        WritableMap extra = Arguments.createMap();
        // Copies every extra entry as a string under the key extra.
        for (String key : extraMap.keySet()) {
            extra.putString(key, extraMap.get(key));
        }
        data.putMap("extra", extra);

        DTAliPushModule.onNotification(data);
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraString) {
        WritableMap data = Arguments.createMap();
        data.putString("title", title);
        data.putString("summary", summary);

        // An empty or malformed JSON string leaves extra out, while title and summary are still
        // sent.
        if (extraString != null && !extraString.isEmpty()) {
            WritableMap extra = Arguments.createMap();
            try {
                JSONObject json = new JSONObject(extraString);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next(),
                           val = json.getString(key);
                    extra.putString(key, val);
                }
                data.putMap("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DTAliPushModule.onNotificationOpened(data);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        WritableMap data = Arguments.createMap();
        data.putString("msgId", messageId);

        DTAliPushModule.onNotificationRemove(data);
    }
}
