/*
 * Response listener for the logout request made from ProfileActivity. Every outcome dismisses the
 * loading dialog; errors and network problems are only logged. Only a reply whose "code" equals
 * SUCCESS_CODE clears the user and token held by XApplication and the stored user info, then
 * closes the profile screen.
 */
package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLog;

class LogoutCallback implements ServerApi.ResponseListener {
    final ProfileActivity activity;

    LogoutCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError() {
        activity.dismissLoading();
        DebugLog.logDebug("error");
    }

    @Override
    public void onNetworkProblem(String errorMessage) {
        activity.dismissLoading();
        DebugLog.logDebugFormat("onNetworkProblem:%s", errorMessage);
    }

    @Override
    public void onEvent(JSONObject jsonObject) {
        activity.dismissLoading();
        DebugLog.logDebugFormat("response:%s", jsonObject.toString());
        // An exception while clearing is printed and the profile screen stays open.
        try {
            if (jsonObject.optInt("code") == ServerApi.SUCCESS_CODE) {
                XApplication.getInstance().setUser(null);
                XApplication.getInstance().setToken(null);
                AppUtils.clearUserInfo();
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
