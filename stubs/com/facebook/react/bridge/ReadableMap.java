// Stand-in for React Native's ReadableMap, over a plain Java map (see WritableNativeMap).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    boolean getBoolean(String name);

    ReadableArray getArray(String name);

    HashMap<String, Object> toHashMap();
}
