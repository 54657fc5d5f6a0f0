/*
 * Gates a MainActivity control on login state, reading the application-wide token at click time
 * rather than caching it.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.view.View;

import com.ralrodex.zmh.application.XApplication;

class CheckLoginClickListener implements View.OnClickListener {
    final MainActivity activity;

    CheckLoginClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * With no token, login opens. Otherwise the member card expands.
     */
    @Override
    public void onClick(View v) {
        String token = XApplication.getInstance().getToken();

        // A null token and an empty token both count as logged out; MineClickListener applies the
        // same test.
        if (token == null || token.length() == 0) {
            this.activity.startActivity(new Intent(this.activity, LoginActivity.class));
        }
        else {
            this.activity.toggleMemberCard(true);
        }
    }
}
