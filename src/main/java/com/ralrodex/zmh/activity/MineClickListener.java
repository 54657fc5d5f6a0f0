/*
 * Routes a click by login state. With no token it opens LoginActivity, and with a token and a
 * loaded user it opens ProfileActivity. With a token but no user it only starts reloading the
 * user.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.view.View;

import com.ralrodex.zmh.application.XApplication;

import app.model.UserInfo;

class MineClickListener implements View.OnClickListener {
    final MainActivity activity;

    MineClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String token = XApplication.getInstance().getToken();
        UserInfo userInfo = XApplication.getInstance().getUser();

        Intent intent;
        if (token == null || token.length() == 0) {
            intent = new Intent(this.activity, LoginActivity.class);
        }
        else if (userInfo != null) {
            intent = new Intent(this.activity, ProfileActivity.class);
        }
        else {
            // ProfileActivity.onCreate reads getUser without a null check, so it is opened only
            // once a user exists; here nothing opens and a later click is needed.
            XApplication.getInstance().loadUserInfo();
            return;
        }
        this.activity.startActivity(intent);
    }
}
