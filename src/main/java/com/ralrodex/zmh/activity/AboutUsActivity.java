/*
 * Shows the about screen with the app version, two rows that open the terms page and the privacy
 * page in WebActivity, and an account-removal row. Account removal runs in a fixed order: a tap
 * opens a confirm dialog, confirming calls cancelAccount, and only a success code from the server
 * logs out, signs the analytics profile off and closes the screen. The removal row is hidden at
 * the end of onCreate when no user is logged in, so a logged-out user cannot start the flow.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import org.json.JSONObject;

import dialog.ConfirmDialog;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

public class AboutUsActivity extends BaseActivity {

    private void showCancelAccountDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // Only a confirmed answer goes on to the request; declining closes the dialog with no
        // other effect.
        confirmDialog.showConfirm("账号注销以后，六个月之内无法再次注册登录，请确认是否需要注销账号？",getString(R.string.ok), true, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    cancelAccount();
                }
            }
        });
    }

    private void cancelAccount() {
        // The loading indicator is shown before the request, and each of the three callbacks below
        // dismisses it first, so it clears whatever the outcome.
        showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.accountRemovePath, null, 1, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                AboutUsActivity.this.dismissLoading();
                // A server error is only logged; apart from the indicator going away, the user
                // sees nothing.
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String msg) {
                AboutUsActivity.this.dismissLoading();
                // A network problem is likewise only logged, so the account stays logged in.
                DebugLog.logDebugFormat("onNetworkProblem:%s", msg);
            }

            @Override
            public void onEvent(JSONObject response) {
                AboutUsActivity.this.dismissLoading();
                DebugLog.logDebugFormat("response:%s", response.toString());
                try {
                    // Only the server's success code ends the login, signs the
                    // analytics profile off and closes the screen. Any other code leaves the user
                    // logged in and shows the server's message instead.
                    if (response.optInt("code") == ServerApi.SUCCESS_CODE) {
                        AppUtils.logout();
                        MobclickAgent.onProfileSignOff();
                        finish();
                    } else {
                        // The message is taken from the response's msg field; optString gives an
                        // empty string when that field is missing.
                        new ConfirmDialog(AboutUsActivity.this).showMessage(response.optString("msg"));
                    }
                } catch (Exception e) {
                    // An exception while handling the reply is only printed; the indicator was
                    // already dismissed above.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.about_us);

        findViewById(R.id.removeAccountLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelAccountDialog();
            }
        });

        String version = AppUtils.getVersionName(this);
        TextView versionText = (TextView) findViewById(R.id.versionText);
        // Prefixed with a space and V, so a version name of 1.2.3 shows as " V1.2.3".
        versionText.setText(" V" + version);

        findViewById(R.id.treatyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUsActivity.this, WebActivity.class);
                // The page address is the base URL joined directly to the path, passed with the
                // page title as extras for WebActivity.
                intent.putExtra("WebUrlKey", ServerApi.BASE_URL + ApiPaths.treatyPath);
                intent.putExtra("WebTitleKey", getString(R.string.treaty));
                startActivity(intent);
            }
        });

        findViewById(R.id.privacyPolicyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUsActivity.this, WebActivity.class);
                intent.putExtra("WebUrlKey", ServerApi.BASE_URL + ApiPaths.privacyPath);
                intent.putExtra("WebTitleKey", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });

        // Checked once when the screen is created; a login or logout while this screen is open
        // does not change the row's visibility.
        if (!XApplication.getInstance().isLoggedIn()) {
            findViewById(R.id.removeAccountLayout).setVisibility(View.GONE);
        }
    }
}
