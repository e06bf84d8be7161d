// Stand-in for Alipay's PayTask, a billing service: it answers unpaid (6001, or 4001 for an
// empty order). Only a test's own call to setNextAnswer may set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> sNextAnswer;

    public PayTask(Activity activity) {
    }

    public static synchronized void setNextAnswer(String resultStatus, String result, String memo) {
        sNextAnswer = answer(resultStatus, result, memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            if (sNextAnswer != null) {
                Map<String, String> next = sNextAnswer;
                sNextAnswer = null;
                return next;
            }
        }
        if (orderInfo == null || orderInfo.isEmpty()) return answer("4001", "", "order info is empty");
        return answer("6001", "", "user cancelled: no payment is made here");
    }

    private static Map<String, String> answer(String resultStatus, String result, String memo) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        answer.put("memo", memo);
        return answer;
    }
}
