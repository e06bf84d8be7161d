// Stand-in for React Native's ViewManager; these packages provide none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
