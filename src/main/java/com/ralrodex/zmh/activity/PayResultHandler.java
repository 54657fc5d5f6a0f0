/*
 * Receives the Alipay result map on the thread whose looper it was built on. For message what 1,
 * it asks MainActivity to query the order with the server when resultStatus is "9000".
 */
package com.ralrodex.zmh.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Map;

import app.util.DebugLog;

class PayResultHandler extends Handler {
    final MainActivity activity;

    PayResultHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is logged before the switch, so every message sent to this handler needs a
        // non-null obj.
        DebugLog.logDebugFormat("支付宝结果 result:%s", msg.obj.toString());
        switch (msg.what) {
            case 1:
                Map<String, String> alipayResult = (Map<String, String>) msg.obj;
                if (alipayResult.containsKey("resultStatus")) {
                    String resultStatus = alipayResult.get("resultStatus");
                    if (TextUtils.equals(resultStatus, "9000")) {
                        this.activity.queryOrder();
                    }
                }
                break;
        }
    }
}
