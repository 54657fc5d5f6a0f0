/*
 * Response listener for the nickname save made from ProfileActivity. Every outcome dismisses the
 * loading dialog; errors and network problems are only logged. On a reply whose "code" equals
 * SUCCESS_CODE the user cached in XApplication takes the new nickname and its extra info is
 * cleared.
 */
package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONObject;

import app.util.DebugLog;

class SaveTokenCallback implements ServerApi.ResponseListener {
    final ProfileActivity activity;
    final String nickName;

    SaveTokenCallback(ProfileActivity activity, String nickName) {
        this.activity = activity;
        this.nickName = nickName;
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
        try {
            if (jsonObject.optInt("code") == ServerApi.SUCCESS_CODE) {
                // With no cached user getUser() returns null and this throws; the catch prints it
                // and the local nickname stays unchanged.
                XApplication.getInstance().getUser().setNickName(nickName);
                XApplication.getInstance().getUser().setExtraInfo(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
