/*
 * A Volley string request that adds a form content type and, when the application holds a token, a
 * token header to each request that ServerApi.sendRequest builds.
 */
package com.ralrodex.zmh.server;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ralrodex.zmh.application.XApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class AuthenticatedRequest extends StringRequest {

    final ServerApi api;

    AuthenticatedRequest(ServerApi api, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.api = api;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // Volley's base getHeaders returns an immutable empty map, so an empty result is replaced
        // by a HashMap before anything is put into it.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String token = XApplication.getInstance().getToken();
        if (token != null && token.length() > 0) {
            headers.put("token", token);
        }
        return headers;
    }

}
