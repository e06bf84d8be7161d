/*
 * Relays each WeChat pay result back to WXPay. Whether the activity is created or reused, it wraps
 * the received intent in a broadcast and finishes immediately.
 */
package xin.dayukeji.rn.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DTBaseWXPayEntryActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        send(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        send(intent);
    }

    public void send(Intent intent) {
        Intent responseIntent = new Intent(WXPay.ACTION_PAY_RESP);
        // Limiting the broadcast to this package means only this app's receivers get the pay
        // result.
        responseIntent.setPackage(getPackageName());
        responseIntent.putExtra(WXPay.EXTRA_PAY_INTENT, intent);
        sendBroadcast(responseIntent);
        finish();
    }
}
