/*
 * Hands a click on its view to ProfileActivity.logout and keeps only a reference to that screen.
 */
package com.ralrodex.zmh.activity;

import android.view.View;

/**
 * Sends the logout request.
 */
class LogoutClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    LogoutClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.logout();
    }
}
