/*
 * Checks XApplication.loadUserInfo with a signed-in token saved under userInfo/userTokenKey. The
 * call must report a request in flight at once, then pass the server's reply on to the listener,
 * clear that flag, and keep the user with the signed-in phone.
 */
package com.ralrodex.zmh.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.server.SimpleResponseListener;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import app.util.SharedPrefsUtils;

public class XApplicationTest extends StandInTest {

    @Test
    public void loadingTheUserPassesTheAnswerOn() throws Exception {
        SharedPrefsUtils.putValue("userInfo", "userTokenKey", server.signIn("13300133000"));
        XApplication app = XApplication.getInstance();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        app.loadUserInfo(new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                answer.set(response);
            }
        });
        // Asserted right after the call and before waiting, so the request must still be pending
        // here; the flag is expected false only once the answer has arrived.
        assertTrue(app.isSelfInfoRequesting());

        waitUntil(() -> answer.get() != null);
        assertFalse(app.isSelfInfoRequesting());
        assertEquals("13300133000", app.getUser().getPhone());
        assertEquals("13300133000", answer.get().getJSONObject("data").getString("phone"));
    }
}
