/*
 * Parses each successful Volley reply as JSON, passes its error field to
 * ServerApi.handleErrorCode, then hands the object to the listener.
 */
package com.ralrodex.zmh.server;

import com.android.volley.Response;

import app.util.DebugLog;

import org.json.JSONObject;

class JsonResponseListener implements Response.Listener<String> {

    final ServerApi api;
    final ServerApi.ResponseListener listener;

    JsonResponseListener(ServerApi api, ServerApi.ResponseListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        try {
            DebugLog.logDebugFormat("onResponse:%s", response);
            JSONObject json = new JSONObject(response);
            int status = json.optInt("error", 0);
            api.handleErrorCode(status);
            listener.onEvent(json);
        } catch (Exception e) {
            listener.onError();
        }
    }
}
