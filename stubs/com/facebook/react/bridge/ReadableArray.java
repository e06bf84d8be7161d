// Stand-in for React Native's ReadableArray, over a plain Java list (see WritableNativeArray).
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
