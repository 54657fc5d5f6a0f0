/*
 * Tests checking in from the main list of merchants, which loads once the device's location is
 * known and puts the nearest one first. A member's tap saves one check-in, shows the merchant in a
 * dialog and marks the row signed, so a second tap only shows a banner. A signed-out tap opens
 * login; a signed-in user who is not a member is shown the member card, and no check-in is saved.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class CheckInTest extends StandInTest {
    /**
     * The user these tests sign in, when they do.
     */
    private static final String PHONE = "13600136000";

    private static MainActivity mainWithList() throws InterruptedException {
        MainActivity main = start(MainActivity.class).get();
        // Five merchants in the list means the location was answered and the list loaded.
        waitUntil(() -> main.coffeeList.size() == 5);
        return main;
    }

    /** Taps the check-in button of the nearest merchant (60 m away). */
    private static void checkInNearest(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.coffeeListView);
        // The first row, the nearest merchant, must be laid out and show its check-in button.
        View button = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkInBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    @Test
    public void aMemberChecksInOncePerDay() throws Exception {
        // Made a member before signing in, so the loaded user already is one.
        server.makeMember(PHONE, 30);
        signedIn(PHONE);
        MainActivity main = mainWithList();

        checkInNearest(main);
        // The check-in dialog is the one holding the merchant's name view.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkInNameText) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("街角咖啡", ((TextView) dialog.findViewById(R.id.checkInNameText)).getText().toString());
        assertEquals("上海市静安区街角路 1 号", ((TextView) dialog.findViewById(R.id.checkInAddressText)).getText().toString());
        List<JSONObject> checkIns = server.checkIns();
        assertEquals(1, checkIns.size());
        assertEquals("1", checkIns.get(0).getString("merchantsId"));
        // The device's latitude is sent as it stands.
        assertEquals(String.valueOf(LAT), checkIns.get(0).getString("lat"));

        // the reloaded list shows it signed: a second tap only says so
        main.startLocationUpdates();
        waitUntil(() -> main.coffeeList.get(0).isSigned());
        // Rows are rebound from the reloaded list before the button is tapped again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        checkInNearest(main);
        assertEquals(main.getString(R.string.already_sign_msg), banner(main));
        // The server still has only the first check-in.
        assertEquals(1, server.checkIns().size());
    }

    @Test
    public void loggedOutOpensLogin() throws Exception {
        MainActivity main = mainWithList();
        checkInNearest(main);
        // startNext fails unless LoginActivity was the next activity started.
        startNext(main, LoginActivity.class);
    }

    @Test
    public void notAMemberOpensTheMemberCard() throws Exception {
        signedIn(PHONE);
        MainActivity main = mainWithList();
        checkInNearest(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.memberCardLayout).getVisibility());
        // Gives any check-in request time to reach the server before the empty list is asserted.
        runFor(500);
        assertTrue(server.checkIns().isEmpty());
    }
}
