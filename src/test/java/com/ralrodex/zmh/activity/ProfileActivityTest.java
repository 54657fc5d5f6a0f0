/*
 * Checks ProfileActivity, opened from MainActivity's avatar, for nickname editing through
 * InputActivity and for logging out. It also checks InputActivity alone for cutting input to its
 * limit and returning it as the result.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;

import org.junit.Test;

import app.util.SharedPrefsUtils;

public class ProfileActivityTest extends StandInTest {
    private static final String PHONE = "13900139000";

    private ProfileActivity openProfile() {
        // ProfileActivity is reached the way a user does, by tapping the avatar on MainActivity.
        MainActivity main = start(MainActivity.class).get();
        click(main, R.id.avatarImg);
        return startNext(main, ProfileActivity.class);
    }

    @Test
    public void changeTheNickname() throws Exception {
        signedIn(PHONE);
        ProfileActivity profile = openProfile();
        // The default nickname ends in the phone's last four digits, 9000 here.
        assertEquals("用户9000", ((TextView) profile.findViewById(R.id.nicknameText)).getText().toString());
        assertEquals(PHONE, ((TextView) profile.findViewById(R.id.phoneText)).getText().toString());

        click(profile, R.id.nicknameLayout);
        // The request intent is captured before startNext consumes the pending start, so the
        // result can be matched later.
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        InputActivity input = startNext(profile, InputActivity.class);
        // The input screen opens prefilled with the current nickname.
        assertEquals("用户9000", ((EditText) input.findViewById(R.id.accountEdit)).getText().toString());
        ((EditText) input.findViewById(R.id.accountEdit)).setText("咖啡迷");
        click(input, R.id.header_right_txt);
        shadowOf(profile).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // The new nickname reaches the server, then the app's user, and the profile text shows it.
        waitUntil(() -> "咖啡迷".equals(server.user(PHONE).optString("nickName")));
        waitUntil(() -> "咖啡迷".equals(XApplication.getInstance().getUser().getNickName()));
        assertEquals("咖啡迷", ((TextView) profile.findViewById(R.id.nicknameText)).getText().toString());
    }

    @Test
    public void logOut() throws Exception {
        signedIn(PHONE);
        ProfileActivity profile = openProfile();

        click(profile, R.id.logoutBtn);
        waitUntil(profile::isFinishing);

        // Logging out clears the user and token in memory and the token stored under userInfo.
        assertNull(XApplication.getInstance().getUser());
        assertNull(XApplication.getInstance().getToken());
        assertEquals("", SharedPrefsUtils.getString("userInfo", "userTokenKey"));
    }

    @Test
    public void inputReturnsTheTextWithinItsLimit() {
        // WebUrlKey 4 with an empty default and a title opens the input screen for a
        // nickname-style entry.
        Intent intent = new Intent().putExtra("WebUrlKey", 4).putExtra("InputDefaultValue", "").putExtra("InputTitle", "昵称");
        InputActivity input = org.robolectric.Robolectric.buildActivity(InputActivity.class, intent).setup().get();
        EditText edit = input.findViewById(R.id.accountEdit);
        edit.setText("一二三四五六");
        // Six characters are typed but only the first four are kept.
        assertEquals("一二三四", edit.getText().toString());

        click(input, R.id.header_right_txt);
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // Saving finishes with RESULT_OK and returns the trimmed text under InputResult.
        assertEquals("一二三四", shadowOf(input).getResultIntent().getStringExtra("InputResult"));
    }
}
