// Stand-in for ShareSDK's Platform, a sign-in and share service that can't be had here. No
// WeChat or QQ client runs: before MobSDK.init every action ends in onError; after it, share
// ends in onComplete(ACTION_SHARE), and showUser in onCancel unless a user was signed in with
// signIn, then in onComplete(ACTION_USER_INFOR) with that user's raw fields.
package cn.sharesdk.framework;

import com.mob.MobSDK;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private HashMap<String, Object> userFields;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs a user in on this platform: db values go to getDb(), fields come back from showUser. */
    public void signIn(HashMap<String, String> dbValues, HashMap<String, Object> fields) {
        dbValues.forEach(db::put);
        userFields = fields;
    }

    public void share(ShareParams params) {
        if (notInitialised(ACTION_SHARE)) return;
        listener.onComplete(this, ACTION_SHARE, new HashMap<>());
    }

    public void showUser(String account) {
        if (notInitialised(ACTION_USER_INFOR)) return;
        if (userFields == null) {
            listener.onCancel(this, ACTION_USER_INFOR);
        } else {
            listener.onComplete(this, ACTION_USER_INFOR, new HashMap<>(userFields));
        }
    }

    private boolean notInitialised(int action) {
        if (MobSDK.getContext() != null) return false;
        listener.onError(this, action, new IllegalStateException("MobSDK is not initialised"));
        return true;
    }

    public static class ShareParams {

        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }
    }
}
