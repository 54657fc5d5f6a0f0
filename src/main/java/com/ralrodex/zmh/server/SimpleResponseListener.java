/*
 * A ResponseListener base that ignores errors and network problems, so subclasses need only
 * implement onEvent.
 */
package com.ralrodex.zmh.server;

import org.json.JSONObject;

public abstract class SimpleResponseListener implements ServerApi.ResponseListener {

    @Override
    public void onError() {
    }

    @Override
    public void onNetworkProblem(String path) {

    }

    @Override
    public abstract void onEvent(JSONObject response);
}
