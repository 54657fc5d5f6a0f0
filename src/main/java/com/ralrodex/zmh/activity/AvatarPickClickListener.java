/*
 * Forwards a tap on its view to the profile screen's openAvatarCrop and keeps no state besides
 * that screen.
 */
package com.ralrodex.zmh.activity;

import android.view.View;

class AvatarPickClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    AvatarPickClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.openAvatarCrop();
    }
}
