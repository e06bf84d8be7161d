/*
 * Registers the push module and holds the one push service shared with it. The host app calls
 * initCloudChannel with its context, and after that DTAliPushModule reaches the service through
 * getPushService. Before that, the module's calls resolve as not initialized. setPushOptions
 * copies push fields from an incoming bundle into a nested notification bundle placed in options.
 */
package xin.dayukeji.rn.alipush;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DTAliPushPackage implements ReactPackage {

	public DTAliPushPackage() {}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Arrays.<NativeModule>asList(new DTAliPushModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

	/**
	 * Null until initCloudChannel runs, and read again by DTAliPushModule on each call.
	 */
	private static CloudPushService sPushService;

	public static void initCloudChannel(Context context) {
		// Factory init comes before getCloudPushService. register then connects the device, with
		// callbacks that ignore the outcome.
		PushServiceFactory.init(context);
		sPushService = PushServiceFactory.getCloudPushService();
		sPushService.setLogLevel(-1);
		sPushService.register(context, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				// do nothing
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				// do nothing
			}
		});
	}

	static CloudPushService getPushService() {
		return sPushService;
	}

	public static void setPushOptions(Bundle options, Bundle push) {
		// Returns without touching options unless push holds notificationId. Missing ints read as
		// 0 and missing strings as null.
		if (push == null || !push.containsKey("notificationId")) return;
		Bundle notification = new Bundle();
		notification.putInt("id", push.getInt("notificationId"));
		notification.putInt("openType", push.getInt("notificationOpenType"));
		notification.putString("msgId", push.getString("msgId"));
		notification.putString("title", push.getString("title"));
		notification.putString("summary", push.getString("summary"));
		String extraMap = push.getString("extraMap");
		// extraMap is a JSON object string, so {"k":"v"} becomes an extra bundle with k set to
		// "v". Malformed JSON leaves extra out, but the rest of notification is still stored.
		if (extraMap != null && !extraMap.isEmpty()) {
			Bundle extras = new Bundle();
			try {
				JSONObject json = new JSONObject(extraMap);
				Iterator<String> iterator = json.keys();
				while (iterator.hasNext()) {
					String key = iterator.next(),
					       val = json.getString(key);
					extras.putString(key, val);
				}
				notification.putBundle("extra", extras);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		options.putBundle("notification", notification);
	}
}
