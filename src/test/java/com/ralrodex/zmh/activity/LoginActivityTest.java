/*
 * Covers SMS-code login from the main screen: asking for a code, logging in with it, refusing a
 * wrong code, and opening the terms page. openLogin taps the main screen's avatar, which opens
 * login while no one is signed in, and types the test number. The server exposes the code it
 * issued, so the tests read that code instead of making one up.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.SharedPrefsUtils;

public class LoginActivityTest extends StandInTest {
    private static final String PHONE = "13800138000";

    private LoginActivity openLogin(MainActivity main) {
        // startNext fails the test unless the avatar tap starts LoginActivity next.
        click(main, R.id.avatarImg);
        LoginActivity login = startNext(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.accountEdit)).setText(PHONE);
        return login;
    }

    @Test
    public void logInWithTheSmsCode() throws Exception {
        ActivityController<MainActivity> controller = start(MainActivity.class);
        MainActivity main = controller.get();
        LoginActivity login = openLogin(main);

        // Sending a code disables the button and shows a label ending in the time unit, which is a
        // running countdown; a toast also confirms the send.
        click(login, R.id.sendCodeBtn);
        waitUntil(() -> server.codeFor(PHONE) != null);
        waitUntil(() -> login.getString(R.string.send_code_success).equals(ShadowToast.getTextOfLatestToast()));
        Button sendCode = login.findViewById(R.id.sendCodeBtn);
        assertFalse(sendCode.isEnabled());
        assertTrue(sendCode.getText().toString().endsWith(login.getString(R.string.time_unit)));

        ((EditText) login.findViewById(R.id.codeEdit)).setText(server.codeFor(PHONE));
        click(login, R.id.loginBtn);
        // A successful login finishes the activity, and the token is kept under
        // userInfo/userTokenKey.
        waitUntil(login::isFinishing);

        XApplication app = XApplication.getInstance();
        assertEquals(PHONE, app.getUser().getPhone());
        assertEquals(app.getToken(), SharedPrefsUtils.getString("userInfo", "userTokenKey"));
        // Pausing and resuming the main screen is how it picks up the new user, who has no
        // membership, for its status texts.
        controller.pause().resume();
        assertEquals("未开通会员", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals("开通会员，立享优惠", ((TextView) main.findViewById(R.id.renewalFeeText)).getText().toString());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginActivity login = openLogin(start(MainActivity.class).get());
        click(login, R.id.sendCodeBtn);
        waitUntil(() -> server.codeFor(PHONE) != null);

        // Chooses a six-digit code that is sure to differ from the issued one: "000000", or
        // "111111" if the server issued "000000".
        String wrong = server.codeFor(PHONE).equals("000000") ? "111111" : "000000";
        ((EditText) login.findViewById(R.id.codeEdit)).setText(wrong);
        click(login, R.id.loginBtn);
        runFor(1000);

        assertFalse(login.isFinishing());
        assertTrue(TextUtils.isEmpty(XApplication.getInstance().getToken()));
        // A refused code leaves the screen open, stores no token and creates no user record on the
        // server.
        assertNull(server.user(PHONE));
    }

    @Test
    public void theTreatyOpensTheServersPage() throws Exception {
        LoginActivity login = openLogin(start(MainActivity.class).get());
        click(login, R.id.treatyText);
        Intent web = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        // The web screen gets its URL and title as extras, and the URL is built from the server's
        // base URL.
        assertEquals(server.baseUrl() + "static/treaty.html", web.getStringExtra("WebUrlKey"));
        assertEquals(login.getString(R.string.treaty), web.getStringExtra("WebTitleKey"));
    }
}
