// Stand-in for the push SDK's CommonCallback. A failure's code is a numeric string.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
