/*
 * Turns a Volley failure into calls on a ServerApi.ResponseListener and reports the request's path
 * for connection problems.
 */
package com.ralrodex.zmh.server;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.DebugLog;

class ErrorResponseListener implements Response.ErrorListener {

    final ServerApi api;
    final ServerApi.ResponseListener listener;
    final String requestUrl;

    ErrorResponseListener(ServerApi api, ServerApi.ResponseListener listener, String url) {
        this.api = api;
        this.listener = listener;
        requestUrl = url;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.logDebugFormat("onErrorResponse:%s", error.toString());
        // onError always comes first; a network or no-connection error then also triggers
        // onNetworkProblem, so that listener hears two calls.
        listener.onError();
        if (ServerApi.isNetworkError(error))
        {
            listener.onNetworkProblem(requestUrl);
        }
    }
}
