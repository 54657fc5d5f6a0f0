/*
 * Exercises the person tab and the screens it opens. This covers profile display, summary and
 * avatar edits, and membership bought from balance or confirmed through the WeChat pay entry. It
 * also covers merchant withdrawal and membership opening, the about-us pages with account removal,
 * check-in records, and logging out and back in. Tests seed the server object with a balance, shop
 * or membership, sign in, open a screen, and act through clicks and dialogs. They then check
 * views, toasts and server records. Money values are integers in hundredths: a balance of 10000
 * shows as 100.00.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.SharedPrefsUtils;
import dialog.ConfirmDialog;
import dialog.MemberOptionsDialog;

/**
 * Robolectric qualifier giving every test here an 800dp-tall screen.
 */
@Config(qualifiers = "h800dp")
public class PersonTabTest extends StandInTest {
    /**
     * Signed-in account; other phones appear only as membership targets.
     */
    private static final String PHONE = "13200132000";

    /** The newest confirm dialog, answered yes. */
    private static void confirm() {
        // Takes the newest ConfirmDialog, so the dialog must already be showing when this is
        // called.
        latest(ConfirmDialog.class).findViewById(R.id.confirmOkBtn).performClick();
    }

    /** The newest confirm dialog's message. */
    private static String message() {
        // Reads the message of the same newest ConfirmDialog that confirm would answer.
        return ((TextView) latest(ConfirmDialog.class).findViewById(R.id.confirmMsgText)).getText().toString();
    }

    @Test
    public void theTabShowsTheProfileAndTakesANewSummary() throws Exception {
        NewMainActivity loggedOut = openTab(R.id.tabPersonLayout);
        // Logged out, the account button offers login, the level is Lv0 and the logout button is
        // gone.
        assertEquals(loggedOut.getString(R.string.login), text(loggedOut, R.id.accountBtn));
        assertEquals("Lv0", text(loggedOut, R.id.selfLevelText));
        assertEquals(View.GONE, loggedOut.findViewById(R.id.logoutBtn).getVisibility());

        signedIn(PHONE);
        // marked visible by a pager before its view is made, with the user known: nothing to paint yet
        new com.ralrodex.zmh.fragment.PersonFragment().setUserVisibleHint(true);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        // The default nickname ends in the phone's last four digits, 2000 here.
        assertEquals("用户2000", text(main, R.id.nicknameText));
        assertEquals(PHONE, text(main, R.id.phoneText));
        assertEquals("未开通会员", text(main, R.id.cardStatusText));
        assertEquals(main.getString(R.string.logout), text(main, R.id.accountBtn));

        click(main, R.id.summaryLayout);
        // peek leaves the pending request for startNext to take, while keeping its intent for
        // receiveResult. Summary editing passes 100 as the WebUrlKey extra.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(100, request.intent.getIntExtra("WebUrlKey", 0));
        InputActivity input = startNext(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.accountEdit)).setText("爱喝手冲");
        click(input, R.id.header_right_txt);
        // The input screen's result goes back to main as the framework would deliver it.
        shadowOf(main).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The tab shows the new summary at once; the app's user and the server's signInfo catch up
        // asynchronously.
        assertEquals("爱喝手冲", text(main, R.id.summaryText));
        waitUntil(() -> "爱喝手冲".equals(XApplication.getInstance().getUser().getSummary()));
        assertEquals("爱喝手冲", server.user(PHONE).optString("signInfo"));

        // an avatar the crop screen left pending is saved when the tab comes back
        XApplication.getInstance().getUser().setExtraInfo(server.baseUrl() + "files/shop1.jpg");
        ActivityController<NewMainActivity> again = startNewMain();
        click(again.get(), R.id.tabPersonLayout);
        // Pausing and resuming with the person tab selected triggers the upload of the pending
        // avatar URL.
        again.pause().resume();
        waitUntil(() -> (server.baseUrl() + "files/shop1.jpg").equals(server.user(PHONE).optString("headImg")));
    }

    @Test
    public void aMonthByBalanceShowsTheNewExpiryAndIsRecorded() throws Exception {
        // 10000 hundredths gives 100.00 of balance.
        server.setBalance(PHONE, 10000);
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        click(main, R.id.memberLayout);
        Dialog options = latest(MemberOptionsDialog.class);
        // Choosing the month item, then paying from balance, completes the purchase with no
        // payment app.
        options.findViewById(R.id.monthItemLayout).performClick();
        options.findViewById(R.id.balancePayLayout).performClick();

        waitUntil(() -> text(main, R.id.cardStatusText).startsWith("有效期："));
        assertEquals(main.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // Membership raises the level to Lv1, and the month price of 6900 (69.00) is taken from
        // the balance.
        assertEquals("Lv1", text(main, R.id.selfLevelText));
        assertEquals(10000 - 6900, server.user(PHONE).getInt("balance"));

        click(main, R.id.rechargeLayout);
        RechargeListActivity records = startNext(main, RechargeListActivity.class);
        RecyclerView list = records.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("会员月卡", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.titleText));
        // The purchase appears as one record, with -69.00 matching the 6900 deduction.
        assertEquals("-69.00", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.amountText));
    }

    @Test
    public void tooLittleBalanceIsRefused() throws Exception {
        // A balance of 100 (1.00) cannot pay for membership.
        server.setBalance(PHONE, 100);
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        click(main, R.id.memberLayout);
        latest(MemberOptionsDialog.class).findViewById(R.id.balancePayLayout).performClick();

        assertEquals(main.getString(R.string.no_money), ShadowToast.getTextOfLatestToast());
        // No createOrder request was made, so the refusal happens before any order exists.
        assertEquals(0, server.requests("app/api/order/createOrder"));
    }

    /** The intent WeChat starts the app's pay entry with, carrying this payment response. */
    private static Intent fromWeChat(int errCode) {
        // The payment response is serialized into a Bundle in the form the WeChat SDK expects.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send starts the target activity through the application context, which the shadow
        // records; the test takes that intent and adds the token under wx_token_key.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void aPaymentWeChatReportsDoneIsCheckedWithTheServer() throws Exception {
        signedIn(PHONE);
        installAlipay();
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        click(main, R.id.memberLayout);
        latest(MemberOptionsDialog.class).findViewById(R.id.aliPayLayout).performClick();
        // Choosing aliPayLayout creates exactly one order, but membership stays off until payment
        // is confirmed.
        waitUntil(() -> server.orderCodes().size() == 1);
        runFor(1000);
        assertEquals("未开通会员", text(main, R.id.cardStatusText));

        // An errCode of -1 leads to no order check within two seconds.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(-1)).setup();
        runFor(2000);
        assertEquals(0, server.requests("app/api/order/selectOrder"));

        // Once the server marks the order paid, errCode 0 makes the entry finish, query the order
        // once, and update the tab to an expiry date.
        server.markPaid(server.orderCodes().get(0));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(0)).setup().get();
        assertTrue(entry.isFinishing());
        waitUntil(() -> server.requests("app/api/order/selectOrder") == 1);
        waitUntil(() -> text(main, R.id.cardStatusText).startsWith("有效期："));
    }

    @Test
    public void aMerchantWithdrawsWithinTheBalance() throws Exception {
        // Gives the account a shop in category "1" with a 0.8 discount and a 5 percent service
        // fee, as the later texts show.
        server.openShop(PHONE, "1", 0.8, 2, 5);
        server.setBalance(PHONE, 10000);
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        click(main, R.id.merchantCenterLayout);
        MerchantCenterActivity center = startNext(main, MerchantCenterActivity.class);
        assertEquals("100.00", text(center, R.id.balanceText));
        click(center, R.id.withdrawBtn);
        DrawCashActivity draw = startNext(center, DrawCashActivity.class);
        // The withdrawable amount equals the whole balance, 100.00.
        assertEquals(draw.getString(R.string.can_withdraw_amount) + " 100.00", text(draw, R.id.totalAmountText));
        assertEquals(draw.getString(R.string.service_money) + ": 5.0%", text(draw, R.id.serviceText));

        EditText money = draw.findViewById(R.id.moneyEdit);
        // 200.00 exceeds 100.00 and is refused by a toast before any confirm dialog.
        money.setText("200");
        click(draw, R.id.rechargeBtn);
        assertEquals("输入金额超过余额", ShadowToast.getTextOfLatestToast());
        // 30.00 passes, and the confirm dialog shows the withdraw_msg string.
        money.setText("30");
        click(draw, R.id.rechargeBtn);
        waitUntil(() -> latest(ConfirmDialog.class) != null && latest(ConfirmDialog.class).isShowing());
        assertEquals(draw.getString(R.string.withdraw_msg), message());
        confirm();
        assertTrue(draw.isFinishing());
        // 10000 - 3000 = 7000 remains after withdrawing 30.00.
        assertEquals(7000, server.user(PHONE).getInt("balance"));
        waitUntil(() -> XApplication.getInstance().getUser().getBalance() == 7000);
        // A fresh MerchantCenterActivity is set up after the withdrawal, while the earlier center
        // is reused for the orders check below.
        Robolectric.buildActivity(MerchantCenterActivity.class).setup();

        RechargeListActivity records = start(RechargeListActivity.class).get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The withdrawal is recorded as one entry in the recharge list.
        assertEquals("提现", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.titleText));

        click(center, R.id.ordersBtn);
        // The orders button starts MerchantOrdersActivity.
        assertEquals(MerchantOrdersActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAShopTheMerchantCenterShowsWhomToContact() throws Exception {
        signedIn(PHONE);
        MerchantCenterActivity center = start(MerchantCenterActivity.class).get();
        // With no shop the balance reads 0.00.
        assertEquals("0.00", text(center, R.id.balanceText));

        click(center, R.id.withdrawBtn);
        // Both merchant actions show an explanatory confirm dialog instead of opening a screen,
        // which the null next activity confirms.
        assertTrue(message().startsWith("还未开通线下店铺合作"));
        click(center, R.id.opeVipBtn);
        assertTrue(message().startsWith("还未获得为其他用户开通会员资格"));
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void aMerchantOpensAMembershipForAnotherPhone() throws Exception {
        server.openShop(PHONE, "1", 0.8, 2, 5);
        server.setBalance(PHONE, 10000);
        signedIn(PHONE);
        MerchantCenterActivity center = start(MerchantCenterActivity.class).get();
        click(center, R.id.opeVipBtn);
        OpenMemberActivity open = startNext(center, OpenMemberActivity.class);
        // The shop's 0.8 discount is shown as 8.0 with the discount suffix.
        assertEquals("8.0折", text(open, R.id.discountText));

        EditText phone = open.findViewById(R.id.phoneEdit);
        // A five-digit number fails the phone check before the payment options appear.
        phone.setText("12345");
        click(open, R.id.buyBtn);
        assertEquals(open.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());

        phone.setText("13200132099");
        click(open, R.id.buyBtn);
        Dialog options = latest(MemberOptionsDialog.class);
        // The member price for the other phone is discounted: 6900 × 0.8 = 5520, shown as 55.20.
        assertEquals(open.getString(R.string.month) + "/55.20", ((TextView) options.findViewById(R.id.monthPriceText)).getText().toString());
        options.findViewById(R.id.monthItemLayout).performClick();
        options.findViewById(R.id.balancePayLayout).performClick();
        // Clearing the phone field marks a finished purchase.
        waitUntil(() -> phone.getText().length() == 0);
        assertEquals(open.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // The target phone becomes a member. The merchant pays 5520, leaving 4480, gets a vipQuota
        // of 1, and stays a non-member itself.
        assertEquals(1, server.user("13200132099").getInt("isEffective"));
        assertEquals(10000 - 5520, server.user(PHONE).getInt("balance"));
        assertEquals(1, server.user(PHONE).getInt("vipQuota"));
        assertEquals(0, server.user(PHONE).getInt("isEffective"));
    }

    @Test
    public void aboutUsShowsTheVersionAndThePagesAndRemovesTheAccount() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        click(main, R.id.aboutUsText);
        AboutUsActivity about = startNext(main, AboutUsActivity.class);
        // The version text has a leading space before V1.0.
        assertEquals(" V1.0", text(about, R.id.versionText));

        click(about, R.id.privacyPolicyLayout);
        Intent privacy = shadowOf(about).getNextStartedActivity();
        // The policy pages open with their full URL as a string WebUrlKey extra under the server's
        // static path, unlike the int code used for input screens.
        assertEquals(server.baseUrl() + "static/privacy.html", privacy.getStringExtra("WebUrlKey"));
        click(about, R.id.treatyLayout);
        assertEquals(server.baseUrl() + "static/treaty.html", shadowOf(about).getNextStartedActivity().getStringExtra("WebUrlKey"));

        // Removing the account after confirming deletes the server user, clears the token in
        // memory and in stored preferences, and returns the person tab to its login state.
        click(about, R.id.removeAccountLayout);
        confirm();
        waitUntil(about::isFinishing);
        assertNull(server.user(PHONE));
        assertNull(XApplication.getInstance().getToken());
        assertEquals("", SharedPrefsUtils.getString("userInfo", "userTokenKey"));
        assertEquals(main.getString(R.string.login), text(main, R.id.accountBtn));
    }

    @Test
    public void myCheckInsAreListed() throws Exception {
        // Seeds the account as a member so that checking in is allowed.
        server.makeMember(PHONE, 30);
        signedIn(PHONE);
        MainActivity program = start(MainActivity.class).get();
        // MainActivity loads five shops into coffeeList.
        waitUntil(() -> program.coffeeList.size() == 5);
        RecyclerView shops = program.findViewById(R.id.coffeeListView);
        // Checking in at the first row records one check-in on the server.
        shops.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkInBtn).performClick();
        waitUntil(() -> server.checkIns().size() == 1);

        MySignRecordActivity records = start(MySignRecordActivity.class).get();
        RecyclerView list = records.findViewById(R.id.signRecordView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The record names the shop checked in at, the first row of the list.
        assertEquals("街角咖啡", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nameText));
    }

    @Test
    public void loggingOutAndInFromTheTab() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabPersonLayout);
        // Logging out takes a confirm. It then clears the token and the shown phone, and
        // isLoggedIn turns false.
        click(main, R.id.accountBtn);
        confirm();

        waitUntil(() -> main.getString(R.string.login).equals(text(main, R.id.accountBtn)));
        assertNull(XApplication.getInstance().getToken());
        assertEquals("", text(main, R.id.phoneText));
        assertFalse(XApplication.getInstance().isLoggedIn());

        click(main, R.id.accountBtn);
        LoginActivity login = startNext(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.accountEdit)).setText(PHONE);
        // The server issues a code for the phone after sendCodeBtn, and typing it lets login
        // finish.
        click(login, R.id.sendCodeBtn);
        waitUntil(() -> server.codeFor(PHONE) != null);
        ((EditText) login.findViewById(R.id.codeEdit)).setText(server.codeFor(PHONE));
        click(login, R.id.loginBtn);
        waitUntil(login::isFinishing);
        // Returning from login refreshes the open tab with the phone and the logout label.
        waitUntil(() -> PHONE.equals(text(main, R.id.phoneText)));
        assertEquals(main.getString(R.string.logout), text(main, R.id.accountBtn));
    }
}
