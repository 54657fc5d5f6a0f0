/*
 * Checks that ServerApi.sendRequest sends a full address unchanged rather than joining it to
 * BASE_URL. BASE_URL points elsewhere, yet the request reaches the test server, whose reply for
 * the unknown token carries LOGIN_EXPIRED_CODE.
 */
package com.ralrodex.zmh.server;

import static org.junit.Assert.assertEquals;

import com.ralrodex.zmh.StandInTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class ServerApiTest extends StandInTest {

    @Test
    public void anAbsoluteAddressIsNotPutUnderBaseUrl() throws Exception {
        String other = server.baseUrl();
        // BASE_URL is static and is not restored in this test.
        ServerApi.BASE_URL = "https://localhost:1/elsewhere/";
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        ServerApi.getInstance().sendRequest(other + ApiPaths.userGetPath, Collections.singletonMap("token", "unknown"), 0,
                new SimpleResponseListener() {
                    @Override
                    public void onEvent(JSONObject response) {
                        answer.set(response);
                    }
                });
        waitUntil(() -> answer.get() != null);
        assertEquals(ServerApi.LOGIN_EXPIRED_CODE, answer.get().optInt("code"));
    }
}
