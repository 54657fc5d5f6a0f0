package com.ralrodex.zmh.application;

import com.ralrodex.zmh.activity.MainActivity;
import com.ralrodex.zmh.server.ServerApi;

import app.model.UserInfo;
import app.util.AppUtils;
import app.util.DebugLog;

import org.json.JSONObject;

/**
 * Applies the user lookup result: on success stores user and token, on code TIMEOUT_MS clears
 * them.
 */
class UserInfoCallback implements ServerApi.ResponseListener {

    final XApplication app;

    UserInfoCallback(XApplication app) {
        this.app = app;
    }

    @Override
    public void onError() {
        DebugLog.logDebug("error");
    }

    @Override
    public void onNetworkProblem(String path) {
        DebugLog.logDebug("onNetworkProblem:%s");
    }

    @Override
    public void onEvent(JSONObject response) {
        DebugLog.logDebugFormat("response:%s", response.toString());
        int code = response.optInt(ServerApi.ERROR_CODE_KEY);
        if (code == ServerApi.SUCCESS_CODE) {
            app.user = UserInfo.fromJson(response.optJSONObject("data"));
            // The token from the response replaces the stored one.
            app.token = app.user.getToken();
            AppUtils.saveUserInfo(app.user);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().updateMemberStatus();
            }
        }
        else if (code == ServerApi.TIMEOUT_MS) {
            app.setUser(null);
            app.setToken(null);
            AppUtils.clearUserInfo();
        }
    }
}
