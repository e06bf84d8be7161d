/*
 * Registers DTMapModule as the only native module of this React Native package and supplies no
 * view managers.
 */
package xin.dayukeji.rn.map;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTMapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // One new module per call, built on the context React Native passes in.
        NativeModule[] modules = new NativeModule[] { new DTMapModule(reactContext) };
        return Arrays.asList(modules);
    }
    
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
