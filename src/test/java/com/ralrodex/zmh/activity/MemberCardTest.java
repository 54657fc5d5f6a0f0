/*
 * Covers buying membership from the main screen's member card. openPayDialog opens the card with
 * the header button, waits for it to appear, and taps the fee layout, which hides it and opens a
 * payment dialog. In the Alipay test an order is created on the server, and the test then decides
 * the outcome itself: it marks the order paid and posts a result message to the activity's
 * handler.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Collections;

public class MemberCardTest extends StandInTest {
    private static final String PHONE = "13700137000";

    private static MainActivity openPayDialog() throws Exception {
        MainActivity main = start(MainActivity.class).get();
        click(main, R.id.header_right_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.memberCardLayout).getVisibility());
        // Waits 500 ms so the card has finished opening before the fee layout is checked and
        // tapped.
        runFor(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.renewalFeeLayout).getVisibility());
        click(main, R.id.renewalFeeLayout);
        assertEquals(View.GONE, main.findViewById(R.id.renewalFeeLayout).getVisibility());
        return main;
    }

    @Test
    public void buyAYearWithAlipay() throws Exception {
        signedIn(PHONE);
        MainActivity main = openPayDialog();
        installAlipay();
        ShadowDialog.getLatestDialog().findViewById(R.id.aliPayLayout).performClick();

        waitUntil(() -> !server.orderCodes().isEmpty());
        String order = server.orderCodes().get(0);
        // The main activity keeps the code of the order it created in orderCode.
        waitUntil(() -> order.equals(main.orderCode));
        // Three seconds later the unpaid answer has changed nothing: the same order is pending and
        // the status still reads as no membership.
        runFor(3000);
        // Alipay's SDK answered: not paid
        assertEquals(order, main.orderCode);
        assertEquals("未开通会员", ((TextView) main.findViewById(R.id.statusText)).getText().toString());

        // the test's own calls: the payment arrives and the pay step reports it
        server.markPaid(order);
        // The order is marked paid on the server before the handler gets the message with what 1
        // and a resultStatus map.
        Message paid = Message.obtain(main.mHandler, 1, Collections.singletonMap("resultStatus", "9000"));
        main.mHandler.sendMessage(paid);

        // A year's purchase is expected to end 365 days from today, shown after the fixed prefix
        // in ISO date form.
        String until = LocalDate.now().plusDays(365).toString();
        waitUntil(() -> ("有效期：" + until).equals(((TextView) main.findViewById(R.id.statusText)).getText().toString()));
        assertEquals(main.getString(R.string.pay_success), banner(main));
        assertTrue(XApplication.getInstance().getUser().isEffective());
    }

    @Test
    public void weChatPayNeedsWeChat() throws Exception {
        signedIn(PHONE);
        MainActivity main = openPayDialog();
        // The month option is chosen before WeChat Pay. With no WeChat installed, only a banner
        // appears and no order is created; orderCodes is non-null but empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.monthItemLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wechatPayLayout).performClick();

        assertEquals("未安装微信", banner(main));
        assertNotNull(server.orderCodes());
        assertTrue(server.orderCodes().isEmpty());
    }
}
