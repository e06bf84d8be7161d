// Stand-in for the push SDK's MessageReceiver: turns the push stand-in's notification broadcasts
// (actions below; extras title, summary, extraMap, msgId) into callbacks.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVED = "com.alibaba.sdk.android.push.NOTIFICATION_RECEIVED";
    public static final String ACTION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED";
    public static final String ACTION_REMOVED = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED";

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        switch (String.valueOf(intent.getAction())) {
            case ACTION_RECEIVED:
                onNotification(context, title, summary, (Map<String, String>) intent.getSerializableExtra("extraMap"));
                break;
            case ACTION_OPENED:
                onNotificationOpened(context, title, summary, intent.getStringExtra("extraMap"));
                break;
            case ACTION_REMOVED:
                onNotificationRemoved(context, intent.getStringExtra("msgId"));
                break;
        }
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }
}
