/*
 * Handles the server reply to an avatar upload for CropAvatarActivity. The loading indicator is
 * dismissed on every outcome. Only a success code stores the returned image URL on the current
 * user, deletes the local clipped file and closes the screen; otherwise the screen stays open.
 */
package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.server.SimpleResponseListener;

import org.json.JSONObject;

import app.util.FileUtils;

class AvatarUploadCallback extends SimpleResponseListener {
    final CropAvatarActivity activity;

    AvatarUploadCallback(CropAvatarActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onError() {
        this.activity.dismissLoading();
    }

    @Override
    public void onEvent(JSONObject responseObj) {
        this.activity.dismissLoading();
        int code = responseObj.optInt(ServerApi.ERROR_CODE_KEY);
        if (code == ServerApi.SUCCESS_CODE) {
            String pathUrl = responseObj.optString("data");
            XApplication.getInstance().getUser().setHeadImg(pathUrl);
            // The URL is also kept in extraInfo, because ProfileActivity.onResume sends a
            // non-empty extraInfo to the server as headImg.
            XApplication.getInstance().getUser().setExtraInfo(pathUrl);

            FileUtils.deleteFile(this.activity.clipImagePath);

            this.activity.finish();
        }
    }
}
