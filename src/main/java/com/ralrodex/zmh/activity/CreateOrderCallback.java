/*
 * Turns the server's order-creation reply into a payment launch on MainActivity. Every callback
 * dismisses the loading indicator. onError and network problems only log, while a non-success code
 * or a missing JSON field shows the same retry toast.
 */
package com.ralrodex.zmh.activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;

/**
 * Handles order creation. payType 1 sends a WeChat Pay request, and payType 2 passes the server's
 * sign string to startAlipay. orderCode is kept so the order can be queried after payment.
 */
class CreateOrderCallback implements ServerApi.ResponseListener {
    final MainActivity activity;
    /**
     * Fixed at construction. A value other than 1 or 2 still stores orderCode but starts no
     * payment.
     */
    final int payType;

    CreateOrderCallback(MainActivity activity, int payType) {
        this.activity = activity;
        this.payType = payType;
    }

    @Override
    public void onError() {
        DebugLog.logDebug("error");
        this.activity.dismissLoading();
    }

    @Override
    public void onNetworkProblem(String reason) {
        this.activity.dismissLoading();
        DebugLog.logDebugFormat("onNetworkProblem:%s", reason);
    }

    @Override
    public void onEvent(JSONObject responseObj) {
        DebugLog.logDebugFormat("create order response:%s", responseObj.toString());
        this.activity.dismissLoading();

        int code = responseObj.optInt("code");
        if (code != ServerApi.SUCCESS_CODE) {
            this.activity.showToast("创建订单失败，请重试");
            return;
        }

        try {
            JSONObject dataObject = responseObj.getJSONObject("data");
            // Stored before the sign and payment fields are read, so it stays set even if a later
            // getString throws.
            this.activity.orderCode = dataObject.getString("orderCode");

            // getString throws JSONException when sign is absent, so both pay types need it; the
            // catch below then shows the retry toast.
            String signString = dataObject.getString("sign");
            if (this.payType == 1) {
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                req.partnerId = "YOUR_WECHAT_PARTNER_ID";
                req.prepayId = dataObject.getString("prepayId");
                req.nonceStr = dataObject.getString("nonceStr");
                req.timeStamp = dataObject.getString("timeStamp");
                // This is the fixed package value the WeChat SDK expects for app payments.
                req.packageValue = "Sign=WXPay";
                req.sign = dataObject.getString("sign");
                // sendReq only reports whether the request was handed to WeChat, and here that
                // flag is only logged.
                boolean result = this.activity.wxApi.sendReq(req);
                DebugLog.logDebugFormat("调用微信支付:%b", result);
            }
            else if (this.payType == 2) {
                this.activity.startAlipay(signString);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
            this.activity.showToast("创建订单失败，请重试");
        }
    }
}
