package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.view.View;

import com.ralrodex.zmh.application.XApplication;

import app.model.UserInfo;

class CheckLoginClickListener implements View.OnClickListener {
    final MainActivity activity;

    CheckLoginClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * With no token, login opens. Otherwise the member card expands. userInfo is not used here.
     */
    @Override
    public void onClick(View v) {
        String token = XApplication.getInstance().getToken();
        UserInfo userInfo = XApplication.getInstance().getUser();

        Intent intent;
        if (token == null || token.length() == 0) {
            intent = new Intent(this.activity, LoginActivity.class);
            this.activity.startActivity(intent);
        }
        else {
            this.activity.toggleMemberCard(true);
        }
    }
}
