/*
 * Registers DTOpenSdkModule as this package's only native module, with no view managers. The
 * static init is a separate entry point that hands a Context to MobSDK.init; creating the package
 * or its module does not call it.
 */
package xin.dayukeji.rn.opensdk;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mob.MobSDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTOpenSdkPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new DTOpenSdkModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public static void init(Context context) {
        MobSDK.init(context);
    }
}
