/*
 * Runs MultipartUploader.doUpload off the main thread and reports on the main thread; the result
 * is read as an array holding the body at index 0 and an error at index 1.
 */
package com.ralrodex.zmh.server;

import android.os.AsyncTask;

import app.util.DebugLog;

import org.json.JSONObject;

class LoadTask extends AsyncTask<Void, Void, Object> {

    final MultipartUploader worker;
    final ServerApi.ResponseListener listener;

    LoadTask(MultipartUploader worker, ServerApi.ResponseListener listener) {
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        return worker.doUpload();
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            Object[] bodyAndError = (Object[]) result;
            // A non-null error takes priority, and any cast, index or JSON failure falls into the
            // catch, which also calls onError.
            if (bodyAndError[1] != null) {
                listener.onError();
            }
            else {
                listener.onEvent(new JSONObject(String.valueOf(bodyAndError[0])));
            }
        } catch (Exception e) {
            DebugLog.logDebug(e.getMessage());
            listener.onError();
        }
    }

}
