// Stand-in for React Native's app event emitter: the host installs its JS side as this listener
// with ReactApplicationContext.setJSModule.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
