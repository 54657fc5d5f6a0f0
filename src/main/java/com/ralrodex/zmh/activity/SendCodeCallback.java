/*
 * Handles the reply to LoginActivity's code request. Only a success code gives feedback, as a
 * short toast; errors, network problems and other codes are just logged.
 */
package com.ralrodex.zmh.activity;

import android.widget.Toast;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONObject;

import app.util.DebugLog;

class SendCodeCallback implements ServerApi.ResponseListener {
    final LoginActivity activity;

    SendCodeCallback(LoginActivity activity) {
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
        // Reads the code under ServerApi.ERROR_CODE_KEY, as LoginCallback and AvatarUploadCallback
        // do, whereas the order callbacks read a literal "code" key.
        int code = responseObj.optInt(ServerApi.ERROR_CODE_KEY);
        if (code == ServerApi.SUCCESS_CODE) {
            Toast.makeText(this.activity, R.string.send_code_success, Toast.LENGTH_SHORT).show();
        }
    }
}
