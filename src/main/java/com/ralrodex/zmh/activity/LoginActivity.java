/*
 * Phone-and-code login screen. sendCode asks the server for a code for the entered phone and
 * starts a 30-second countdown on the send button, driven by a Handler that CountdownRunnable
 * re-posts every second; login sends phone and code, plus the position when an address is known,
 * with LoginCallback handling the reply. One click listener serves the login button, the send
 * button and the terms text, and onDestroy drops any pending countdown tick.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity{
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;
    private int countdown;
    private Handler handler;
    private CountdownRunnable countdownRunnable;
    private View.OnClickListener clickListener = new LoginClickListener(this);

     /**
      * Each run either lowers countdown and shows it, re-posting itself one second later, or at 0
      * restores the button. Starting from 30, the first run shows 29, the run that finds 1 shows
      * 0, and the next one re-enables the button about 30 s after the tap.
      */
     class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            if (countdown == 0) {
                sendCodeButton.setText(R.string.send_code);
                sendCodeButton.setEnabled(true);
                // Removes any copy still queued so no further tick runs after the reset.
                handler.removeCallbacks(countdownRunnable);
            } else {
                countdown--;
                String text = String.format("%d%s", countdown, getString(R.string.time_unit));
                sendCodeButton.setText(text);
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        HeaderView header = (HeaderView) findViewById(R.id.headerView);
        header.setTitle(R.string.login);
        header.setupBackButton();
        phoneEdit=(EditText)findViewById(R.id.accountEdit) ;
        codeEdit=(EditText) findViewById(R.id.codeEdit);
        sendCodeButton=(Button)findViewById(R.id.sendCodeBtn);
        findViewById(R.id.loginBtn).setOnClickListener(clickListener);
        sendCodeButton.setOnClickListener(clickListener);
        TextView treatyText=(TextView) findViewById(R.id.treatyText);
        treatyText.setOnClickListener(clickListener);
        String treaty=getString(R.string.treaty);
        treatyText.setText(String.format("《%s》",treaty));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is created lazily in sendCode, so it is null when no code was ever
        // requested; removing the callbacks stops ticks from touching views after the screen is
        // gone.
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
            handler=null;
        }
    }

    final void login() {
        String code = codeEdit.getText().toString();
        // Only the phone is trimmed; the code is sent as typed.
        String phone = phoneEdit.getText().toString().trim();
        // Either field empty returns silently, without a message.
        if (code.length() == 0 || phone.length()==0) {
            return;
        }
        Map<String,String> map=new HashMap<>();

        map.put("phone", phone);
        map.put("code", code);
        String locationAddress = XApplication.getInstance().getLocationAddress();
        // Location is only attached when an address has been located.
        if (locationAddress != null && locationAddress.length() > 0) {
            map.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
            map.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
            map.put("locationStr", "");
        }
        ServerApi.getInstance().sendRequest(ApiPaths.loginPath, map, 1, new LoginCallback(this));
    }

    final void sendCode(){
        String phone = phoneEdit.getText().toString().trim();
        if (phone.length() == 0) {
            Toast.makeText(this, R.string.please_input_account, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String,String> map=new HashMap<>();

        map.put("phone", phone);
        ServerApi.getInstance().sendRequest(ApiPaths.appCodePath, map, 0, new SendCodeCallback(this));
        // The handler and runnable are made once and reused for later sends.
        if (handler == null) {
            handler = new Handler();
            countdownRunnable = new CountdownRunnable();
        }
        // The count is set before the immediate post, so the first tick shows 29.
        countdown = 30;
        sendCodeButton.setEnabled(false);
        handler.post(countdownRunnable);
    }
}
