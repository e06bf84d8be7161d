// Stand-in for the push SDK's PushServiceFactory: hands out the one in-process push channel.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static CloudPushService sService;

    public static synchronized void init(Context context) {
        if (sService == null) sService = new CloudPushService();
    }

    public static CloudPushService getCloudPushService() {
        return sService;
    }
}
