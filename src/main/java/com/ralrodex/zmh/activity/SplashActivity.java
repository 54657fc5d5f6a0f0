package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.ralrodex.zmh.R;

import app.util.AppUtils;
import app.util.SharedPrefsUtils;
import dialog.ConfirmDialog;

public class SplashActivity extends BaseActivity {
    private void goToMain() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // started for a result (NewMainActivity), it only returns
        if (getCallingActivity() == null) {
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen size is stored globally. RenewalAnimationListener uses screenWidth as the
        // off-screen left margin.
        AppUtils.screenWidth = dm.widthPixels;
        AppUtils.screenHeight = dm.heightPixels;

        // NewMainActivity starts it for the user's consent, which is asked once
        if (getCallingActivity() != null && !SharedPrefsUtils.getBoolean("notClearInfo", "agreeCacheKey")) {
            new ConfirmDialog(this).showConfirm(getString(R.string.consent_msg), getString(R.string.agree), false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onResult(boolean agree) {
                    if (agree) {
                        SharedPrefsUtils.putValue("notClearInfo", "agreeCacheKey", true);
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            });
            return;
        }
        handler = new Handler();
        // Waits 2000 ms before moving to the main screen. The splash screen finishes itself once
        // it has navigated, so Back does not return to it; left before then, it goes nowhere.
        handler.postDelayed(new NavigateRunnable(), 2000);
    }

    private Handler handler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    class NavigateRunnable implements Runnable {
        @Override
        public void run() {
            goToMain();
        }
    }
}
