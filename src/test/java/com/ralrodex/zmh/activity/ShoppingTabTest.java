/*
 * Walks the shopping tab from the goods list to a paid order. It covers goods by category with
 * their video, the count control and cart limits on a goods page, the cart dialog,
 * ConfirmOrderActivity with address, postage, member upsell and payment, the order list by status,
 * and the address list with its add form and area chooser. Tests seed the server with addresses
 * and balances, sign in, and then move between activities by clicking and taking the started
 * intent with startNext. Where an activity was started for result, the result is handed back by
 * hand. Amounts show as text in the app but are stored on the server in hundredths: 211.00 shown
 * is 21100 stored.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.GoodsFragment;
import com.ralrodex.zmh.fragment.ShoppingFragment;
import com.ralrodex.zmh.view.AreaChooseView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import u4.CartDialog;

/**
 * The tall screen keeps several list rows bound at once, so positions can be looked up without
 * scrolling.
 */
@Config(qualifiers = "h800dp")
public class ShoppingTabTest extends StandInTest {
    private static final String PHONE = "13300133000";

    /** The goods list of the shopping tab's first category, once it lists its three goods. */
    private static RecyclerView goodsList() throws InterruptedException {
        startNewMain();
        // A GoodsFragment counts only once its goodsList is set and holds three goods, so the wait
        // skips a category still loading.
        waitUntil(() -> ShoppingFragment.getInstance() != null && ShoppingFragment.getInstance().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof GoodsFragment && ((GoodsFragment) f).goodsList != null && ((GoodsFragment) f).goodsList.size() == 3));
        GoodsFragment goods = (GoodsFragment) ShoppingFragment.getInstance().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GoodsFragment && ((GoodsFragment) f).goodsList.size() == 3).findFirst().get();
        RecyclerView list = goods.getView().findViewById(R.id.recyclerView);
        // Position 0 is the category's video header, so a bound position 1 means the first goods
        // row can be clicked.
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    private static GoodsDetailActivity openGoods(RecyclerView list, int position) {
        // Positions from 1 on are goods. The cast of the list's context to an Activity holds
        // because the list lives in NewMainActivity.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return startNext((android.app.Activity) list.getContext(), GoodsDetailActivity.class);
    }

    /** A short tap on the count control's + or − (both act on release). */
    private static void tap(View button) {
        // The up event shares the down time and comes 50 ms later, well short of the 500 ms a hold
        // needs before it repeats, so each tap is one step.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String count(View root) {
        return text(root, R.id.editCountText);
    }

    private static View cartBadge(android.app.Activity activity) {
        return activity.findViewById(R.id.cartCountText);
    }

    @Test
    public void goodsByCategoryUnderTheCategorysVideo() throws Exception {
        RecyclerView list = goodsList();
        TabLayout tabs = ShoppingFragment.getInstance().getView().findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("咖啡豆", tabs.getTabAt(0).getText().toString());
        assertEquals("耶加雪菲 250g", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.nameText));
        assertEquals("曼特宁 250g", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.nameText));
        assertEquals(View.GONE, cartBadge((android.app.Activity) list.getContext()).getVisibility());

        View header = list.findViewHolderForAdapterPosition(0).itemView;
        // Tapping play must start the category video from the server's files/media/shop1.mp4.
        header.findViewById(R.id.playImg).performClick();
        com.pili.pldroid.player.widget.PLVideoTextureView video = header.findViewById(R.id.qiniuVideoView);
        waitUntil(video::isPlaying);
        assertEquals(server.baseUrl() + "files/media/shop1.mp4", video.getMetadata().get("path"));
    }

    @Test
    public void theGoodsDetailCountsAndAddsToTheCart() throws Exception {
        signedIn(PHONE);
        GoodsDetailActivity detail = openGoods(goodsList(), 1);
        assertEquals("耶加雪菲 250g", text(detail, R.id.goodsNameText));
        // The price text shows both the normal and the member price. limitText is gone because
        // this goods has no per-order limit.
        assertEquals("¥68.00 会员¥58.00", text(detail, R.id.goodsPriceText));
        assertEquals(View.GONE, detail.findViewById(R.id.limitText).getVisibility());

        View counts = detail.findViewById(R.id.goodsCountView);
        // Count steps: + from 1 gives 2. Two − taps give 1, since the count stops at 1. +20 gives
        // 21. Five +100 taps reach 500 and stop there instead of going to 521.
        tap(counts.findViewById(R.id.addCountBtn));
        assertEquals("2", count(counts));
        tap(counts.findViewById(R.id.cutCountBtn));
        tap(counts.findViewById(R.id.cutCountBtn));
        assertEquals("1", count(counts));
        click(detail, R.id.add20Btn);
        assertEquals("21", count(counts));
        for (int i = 0; i < 5; i++) {
            click(detail, R.id.add100Btn);
        }
        assertEquals("500", count(counts));
        // One tap takes 500 to 499. The hold then repeats every 100 ms after 500 ms, and the wait
        // for 496 needs several of those repeats.
        tap(counts.findViewById(R.id.cutCountBtn));
        // held: a step every 100 ms from 500 ms on
        long now = SystemClock.uptimeMillis();
        View cut = counts.findViewById(R.id.cutCountBtn);
        cut.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitUntil(() -> Integer.parseInt(count(counts)) <= 496);
        cut.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 0, 0, 0));

        // Back at 500, adding is refused with the stock toast and nothing reaches the cart, so the
        // badge stays hidden.
        for (int i = 0; i < 5; i++) {
            click(detail, R.id.add100Btn);
        }
        click(detail, R.id.addInShoppingCartBtn);
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cartBadge(detail).getVisibility());

        int clicks = 0;
        // Taps down to 3. Going from 500 to 3 takes 497 taps, and the bound of 600 stops the loop
        // if the count never reaches 3.
        while (!count(counts).equals("3")) {
            tap(counts.findViewById(R.id.cutCountBtn));
            assertTrue(++clicks < 600);
        }
        click(detail, R.id.addInShoppingCartBtn);
        // The badge and the cart entry for goods 101 must both hold 3.
        assertEquals("3", text(detail, R.id.cartCountText));
        assertEquals(3, XApplication.getInstance().getCart().get("101").getCount());

        click(detail, R.id.shoppingCartView);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CartDialog);
        // Buying from the page starts ConfirmOrderActivity for result as a speed buy of 3.
        click(detail, R.id.buyBtn);
        Intent buy = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmOrderActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("isSpeedBuy", false));
        assertEquals(3, buy.getIntExtra("count", 0));
    }

    @Test
    public void addingRefusesOverTheLimitTheMemberLevelAndLoggedOut() throws Exception {
        RecyclerView list = goodsList();
        GoodsDetailActivity limited = openGoods(list, 2);
        // The goods at position 2 shows a limit of three per order.
        assertEquals("    每单限购3件", text(limited, R.id.limitText));
        // While logged out, adding opens LoginActivity instead of the cart.
        click(limited, R.id.addInShoppingCartBtn);
        startNext(limited, LoginActivity.class);

        signedIn(PHONE);
        // 1 + 20 = 21 is over the limit of 3, so the limit toast is shown.
        click(limited, R.id.add20Btn);
        click(limited, R.id.addInShoppingCartBtn);
        assertEquals("每单限购3件", ShadowToast.getTextOfLatestToast());

        // The goods at position 3 is for level-1 members only. After all three refusals the cart
        // is still empty.
        GoodsDetailActivity membersOnly = openGoods(list, 3);
        click(membersOnly, R.id.addInShoppingCartBtn);
        assertEquals("限1级会员购买", ShadowToast.getTextOfLatestToast());
        assertTrue(XApplication.getInstance().getCart().isEmpty());
    }

    @Test
    public void theCartChecksOutTheTickedGoodsWithARemark() throws Exception {
        server.addAddress(PHONE, "王小明", "13300133001", "南京西路 100 号");
        server.setBalance(PHONE, 200000);
        signedIn(PHONE);
        RecyclerView list = goodsList();
        NewMainActivity main = (NewMainActivity) list.getContext();
        GoodsDetailActivity first = openGoods(list, 1);
        // The cart gets 21 of goods 101 (1 + 20) and 1 of goods 102, which makes a badge of 22
        // once refreshCart recounts.
        click(first, R.id.add20Btn);
        click(first, R.id.addInShoppingCartBtn);
        GoodsDetailActivity second = openGoods(list, 2);
        click(second, R.id.addInShoppingCartBtn);
        ShoppingFragment.getInstance().refreshCart();
        assertEquals("22", text(main, R.id.cartCountText));

        click(main, R.id.shoppingCartView);
        CartDialog cart = (CartDialog) ShadowDialog.getLatestDialog();
        LinearLayout rows = cart.findViewById(R.id.cartGoodsList);
        assertEquals(2, rows.getChildCount());
        // With no row ticked, checkout leaves the dialog open.
        cart.findViewById(R.id.cartCheckoutBtn).performClick();
        assertTrue(cart.isShowing());

        // The second row holds one item, so − removes the row and goods 102 leaves the cart.
        tap(rows.getChildAt(1).findViewById(R.id.cutCountBtn));
        assertEquals(1, rows.getChildCount());
        assertFalse(XApplication.getInstance().getCart().containsKey("102"));
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.cartGoodsCheck)).setChecked(true);
        ((EditText) cart.findViewById(R.id.cartRemarkEdit)).setText("请磨成粉");
        // Checkout with the ticked row and a remark closes the dialog, and the badge then shows
        // the 21 that remain.
        cart.findViewById(R.id.cartCheckoutBtn).performClick();
        assertFalse(cart.isShowing());
        assertEquals("21", text(main, R.id.cartCountText));

        Intent checkout = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started before, so intents are drained until the one for
        // ConfirmOrderActivity appears; an empty queue would make this throw.
        while (!checkout.getComponent().getClassName().equals(ConfirmOrderActivity.class.getName())) {
            checkout = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("请磨成粉", checkout.getStringExtra("remark"));
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, checkout).setup().get();
        ViewGroup lines = confirm.findViewById(R.id.goodsParentLayout);
        assertEquals(1, lines.getChildCount());
        assertEquals("x21", text(lines.getChildAt(0), R.id.countText));
        // 21 × 68.00 = 1428.00.
        assertEquals("1428.00", text(confirm, R.id.amountText));
        assertEquals("请磨成粉", text(confirm, R.id.remarksEdit));

        // the member upsell by balance keeps the cart's goods, now at the member price
        buyAMonthByBalance(confirm);
        // Once the member card is bought, the member price applies: 21 × 58.00 = 1218.00.
        waitUntil(() -> "1218.00".equals(text(confirm, R.id.amountText)));
        chooseFirstAddress(confirm);
        // Postage is 25.0 for 21 items, against 7.0 for three items in the other tests.
        waitUntil(() -> "25.0".equals(text(confirm, R.id.postageText)));
        payBy(confirm, 3);
        waitUntil(confirm::isFinishing);
        JSONObject order = server.goodsOrders(PHONE).get(0);
        // Status 4 follows payment by balance. The order left unpaid in the pay-later test has
        // status 1.
        assertEquals(4, order.getInt("orderStatus"));
        assertEquals("请磨成粉", order.getString("remarks"));
        assertEquals(21, order.getJSONArray("shopGoodsList").getJSONObject(0).getInt("shopNum"));
    }

    /** ConfirmOrderActivity for three of goods 101, from its detail page. */
    private ConfirmOrderActivity confirmThree() throws Exception {
        GoodsDetailActivity detail = openGoods(goodsList(), 1);
        // Two + taps take the count from 1 to 3, so the confirmed amount is 3 × 68.00 = 204.00.
        tap(detail.findViewById(R.id.goodsCountView).findViewById(R.id.addCountBtn));
        tap(detail.findViewById(R.id.goodsCountView).findViewById(R.id.addCountBtn));
        // Adding before buying leaves goods 101 in the cart, which
        // confirmingWithAnAddressAndItsPostagePaysByBalance checks afterwards.
        click(detail, R.id.addInShoppingCartBtn);
        click(detail, R.id.buyBtn);
        return startNext(detail, ConfirmOrderActivity.class);
    }

    /** Chooses the first address through the address list, as the address row opens it. */
    private static void chooseFirstAddress(ConfirmOrderActivity confirm) throws Exception {
        click(confirm, R.id.targetAddress);
        // Peeking keeps the request intent, which receiveResult needs to deliver the list's result
        // back.
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(confirm).peekNextStartedActivityForResult();
        MyAddressListActivity addresses = startNext(confirm, MyAddressListActivity.class);
        RecyclerView list = addresses.findViewById(R.id.recyclerView);
        // With one address saved the list has two items: the address and one more row, as an empty
        // list still counts 1 in the address test.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping an address must finish the list with its result set.
        assertTrue(addresses.isFinishing());
        shadowOf(confirm).receiveResult(choose.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
    }

    /** The member upsell: a month, paid by balance. */
    private static void buyAMonthByBalance(ConfirmOrderActivity confirm) {
        click(confirm, R.id.buyMemberLbl);
        Dialog options = ShadowDialog.getLatestDialog();
        // The month option followed by the balance button pays for the card at once.
        options.findViewById(R.id.monthItemLayout).performClick();
        options.findViewById(R.id.balancePayLayout).performClick();
    }

    private static void payBy(ConfirmOrderActivity confirm, int way) {
        click(confirm, R.id.buyBtn);
        Dialog pay = ShadowDialog.getLatestDialog();
        // Way 3 is the balance option, 2 the aliPayLayout option, and any other value the
        // wechatPayLayout option.
        pay.findViewById(way == 3 ? R.id.balancePayLayout : way == 2 ? R.id.aliPayLayout : R.id.wechatPayLayout).performClick();
    }

    @Test
    public void confirmingWithAnAddressAndItsPostagePaysByBalance() throws Exception {
        server.addAddress(PHONE, "王小明", "13300133001", "南京西路 100 号");
        server.setBalance(PHONE, 30000);
        signedIn(PHONE);
        ConfirmOrderActivity confirm = confirmThree();
        assertEquals("204.00", text(confirm, R.id.amountText));
        assertEquals(confirm.getString(R.string.buy_member3), text(confirm, R.id.buyMemberLbl));

        // Buying without an address is refused with a toast before any order is made.
        click(confirm, R.id.buyBtn);
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

        chooseFirstAddress(confirm);
        assertEquals("王小明", text(confirm, R.id.nameText));
        // Postage 7.0 loads after the address is chosen, and 204.00 + 7.0 = 211.00.
        waitUntil(() -> "7.0".equals(text(confirm, R.id.postageText)));
        assertEquals("211.00", text(confirm, R.id.totalPriceText));

        payBy(confirm, 1);
        // Way 1 picks the wechatPayLayout option, which is refused here with a not-installed
        // toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        payBy(confirm, 3);
        waitUntil(confirm::isFinishing);
        startNext(confirm, MyOrderListActivity.class);
        JSONObject order = server.goodsOrders(PHONE).get(0);
        assertEquals(4, order.getInt("orderStatus"));
        // The 211.00 total is stored as 21100, and the balance drops from 30000 to 8900.
        assertEquals(21100, order.getInt("sum"));
        assertEquals(30000 - 21100, server.user(PHONE).getInt("balance"));
        assertEquals(3, order.getJSONArray("shopGoodsList").getJSONObject(0).getInt("shopNum"));
        // bought at once, not from the cart: the cart keeps what was added to it
        assertEquals(1, XApplication.getInstance().getCart().size());
    }

    @Test
    public void tooLittleBalanceIsRefusedAndAnAlipayOrderWaitsToBePaid() throws Exception {
        server.addAddress(PHONE, "王小明", "13300133001", "南京西路 100 号");
        server.setBalance(PHONE, 1000);
        signedIn(PHONE);
        installAlipay();
        ConfirmOrderActivity confirm = confirmThree();
        chooseFirstAddress(confirm);
        waitUntil(() -> "7.0".equals(text(confirm, R.id.postageText)));

        // A balance of 1000 is below 21100, so balance pay is refused with no_money and no order
        // is created.
        payBy(confirm, 3);
        assertEquals(confirm.getString(R.string.no_money), ShadowToast.getTextOfLatestToast());
        assertTrue(server.goodsOrders(PHONE).isEmpty());

        // The aliPayLayout option creates an order with status 1 and leaves the page open, even
        // after 2 s.
        payBy(confirm, 2);
        waitUntil(() -> server.goodsOrders(PHONE).size() == 1);
        runFor(2000);
        assertFalse(confirm.isFinishing());
        JSONObject order = server.goodsOrders(PHONE).get(0);
        assertEquals(1, order.getInt("orderStatus"));

        // the payment arrives, and the user is back: the order is queried and found paid
        server.markPaid(order.getString("orderCode"));
        // onPayResult makes the page query the order. Because the order was marked paid first, the
        // page finishes with pay_success.
        confirm.onPayResult();
        waitUntil(confirm::isFinishing);
        assertEquals(confirm.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMemberUpsellBuysACardThenMemberPricesApply() throws Exception {
        server.setBalance(PHONE, 40000);
        signedIn(PHONE);
        ConfirmOrderActivity confirm = confirmThree();
        assertEquals("204.00", text(confirm, R.id.amountText));

        // The month card takes 6900 from the balance. Once the user is effective, the amount
        // becomes 3 × 58.00 = 174.00 and the label switches from buy_member3 to buy_member2.
        buyAMonthByBalance(confirm);
        waitUntil(() -> "174.00".equals(text(confirm, R.id.amountText)));
        assertEquals(confirm.getString(R.string.buy_member2), text(confirm, R.id.buyMemberLbl));
        assertEquals(40000 - 6900, server.user(PHONE).getInt("balance"));
        assertEquals(1, server.user(PHONE).getInt("isEffective"));
    }

    @Test
    public void myOrdersAreListedByStatus() throws Exception {
        server.addAddress(PHONE, "王小明", "13300133001", "南京西路 100 号");
        server.setBalance(PHONE, 30000);
        signedIn(PHONE);
        ConfirmOrderActivity confirm = confirmThree();
        chooseFirstAddress(confirm);
        waitUntil(() -> "7.0".equals(text(confirm, R.id.postageText)));
        payBy(confirm, 3);
        waitUntil(confirm::isFinishing);
        String orderCode = server.goodsOrders(PHONE).get(0).getString("orderCode");

        MyOrderListActivity orders = startNext(confirm, MyOrderListActivity.class);
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(orderCode, text(list.findViewHolderForAdapterPosition(0).itemView, R.id.orderNoText));
        // The row shows the order code, and the goods with their count, ×3.
        assertEquals("耶加雪菲 250g ×3", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.goodsText));

        click(orders, R.id.alreadySendText);
        // Switching to the shipped tab makes the second list request. The 300 ms after it lets the
        // empty result be bound.
        waitUntil(() -> server.requests("app/api/shopOrder/list") == 2);
        runFor(300);
        assertEquals(0, list.getAdapter().getItemCount());

        // shipped since: a pull empties the waiting tab
        click(orders, R.id.waitSendText);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        server.ship(orderCode);
        pull(orders.findViewById(R.id.refreshLayout));
        // Reselecting the waiting tab is request 3 and the pull is request 4. The order, now
        // shipped, leaves the waiting tab empty.
        waitUntil(() -> server.requests("app/api/shopOrder/list") == 4);
        runFor(300);
        assertEquals(0, list.getAdapter().getItemCount());

        // the other tab chosen while the shipped one still loads shows its own orders
        MyOrderListActivity shipped = Robolectric.buildActivity(MyOrderListActivity.class,
                new Intent().putExtra("isShowAlreadySend", true)).setup().get();
        RecyclerView shippedList = shipped.findViewById(R.id.recyclerView);
        waitUntil(() -> shippedList.getAdapter().getItemCount() == 1);
        shipped.findViewById(R.id.waitSendText).performClick();
        shipped.findViewById(R.id.alreadySendText).performClick();
        shipped.findViewById(R.id.waitSendText).performClick();
        // The new activity's first load is request 5 and the three taps are requests 6 to 8. The
        // list must end with the last tap's result, the waiting tab, which is empty, not the
        // shipped tab's one order.
        waitUntil(() -> server.requests("app/api/shopOrder/list") == 8);
        runFor(300);
        assertEquals(0, shippedList.getAdapter().getItemCount());
    }

    @Test
    public void anAddressAddedThroughTheAreaChooserIsListed() throws Exception {
        signedIn(PHONE);
        MyAddressListActivity addresses = start(MyAddressListActivity.class).get();
        RecyclerView list = addresses.findViewById(R.id.recyclerView);
        // With no address saved, the list's only row, at position 0, opens the add form.
        waitUntil(() -> server.requests("app/api/address/list") == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(addresses).peekNextStartedActivityForResult();
        AddAddressActivity form = startNext(addresses, AddAddressActivity.class);

        ((EditText) form.findViewById(R.id.nameEdit)).setText("李雷");
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("1330013300");
        ((EditText) form.findViewById(R.id.detailAddressEdit)).setText("愚园路 8 号");
        // A ten-digit phone is refused. The eleven-digit phone then passes on to the area check.
        click(form, R.id.header_right_txt);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("13300133002");
        click(form, R.id.header_right_txt);
        assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());

        // Level 0 picks a province, 1 a city and 2 a district, and tapping area1Text goes back to
        // level 0.
        click(form, R.id.areaChooseLayout);
        chooseArea(form, 0, "上海市");
        chooseArea(form, 1, "上海市");
        // back to the provinces: the next level lists the cities of the province chosen now
        chooser(form).findViewById(R.id.area1Text).performClick();
        chooseArea(form, 0, "江苏省");
        chooseArea(form, 1, "南京市");
        chooseArea(form, 2, "玄武区");
        assertEquals("江苏省南京市玄武区", text(form, R.id.areaAddressText));
        // The 300 ms lets the chooser close before it is opened again.
        runFor(300);

        click(form, R.id.areaChooseLayout);
        chooseArea(form, 0, "江苏省");
        chooseArea(form, 1, "南京市");
        // swiped back to the provinces: the next level lists the cities of the province chosen now
        ((androidx.viewpager.widget.ViewPager) chooser(form).findViewById(R.id.areaViewPager)).setCurrentItem(0);
        chooseArea(form, 0, "上海市");
        chooseArea(form, 1, "上海市");
        chooseArea(form, 2, "静安区");
        assertEquals("上海市上海市静安区", text(form, R.id.areaAddressText));
        click(form, R.id.header_right_txt);
        waitUntil(form::isFinishing);
        // Saving finishes the form and stores the new address, with its phone, on the server.
        assertEquals("13300133002", server.addresses(PHONE).get(0).getString("phone"));

        // The form's result is handed to the list by hand, and the list then reloads with the new
        // address first.
        addresses.onActivityResult(add.requestCode, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("上海市上海市静安区愚园路 8 号", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.addressText));

        // manage mode: a tap deletes
        click(addresses, R.id.header_right_txt);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteText).getVisibility());
        // In manage mode a tap deletes the address on the server and leaves only the extra row.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil(() -> server.addresses(PHONE).isEmpty());
        waitUntil(() -> list.getAdapter().getItemCount() == 1);

        // saved elsewhere: a pull and the end of the list bring them all, 100 a page
        for (int i = 0; i < 101; i++) {
            server.addAddress(PHONE, "王小明", "13300133001", "南京西路 " + i + " 号");
        }
        pull(addresses.findViewById(R.id.refreshLayout));
        // 101 addresses: the first page of 100 plus the extra row make 101 items. Scrolling to
        // position 100 loads the last address, which makes 102.
        waitUntil(() -> list.getAdapter().getItemCount() == 101);
        list.scrollToPosition(100);
        waitUntil(() -> list.getAdapter().getItemCount() == 102);
        // deleted elsewhere: a pull empties the list
        server.addresses(PHONE).clear();
        pull(addresses.findViewById(R.id.refreshLayout));
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    private static AreaChooseView chooser(AddAddressActivity form) {
        ViewGroup root = form.findViewById(R.id.rootLayout);
        // Relies on the chooser being rootLayout's last child; the cast fails if some other view
        // is last.
        return (AreaChooseView) root.getChildAt(root.getChildCount() - 1);
    }

    /** Taps the area with this name on the chooser's page of this level. */
    private static void chooseArea(AddAddressActivity form, int level, String name) throws Exception {
        androidx.viewpager.widget.ViewPager pager = chooser(form).findViewById(R.id.areaViewPager);
        waitUntil(() -> pager.getCurrentItem() == level);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the
        // page for this level is found by that tag.
        androidx.fragment.app.Fragment page = form.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.areaViewPager + ":" + level);
        RecyclerView areas = page.getView().findViewById(R.id.recyclerView);
        // Only bound children are searched, so the name must be among the rows laid out. The wait
        // covers a page that is still loading its areas.
        waitUntil(() -> {
            for (int i = 0; i < areas.getChildCount(); i++) {
                if (name.equals(text(areas.getChildAt(i), R.id.nameText))) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < areas.getChildCount(); i++) {
            if (name.equals(text(areas.getChildAt(i), R.id.nameText))) {
                areas.getChildAt(i).performClick();
                return;
            }
        }
    }
}
