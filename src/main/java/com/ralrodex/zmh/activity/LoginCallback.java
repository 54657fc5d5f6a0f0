package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONObject;

import app.model.UserInfo;
import app.util.AppUtils;
import app.util.DebugLog;

/**
 * On success the returned user is saved persistently and set on the application along with its
 * token, the main screen's tabs show it, then the login screen closes. Failures are only logged.
 */
class LoginCallback implements ServerApi.ResponseListener {
    final LoginActivity activity;

    LoginCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError() {
        DebugLog.logDebug("error");
    }

    @Override
    public void onNetworkProblem(String reason) {
        DebugLog.logDebugFormat("onNetworkProblem:%s", reason);
    }

    @Override
    public void onEvent(JSONObject responseObj) {
        DebugLog.logDebugFormat("response:%s", responseObj.toString());

        int code = responseObj.optInt(ServerApi.ERROR_CODE_KEY);
        if (code == ServerApi.SUCCESS_CODE) {
            UserInfo userInfo = UserInfo.fromJson(responseObj.optJSONObject("data"));
            AppUtils.saveUserInfo(userInfo);

            XApplication.getInstance().setUser(userInfo);
            XApplication.getInstance().setToken(userInfo.getToken());
            if (NewMainActivity.getInstance() != null) {
                NewMainActivity.getInstance().refreshFragments();
            }

            this.activity.finish();
        }
    }
}
