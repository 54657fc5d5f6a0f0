/*
 * Handles the server's order-status reply after a payment. The loading indicator is dismissed on
 * every outcome, and a success code shows the pay-success toast and reloads the user info.
 */
package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONObject;

import app.util.DebugLog;

class QueryOrderCallback implements ServerApi.ResponseListener {
    final MainActivity activity;

    QueryOrderCallback(MainActivity activity) {
        this.activity = activity;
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
        this.activity.dismissLoading();
        // orderCode is cleared on any reply, success or not, but it stays set after onError or a
        // network problem.
        this.activity.orderCode = null;
        DebugLog.logDebugFormat("queryOrder:%s", responseObj.toString());
        int code = responseObj.optInt("code");
        if (code == ServerApi.SUCCESS_CODE) {
            this.activity.showToast(this.activity.getString(R.string.pay_success));
            XApplication.getInstance().loadUserInfo();
        }
    }
}
