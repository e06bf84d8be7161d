// Stand-in for React Native's Promise: the host (JS) gets the value handed to resolve.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
