/*
 * Holds one process-wide WeChat API client and carries each payment from request to result.
 * Creating the singleton registers a receiver for ACTION_PAY_RESP, and startPay stores the
 * callback and sends the request. The entry activity rebroadcasts WeChat's reply, the receiver
 * passes it to handleIntent, and onResp invokes the callback once and clears it. onDestroy
 * unregisters the receiver and drops the instance, so init must run again before the next
 * requestPay.
 */
package xin.dayukeji.rn.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPay implements IWXAPIEventHandler {
    public static final String EXTRA_PAY_INTENT = "xin.dayukeji.rn.pay.WX_INTENT";
    public static final String ACTION_PAY_RESP = "DT_PAY_WX_PAY_RESPONSE";

    /**
     * Written under the class lock in init and onDestroy; isInitialized and requestPay read it
     * without locking.
     */
    private static WXPay mInstance;

    private Context mContext;
    private IWXAPI mApi;

    private Callback mCallback;

    private String mAppId;
    private DTWXRespReceiver mReceiver = new DTWXRespReceiver();

    private WXPay(Context context, String appId) {
        mContext = context;
        mAppId = appId;

        mApi = WXAPIFactory.createWXAPI(mContext, mAppId);
        IntentFilter filter = new IntentFilter(ACTION_PAY_RESP);
        // From API 33 a runtime receiver needs an explicit export flag; not exported means only
        // broadcasts from within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    static synchronized void init(Context context, String appId) {
        if (mInstance != null) {
            return;
        }
        mInstance = new WXPay(context, appId);
    }

    static synchronized void onDestroy() {
        if (mInstance != null) {
            mInstance.deinit();
            mInstance = null;
        }
    }

    static boolean isInitialized() {
        return mInstance != null;
    }

    /**
     * Requires a prior init; only one callback is kept, so a second request sent before the first
     * reply replaces the earlier callback.
     */
    static void requestPay(PayReq info, Callback callback) {
        mInstance.startPay(info, callback);
    }

    private void deinit() {
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
    }

    private void startPay(PayReq info, Callback callback) {
        mCallback = callback;
        // The stored appId overrides any value the caller set, so requests always use the id the
        // instance was created with.
        info.appId = mAppId;
        mApi.sendReq(info);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are reported; clearing the callback afterwards means a repeated
        // response is ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (mCallback == null) return;
            mCallback.onResult(resp.errCode, resp.errStr);
            mCallback = null;
        }
    }

    class DTWXRespReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unwraps the original WeChat intent that the entry activity packed into the
            // broadcast.
            Intent payResp = intent.getParcelableExtra(EXTRA_PAY_INTENT);
            mApi.handleIntent(payResp, WXPay.this);
        }
    }

    public interface Callback {
        void onResult(int code, String message);
    }
}
