// Stand-in for the push SDK's CloudPushService: an in-process push channel. register gives the
// device an id and turns the channel on; it keeps the bound account, the tags of each target and
// whether the channel is on. No push server is reached.
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class CloudPushService {

    public static final String ERR_NOT_REGISTERED = "10001";
    public static final String ERR_EMPTY_INPUT = "10002";

    private String deviceId;
    private String account;
    private boolean channelOn;
    private final Map<String, TreeSet<String>> tags = new HashMap<>();

    /**
     * This stub drops the level, while the push SDK's setLogLevel sets how much it logs.
     */
    public void setLogLevel(int level) {
    }

    public synchronized void register(Context context, CommonCallback callback) {
        if (deviceId == null) deviceId = UUID.randomUUID().toString().replace("-", "");
        channelOn = true;
        callback.onSuccess(deviceId);
    }

    public synchronized void bindAccount(String account, CommonCallback callback) {
        if (refused(callback, isEmpty(account))) return;
        this.account = account;
        callback.onSuccess(account);
    }

    public synchronized void unbindAccount(CommonCallback callback) {
        if (refused(callback, false)) return;
        account = null;
        callback.onSuccess(null);
    }

    public synchronized void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (refused(callback, tags.length == 0 || target == 3 && isEmpty(alias))) return;
        this.tags.computeIfAbsent(tagKey(target, alias), k -> new TreeSet<>()).addAll(Arrays.asList(tags));
        callback.onSuccess(null);
    }

    public synchronized void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (refused(callback, tags.length == 0 || target == 3 && isEmpty(alias))) return;
        TreeSet<String> bound = this.tags.get(tagKey(target, alias));
        if (bound != null) bound.removeAll(Arrays.asList(tags));
        callback.onSuccess(null);
    }

    public synchronized void checkPushChannelStatus(CommonCallback callback) {
        if (refused(callback, false)) return;
        callback.onSuccess(channelOn ? "on" : "off");
    }

    public synchronized void turnOnPushChannel(CommonCallback callback) {
        if (refused(callback, false)) return;
        channelOn = true;
        callback.onSuccess(null);
    }

    public synchronized void turnOffPushChannel(CommonCallback callback) {
        if (refused(callback, false)) return;
        channelOn = false;
        callback.onSuccess(null);
    }

    /** The account bound to this device, or null. */
    public synchronized String getAccount() {
        return account;
    }

    /** The tags bound to a target (1 device, 2 account, 3 alias); alias names the alias for 3. */
    public synchronized TreeSet<String> getTags(int target, String alias) {
        return new TreeSet<>(tags.getOrDefault(tagKey(target, alias), new TreeSet<>()));
    }

    private static String tagKey(int target, String alias) {
        return target == 3 ? target + ":" + alias : String.valueOf(target);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private boolean refused(CommonCallback callback, boolean emptyInput) {
        if (deviceId == null) {
            callback.onFailed(ERR_NOT_REGISTERED, "device not registered");
        } else if (emptyInput) {
            callback.onFailed(ERR_EMPTY_INPUT, "input is empty");
        } else {
            return false;
        }
        return true;
    }
}
