/*
 * One click handler shared by three LoginActivity views and dispatched on view id. The three
 * actions are requesting a code, logging in, and opening the treaty page in WebActivity.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.view.View;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;

class LoginClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendCodeBtn:
                this.activity.sendCode();
                break;
            case R.id.loginBtn:
                this.activity.login();
                break;
            case R.id.treatyText:
                Intent webIntent = new Intent(this.activity, WebActivity.class);
                // WebActivity reads these two keys in initWebView; the URL is the server base
                // followed by the treaty path.
                webIntent.putExtra("WebUrlKey", ServerApi.BASE_URL + ApiPaths.treatyPath);
                webIntent.putExtra("WebTitleKey", this.activity.getString(R.string.treaty));
                this.activity.startActivity(webIntent);
                break;
            // Ids not listed are ignored, so attaching this listener to another view also needs a
            // case here.
            default:
                break;
        }
    }
}
