/*
 * Forwards a click on any view it is attached to to CropAvatarActivity.clipAndUpload, ignoring
 * which view was clicked.
 */
package com.ralrodex.zmh.activity;

import android.view.View;

class AvatarClickListener implements View.OnClickListener {
    final CropAvatarActivity activity;

    AvatarClickListener(CropAvatarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.clipAndUpload();
    }
}
