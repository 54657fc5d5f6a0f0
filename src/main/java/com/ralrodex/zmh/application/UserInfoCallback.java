/*
 * Handles the reply to the current-user lookup that XApplication.loadUserInfo sends, updates the
 * application's user and token, then passes each event on to an optional listener. loadUserInfo
 * raises selfInfoRequesting before sending, and onError and onEvent lower it again. On success the
 * user is stored and persisted, and a live main screen or person page is refreshed; an expired
 * login clears them.
 */
package com.ralrodex.zmh.application;

import com.ralrodex.zmh.activity.MainActivity;
import com.ralrodex.zmh.fragment.PersonFragment;
import com.ralrodex.zmh.server.ServerApi;

import app.model.UserInfo;
import app.util.AppUtils;
import app.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the user lookup result: on success stores user and token, on an expired login clears
 * them.
 */
class UserInfoCallback implements ServerApi.ResponseListener {

    final XApplication app;
    /** Hears the response too; may be null. */
    final ServerApi.ResponseListener listener;

    UserInfoCallback(XApplication app, ServerApi.ResponseListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void onError() {
        app.selfInfoRequesting = false;
        DebugLog.logDebug("error");
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onNetworkProblem(String path) {
        // The flag is left alone here because the error listener always calls onError first, which
        // has already cleared it.
        DebugLog.logDebugFormat("onNetworkProblem:%s", path);
        if (listener != null) {
            listener.onNetworkProblem(path);
        }
    }

    @Override
    public void onEvent(JSONObject response) throws JSONException {
        app.selfInfoRequesting = false;
        DebugLog.logDebugFormat("response:%s", response.toString());
        int code = response.optInt(ServerApi.ERROR_CODE_KEY);
        if (code == ServerApi.SUCCESS_CODE) {
            app.user = UserInfo.fromJson(response.optJSONObject("data"));
            app.token = app.user.getToken();
            AppUtils.saveUserInfo(app.user);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().updateMemberStatus();
            }
            // The page is refreshed only when its view exists, so a fragment that is not yet shown
            // is skipped.
            if (PersonFragment.getInstance() != null && PersonFragment.getInstance().getView() != null) {
                PersonFragment.getInstance().refreshLoginState();
            }
        }
        else if (code == ServerApi.LOGIN_EXPIRED_CODE) {
            app.setUser(null);
            app.setToken(null);
            AppUtils.clearUserInfo();
        }
        // The listener hears every code, failures included, after the application state has been
        // updated.
        if (listener != null) {
            listener.onEvent(response);
        }
    }
}
