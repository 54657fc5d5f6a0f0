package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.view.View;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;

/**
 * Opens the input screen with the current nickname; the result comes back to
 * ProfileActivity.onActivityResult under the screen's request code.
 */
class NicknameClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    NicknameClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A new input screen opens on every click. The limit of 20 and the current nickname go
        // along as extras.
        Intent intent = new Intent(this.activity, InputActivity.class);
        // the input screen reads its length limit from "WebUrlKey"
        intent.putExtra("WebUrlKey", 20);
        intent.putExtra("InputDefaultValue", XApplication.getInstance().getUser().getNickName());
        intent.putExtra("InputTitle", this.activity.getString(R.string.nickname));
        // The result is told apart only by nicknameRequestCode, so it must differ from the profile
        // screen's other request codes.
        this.activity.startActivityForResult(intent, this.activity.nicknameRequestCode);
    }
}
