/*
 * Registers the OSS module with React Native: each context gets one new DTAliOSSModule and no view
 * managers.
 */
package xin.dayukeji.rn.alioss;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTAliOSSPackage implements ReactPackage {

	public DTAliOSSPackage() {}

    @Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

    @Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// A new module per context starts with no client, so JavaScript must call initOSSClient
		// again.
		return Arrays.<NativeModule>asList(new DTAliOSSModule(reactContext));
	}
}
