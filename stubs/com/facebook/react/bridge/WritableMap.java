// Stand-in for React Native's WritableMap. JS numbers are held as Double.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);
}
