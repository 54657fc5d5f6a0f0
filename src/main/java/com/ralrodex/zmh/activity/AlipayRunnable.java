/*
 * Runs one Alipay payment for an order string built by the server. The result map is then posted
 * to MainActivity's mHandler as message what 1, which is the case PayResultHandler reads as an
 * Alipay result.
 */
package com.ralrodex.zmh.activity;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import app.util.DebugLog;

class AlipayRunnable implements Runnable {
    final MainActivity activity;
    final String payInfo;

    AlipayRunnable(MainActivity activity, String payInfo) {
        this.activity = activity;
        this.payInfo = payInfo;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(this.activity);
        // payV2 returns only when the Alipay flow ends; the true argument asks the SDK to show its
        // loading view.
        Map<String, String> result = alipay.payV2(payInfo, true);
        DebugLog.logDebug("alipay :" + result.toString());

        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        this.activity.mHandler.sendMessage(msg);
    }
}
