/*
 * Drives checkout for a set of goods, which is either one item passed in the launching intent or
 * the whole shared cart. It also sells a membership upgrade from the same screen. renderGoodsList
 * sums the total and item count, and queryPostage uses that count with the selected address to
 * fetch postage, so the buy button stays blocked until both are known. A goods order or member
 * order is created on the server and paid by balance, by the WeChat SDK or by the Alipay SDK. The
 * outcome of an external payment comes back through onPayResult or payHandler, and then the order
 * is queried by the orderCode saved when it was created.
 */
package com.ralrodex.zmh.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PayResultListener;
import app.dialog.PayDialog;
import dialog.MemberOptionsDialog;
import model.AddressItem;
import v4.CartGoods;
import app.model.UserInfo;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

public class ConfirmOrderActivity extends BaseActivity implements PayResultListener {
    /**
     * Goods being bought, keyed by goods id. It is a new one-entry map in speed-buy mode and
     * otherwise the application's cart map itself, so changes to the cart show up here.
     */
    Map<String, CartGoods> goodsMap;
    /**
     * Sum of count times unit price, using the member price when the user is an effective member.
     * It is recomputed and rounded by renderGoodsList and is in the same units as CartGoods
     * prices, before AppUtils.toFen is applied.
     */
    private float goodsTotal;
    /**
     * True when the launching intent carries a single item instead of using the cart. A successful
     * payment then leaves the cart untouched.
     */
    private boolean isSpeedBuy;
    /**
     * Total quantity across all goods, sent to the postage query as "num".
     */
    private int goodsCount;
    /**
     * Postage already passed through AppUtils.toFen. The value -1 means not yet known; onCreate
     * and queryPostage set it, and onBuyClick refuses to open payment while it holds.
     */
    private int postage;
    private TextView buyMemberLabel;
    private TextView memberMsgLabel;

    /**
     * Code of the order awaiting an external payment result. It is set from the create response
     * and cleared once a status query answers; checkPayResult does nothing while it is null.
     */
    private String orderCode;
    /**
     * Chooses which query checkPayResult runs: true for a goods order (queryOrderById) and false
     * for a member order (queryOrderByCode).
     */
    private boolean isGoodsPayment;

    private IWXAPI wxApi;

    /**
     * Shared success path for goods orders. It is reached from the balance branch of createOrder
     * and from queryOrderById. The result and navigation are posted 300 ms later so the toast
     * appears before this screen finishes.
     */
    private void onPaySuccess() {
        showToast(getString(R.string.pay_success));

        // A speed-buy item never came from the cart, so only cart checkouts empty it.
        if (!isSpeedBuy && XApplication.getInstance().getCart() != null) {
            XApplication.getInstance().getCart().clear();
        }

        // Runs on the main thread's looper because the Handler is created from UI callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 订单支付成功
                setResult(RESULT_OK);

                Intent intent = new Intent(ConfirmOrderActivity.this, MyOrderListActivity.class);
                startActivity(intent);

                ConfirmOrderActivity.this.finish();
            }
        }, 300);
    }

    /**
     * After a membership purchase, the user info is reloaded so isEffective reflects the new
     * level. Postage and goods prices are then recomputed, because renderGoodsList switches to
     * member prices once the user is effective.
     */
    private void onMemberPaySuccess() {
        showToast(getString(R.string.pay_success));
        buyMemberLabel.setText(R.string.buy_member2);
        memberMsgLabel.setText("");

        // Postage and list are refreshed only when the reload succeeds. Network problems and
        // errors leave the old prices on screen.
        XApplication.getInstance().loadUserInfo(new ServerApi.ResponseListener() {
            @Override
            public void onEvent(JSONObject responseBody) {
                queryPostage();
                renderGoodsList();
            }

            @Override
            public void onNetworkProblem(String errorMsg) {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Builds and sends the goods order. payWay 1 is WeChat, 2 is Alipay and 3 is balance. After a
     * successful create, payWay 3 finishes at once, while 1 and 2 hand the signed data from the
     * response to the matching SDK and wait for onPayResult or payHandler.
     */
    private void createOrder(final int payWay) {
        try {
            // Analytics only. Any exception is swallowed so tracking can never block the purchase.
            for (CartGoods cartGoods : goodsMap.values()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("product_name", cartGoods.getName());
                map.put("product_price", String.valueOf(cartGoods.getPrice()));
                map.put("product_count", String.valueOf(cartGoods.getCount()));
                MobclickAgent.onEventObject(this, "buy_product", map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String remarks = ((EditText) findViewById(R.id.remarksEdit)).getText().toString().trim();

        // Checks that the target pay app is installed before anything is sent, so no server order
        // is created that cannot be paid. Alipay is detected by whether any activity resolves its
        // URI scheme.
        if (payWay == 1) {
            if (!wxApi.isWXAppInstalled()) {
                showToast("未安装微信");
                return;
            }
        } else if (payWay == 2) {
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if (componentName == null) {
                showToast("未安装支付宝");
                return;
            }
        }
        final UserInfo userInfo = XApplication.getInstance().getUser();
        boolean isMember = userInfo.isEffective();
        // Registers this activity so onPayResult is called when the user returns from the
        // external pay app.
        XApplication.getInstance().setPayResultListener(this);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("payWay", String.valueOf(payWay));
        // freePostage is "1" only when postage is exactly 0. postageAddress and the other address
        // fields below assume selectedAddress is set, which onBuyClick checks first.
        params.put("freePostage", postage == 0 ? "1" : "0");
        params.put("postagePrice", String.valueOf(postage));

        // k numbers the list entries. For two goods the keys become shopGoodsList[0].goodsId,
        // shopGoodsList[1].goodsId and so on, with iteration order taken from the map.
        int k = 0;
        for (CartGoods cartGoods : goodsMap.values()) {
            String prefix = String.format("shopGoodsList[%d].", k);
            params.put(prefix + "goodsCover", cartGoods.getCover());
            params.put(prefix + "goodsId", cartGoods.getGoodsId());
            params.put(prefix + "goodsName", cartGoods.getName());
            params.put(prefix + "shopNum", String.valueOf(cartGoods.getCount()));
            // The unit price sent follows the same member rule as renderGoodsList, so the per-item
            // prices match the sumPrice the server receives.
            int price = AppUtils.toFen(isMember ? cartGoods.getVipPrice() : cartGoods.getPrice());
            params.put(prefix + "shopPrice", String.valueOf(price));
            k++;
        }
        params.put("postageAddress", selectedAddress.getAddress());
        params.put("postageContacts", selectedAddress.getContacts());
        params.put("postagePhone", selectedAddress.getPhone());
        params.put("postageQxCode", selectedAddress.getQxCode());
        params.put("postageQxName", selectedAddress.getQxName());
        params.put("postageSjCode", selectedAddress.getSjCode());
        params.put("postageSjName", selectedAddress.getSjName());
        params.put("postageSzCode", selectedAddress.getSzCode());
        params.put("postageSzName", selectedAddress.getSzName());
        params.put("remarks", remarks);
        params.put("newVersion", "YES");
        // Both terms are in toFen units. For example, if toFen(goodsTotal) gives 2590 and postage
        // is 500, then sumPrice is "3090".
        int sum = AppUtils.toFen(goodsTotal) + postage;
        params.put("sumPrice", String.valueOf(sum));

        // The balance is compared against the full sum, postage included, before any request is
        // sent.
        if (3 == payWay) {
            // 余额支付
            if (userInfo.getBalance() < sum) {
                showToast(getString(R.string.no_money));
                return;
            }
        }

        DebugLog.logDebugFormat("create order param:%s", params.toString());
        showLoading("Loading...");

        ServerApi.getInstance().sendRequest(ApiPaths.goodsOrderCreatePath, params, 1, new ServerApi.ResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("create order response:%s", response.toString());
                dismissLoading();

                int code = response.optInt("code");
                // An expired login clears the session, closes checkout and opens the login screen,
                // and no payment is attempted.
                if (code == ServerApi.LOGIN_EXPIRED_CODE) {
                    AppUtils.logout();
                    finish();

                    Intent intent = new Intent(ConfirmOrderActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                if (code != ServerApi.SUCCESS_CODE) {
                    String errorMsg = response.optString("msg");
                    // Falls back to a fixed message when the server sends no "msg".
                    if (errorMsg == null || errorMsg.length() == 0) {
                        errorMsg = "创建订单失败，请重试";
                    }
                    showToast(errorMsg);
                } else {
                    // A balance payment is settled by the create call itself, so no SDK or status
                    // query follows.
                    if (3 == payWay) {
                        // 余额支付
                        onPaySuccess();

                        // 清空购物车 (a speed-buy item never came from it)
                        if (!isSpeedBuy) {
                            XApplication.getInstance().clearCart();
                        }
                        return;
                    }

                    try {
                        JSONObject data = response.getJSONObject("data");
                        // orderCode is kept for checkPayResult. Every field read here throws
                        // JSONException if missing, and that shows the failure toast instead of
                        // starting a payment.
                        orderCode = data.getString("orderCode");
                        String alipaySign = data.getString("sign");
                        // The WeChat request reuses the response's "sign" as its signature.
                        // packageValue is a fixed literal.
                        if (payWay == 1) {
                            // 微信支付
                            PayReq request = new PayReq();
                            request.appId = "YOUR_WX_APP_ID";
                            request.partnerId = data.getString("mchId");
                            request.prepayId = data.getString("prepayId");
                            request.nonceStr = data.getString("nonceStr");
                            request.timeStamp = data.getString("timeStamp");
                            request.packageValue = "Sign=WXPay";
                            request.sign = data.getString("sign");
                            boolean isSucc = wxApi.sendReq(request);
                            DebugLog.logDebugFormat("调用微信支付:%b", isSucc);
                        } else if (payWay == 2) {
                            // 支付宝
                            startAlipay(alipaySign);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("创建订单失败，请重试");
                    }
                }
            }

            @Override
            public void onNetworkProblem(String errorMsg) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorMsg);
            }

            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }
        });
    }

    /**
     * Same flow as createOrder but for a membership option. option and price come from the options
     * dialog and are passed, along with payWay, to AppUtils.buildOrderParams; the dialog's price
     * is the figure tested against the balance.
     */
    private void createMemberOrder(final int option, final int price, final int payWay) {
        if (payWay == 1) {
            if (!wxApi.isWXAppInstalled()) {
                showToast("未安装微信");
                return;
            }
        } else if (payWay == 2) {
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if (componentName == null) {
                showToast("未安装支付宝");
                return;
            }
        }
        // The balance is compared directly with price, with no postage added.
        if (3 == payWay) {
            // 余额支付
            UserInfo userInfo = XApplication.getInstance().getUser();
            if (userInfo.getBalance() < price) {
                showToast(getString(R.string.no_money));
                return;
            }
        }

        Map<String, String> params = AppUtils.buildOrderParams(option, price, payWay, this, this);

        showLoading("Loading...");

        // Any non-success code shows one generic message; there is no special handling for an
        // expired login here.
        ServerApi.getInstance().sendRequest(ApiPaths.createOrderPath, params, 1, new ServerApi.ResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("create order response:%s", response.toString());
                dismissLoading();

                int code = response.optInt("code");
                if (code != ServerApi.SUCCESS_CODE) {
                    showToast("创建订单失败，请重试");
                } else {
                    // A balance purchase goes straight to onMemberPaySuccess without a status
                    // query.
                    if (3 == payWay) {
                        // 余额支付
                        onMemberPaySuccess();
                        return;
                    }

                    try {
                        JSONObject data = response.getJSONObject("data");
                        orderCode = data.getString("orderCode");
                        String alipaySign = data.getString("sign");
                        if (payWay == 1) {
                            // 微信支付
                            PayReq request = new PayReq();
                            request.appId = "YOUR_WX_APP_ID";
                            request.partnerId = data.getString("mchId");
                            request.prepayId = data.getString("prepayId");
                            request.nonceStr = data.getString("nonceStr");
                            request.timeStamp = data.getString("timeStamp");
                            request.packageValue = "Sign=WXPay";
                            request.sign = data.getString("sign");
                            boolean isSucc = wxApi.sendReq(request);
                            DebugLog.logDebugFormat("调用微信支付:%b", isSucc);
                        } else if (payWay == 2) {
                            // 支付宝
                            startAlipay(alipaySign);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("创建订单失败，请重试");
                    }
                }
            }

            @Override
            public void onNetworkProblem(String errorMsg) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorMsg);
            }

            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }
        });
    }

    /**
     * Runs after an external payment returns. A 1.5 s delay gives the server time to record the
     * payment, and then the query matching isGoodsPayment runs. The loading dialog opened here is
     * closed by that query's callbacks.
     */
    private void checkPayResult() {
        if (orderCode == null) {
            return;
        }

        showLoading(getString(R.string.query_order));
        // If orderCode is null, nothing runs and no loading dialog is shown.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isGoodsPayment) {
                    queryOrderById();
                } else {
                    queryOrderByCode();
                }
            }
        }, 1500);
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map
     * is handed back to the main thread through payHandler with what = 1.
     */
    private void startAlipay(final String sign) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(ConfirmOrderActivity.this);
                // The second argument asks the SDK to show its loading indicator.
                Map<String, String> result = alipay.payV2(sign, true);
                DebugLog.logDebug("alipay :" + result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Queries a goods order by sending orderCode under the key "id". Clearing orderCode on any
     * answer stops a second check for the same order.
     */
    public void queryOrderById() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", orderCode);

        ServerApi.getInstance().sendRequest(ApiPaths.goodsOrderQueryPath, params, 0, new ServerApi.ResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                dismissLoading();
                orderCode = null;
                DebugLog.logDebugFormat("queryOrder:%s", response.toString());
                // The status is read from "data". A value of 4 counts as paid; any other value,
                // including a missing field that optInt turns into 0, shows the failure toast.
                int orderStatus = response.optInt("data");
                if (orderStatus == 4) {
                    // 支付成功
                    onPaySuccess();
                } else {
                    showToast(getString(R.string.pay_failed));
                }
            }

            @Override
            public void onNetworkProblem(String errorMsg) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorMsg);
            }

            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }
        });
    }

    /**
     * Queries a member order by orderCode. Only a success code triggers onMemberPaySuccess, and
     * any other code ends silently.
     */
    public void queryOrderByCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderCode", orderCode);

        ServerApi.getInstance().sendRequest(ApiPaths.selectOrderPath, params, 0, new ServerApi.ResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                dismissLoading();
                orderCode = null;
                DebugLog.logDebugFormat("queryOrder:%s", response.toString());
                int code = response.optInt("code");
                if (code == ServerApi.SUCCESS_CODE) {
                    // 支付成功
                    onMemberPaySuccess();
                }
            }

            @Override
            public void onNetworkProblem(String errorMsg) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorMsg);
            }

            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }
        });
    }

    /**
     * Sets postage to -1 first, so it stays unknown if there is no address or the request fails.
     * It then asks the server for postage by district code and item count. The returned value is
     * stored via AppUtils.toFen, and the displayed total is redrawn as goodsTotal plus postage.
     */
    public void queryPostage() {
        postage = -1;
        if (selectedAddress == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("areaCode", selectedAddress.getQxCode());
        params.put("num", String.valueOf(goodsCount));

        ServerApi.getInstance().sendRequest(ApiPaths.postagePath, params, 0, new ServerApi.ResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("queryPostage:%s", response.toString());
                int code = response.optInt("code");
                if (code == ServerApi.SUCCESS_CODE) {
                    float postageValue = (float) response.optDouble("data");
                    postage = AppUtils.toFen(postageValue);
                    ((TextView) findViewById(R.id.postageText)).setText(AppUtils.round(postageValue) + "");
                    // Uses the raw postage value, not the toFen one, because goodsTotal is in the
                    // same unconverted units.
                    float total = goodsTotal + postageValue;
                    ((TextView) findViewById(R.id.totalPriceText)).setText(AppUtils.formatMoney(AppUtils.round(total)));
                }
            }

            @Override
            public void onNetworkProblem(String errorMsg) {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Called through the listener registered in createOrder and createMemberOrder.
     */
    @Override
    public void onPayResult() {
        checkPayResult();
    }

    /**
     * Address used for postage and the order. It is filled from the first saved address in
     * onCreate or from the address picker, and stays null if neither supplies one.
     */
    private AddressItem selectedAddress;

    /**
     * Shows the address and then fetches postage for it, so changing the address always
     * invalidates and reloads postage.
     */
    private void refreshAddress() {
        ((TextView) findViewById(R.id.nameText)).setText(selectedAddress.getContacts());
        ((TextView) findViewById(R.id.phoneText)).setText(selectedAddress.getPhone());
        ((TextView) findViewById(R.id.addressText)).setText(selectedAddress.getFullAddress());
        queryPostage();
    }

    private final int chooseAddressRequestCode = 100;

    /**
     * Only results with RESULT_OK are handled. The chosen address comes back as an index into the
     * application's address list and is ignored if that index is out of range.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == chooseAddressRequestCode) {
            int chooseIndex = data.getIntExtra("chooseIndex", 0);
            List<AddressItem> addressList = XApplication.getInstance().getAddressList();
            if (addressList != null && addressList.size() > chooseIndex) {
                selectedAddress = addressList.get(chooseIndex);
                refreshAddress();
            }
        }
    }

    /**
     * Rebuilds the goods rows from goodsMap and recomputes goodsTotal and goodsCount from zero.
     * The total text shown here leaves out postage, which queryPostage adds once it arrives.
     */
    private void renderGoodsList() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.goodsParentLayout);
        layout.removeAllViews();

        int itemMargin = AppUtils.dpToPx(5, this);
        int goodsIconLeftMargin = AppUtils.dpToPx(4, this);
        int goodsIconSize = AppUtils.dpToPx(60, this);
        int goodsNameMarginTop = AppUtils.dpToPx(4, this);

        final UserInfo userInfo = XApplication.getInstance().getUser();
        // A null user counts as a non-member here.
        final boolean isMember = userInfo != null && userInfo.isEffective();
        goodsCount = 0;
        goodsTotal = 0;

        final LayoutInflater inflater = LayoutInflater.from(this);
        View view;
        TextView goodsNameText;
        TextView goodsPriceText;
        RelativeLayout.LayoutParams params;
        RelativeLayout.LayoutParams layoutParams;
        float price;
        ImageView coverImg;
        for (CartGoods cartGoods : goodsMap.values()) {
            view = inflater.inflate(R.layout.order_goods_item, null);
            goodsNameText = (TextView) view.findViewById(R.id.goodsNameText);
            goodsNameText.setText(cartGoods.getName());
            params = (RelativeLayout.LayoutParams) goodsNameText.getLayoutParams();
            params.setMargins(params.leftMargin, goodsNameMarginTop, params.rightMargin, params.bottomMargin);
            goodsNameText.setLayoutParams(params);

            goodsPriceText = (TextView) view.findViewById(R.id.goodsPriceText);
            int textSize = (int) goodsPriceText.getTextSize();
            // Each row shows both normal and member prices regardless of membership; only the
            // totals below pick one.
            goodsPriceText.setText(AppUtils.formatPrice(this, cartGoods.getPrice(), cartGoods.getVipPrice(), textSize));

            coverImg = (ImageView) view.findViewById(R.id.coverImg);
            layoutParams = (RelativeLayout.LayoutParams) coverImg.getLayoutParams();
            layoutParams.width = goodsIconSize;
            layoutParams.height = goodsIconSize;
            layoutParams.setMargins(goodsIconLeftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                    layoutParams.bottomMargin);
            coverImg.setLayoutParams(layoutParams);
            XApplication.getInstance().loadImage(cartGoods.getCover(), coverImg);

            // 数量
            ((TextView) view.findViewById(R.id.countText)).setText("x" + cartGoods.getCount());
            // The quantity control is hidden because counts are fixed on this screen.
            view.findViewById(R.id.goodsCountView).setVisibility(View.GONE);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(0, itemMargin, 0, 0);
            view.setLayoutParams(linearLayoutParams);
            layout.addView(view);

            price = isMember ? cartGoods.getVipPrice() : cartGoods.getPrice();
            // For example, 2 items at member price 12.5 add 25 to goodsTotal and 2 to goodsCount.
            goodsTotal += cartGoods.getCount() * price;
            goodsCount += cartGoods.getCount();
        }
        // Rounds once after summing so the display and the later toFen conversion use the same
        // figure.
        goodsTotal = AppUtils.round(goodsTotal);

        ((TextView) findViewById(R.id.amountText)).setText(AppUtils.formatMoney(goodsTotal));
        ((TextView) findViewById(R.id.totalPriceText)).setText(AppUtils.formatMoney(goodsTotal));
    }

    /**
     * Checks run in order: network, then address, then postage. A missing postage value only
     * triggers a fresh query, so the user must tap again once it arrives. Payment is chosen in a
     * MemberOptionsDialog whose callback creates a goods order.
     */
    public void onBuyClick(){
        hideKeyboard();
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }
        if (selectedAddress == null) {
            showToast("请选择收货地址");
            return;
        }
        UserInfo userInfo = XApplication.getInstance().getUser();
        // Unlike renderGoodsList, this assumes a user object exists.
        boolean isMember = userInfo.isEffective();
        try {
            for (CartGoods cartGoods : goodsMap.values()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("product_name", cartGoods.getName());
                map.put("product_price", String.valueOf(isMember ? cartGoods.getVipPrice() : cartGoods.getPrice()));
                map.put("product_count", String.valueOf(cartGoods.getCount()));
                map.put("valid_member", isMember? "Yes": "No");
                MobclickAgent.onEventObject(this, "ready_to_buy_product", map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (postage == -1) {
            queryPostage();
            return;
        }
        MemberOptionsDialog dialog = new MemberOptionsDialog(ConfirmOrderActivity.this);
        dialog.setPayTypeListener(new PayDialog.PayCallback() {

            @Override
            public void onPaySelected(int option, int price, int payWay) {
                // Marks the pending order as goods so checkPayResult queries it with
                // queryOrderById.
                isGoodsPayment = true;
                createOrder(payWay);
            }
        });
        dialog.setup();
        dialog.show();
    }

    /**
     * Receives Alipay results from the payment thread. Status "9000" leads to a server status
     * query rather than direct success, and other statuses end quietly.
     */
    private final Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            DebugLog.logDebugFormat("支付宝结果 result:%s", msg.obj.toString());
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    // 判断resultStatus 为非“9000”则代表可能支付失败
                    // “9000”代表支付成功
                    if (result.containsKey("resultStatus")) {

                        String status = result.get("resultStatus");
                        if (TextUtils.equals(status, "9000")) {
                            checkPayResult();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sets up the header and member label, then loads the goods from the intent or the cart. It
     * closes right away if there is nothing to buy. After that it wires the click handlers,
     * preselects the first saved address (which starts the postage query) and registers the WeChat
     * API.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_order_activity);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle("确认付款");
        headerView.setupBackButton();

        // Marks postage unknown until a query succeeds.
        postage = -1;

        memberMsgLabel = (TextView) findViewById(R.id.memberMsgLbl);
        buyMemberLabel = (TextView) findViewById(R.id.buyMemberLbl);
        final UserInfo userInfo = XApplication.getInstance().getUser();
        // The member label has three states. An effective member with level above 1 gets
        // buy_member2 and the message is hidden; another effective member gets buy_member; anyone
        // else gets buy_member3.
        if (userInfo != null && userInfo.isEffective()) {
            if (userInfo.getMemberLevel() > 1) {
                buyMemberLabel.setText(R.string.buy_member2);
                memberMsgLabel.setVisibility(View.GONE);
            } else {
                buyMemberLabel.setText(R.string.buy_member);
            }

        } else {
            buyMemberLabel.setText(R.string.buy_member3);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("isSpeedBuy")) {
            isSpeedBuy = bundle.getBoolean("isSpeedBuy");
        }
        // Speed buy builds a single CartGoods from intent extras, keyed by its goods id.
        if (isSpeedBuy) {
            float price = getIntent().getExtras().getFloat("price");
            float vipPrice = getIntent().getExtras().getFloat("vipPrice");
            String goodsName = getIntent().getExtras().getString("name");
            String cover = getIntent().getExtras().getString("cover");
            String goodsId = getIntent().getExtras().getString("goodsId");
            int count = getIntent().getExtras().getInt("count");
            CartGoods goods = new CartGoods();
            goods.setCount(count);
            goods.setName(goodsName);
            goods.setCover(cover);
            goods.setGoodsId(goodsId);
            goods.setPrice(price);
            goods.setVipPrice(vipPrice);
            goodsMap = new HashMap<String, CartGoods>();
            goodsMap.put(goods.getGoodsId(), goods);
        } else {
            goodsMap = XApplication.getInstance().getCart();
        }

        // An empty or missing set of goods ends the screen before any view depends on goodsMap.
        if (goodsMap == null || goodsMap.size() == 0) {
            finish();
            return;
        }
        renderGoodsList();
        ((EditText) findViewById(R.id.remarksEdit)).setText(getIntent().getStringExtra("remark"));

        buyMemberLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    MobclickAgent.onEvent(ConfirmOrderActivity.this, "open_buy_member_options");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!AppUtils.isNetworkAvailable(ConfirmOrderActivity.this)) {
                    return;
                }

                MemberOptionsDialog dialog = new MemberOptionsDialog(ConfirmOrderActivity.this);
                dialog.setPayTypeListener(new PayDialog.PayCallback() {

                    @Override
                    public void onPaySelected(int option, int price, int payWay) {
                        // Marks the pending order as a membership so checkPayResult queries it
                        // with queryOrderByCode.
                        isGoodsPayment = false;
                        createMemberOrder(option, price, payWay);
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyClick();
            }
        });

        findViewById(R.id.targetAddress).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmOrderActivity.this, MyAddressListActivity.class);
                intent.putExtra("isChooseAddress", true);
                // The result comes back in onActivityResult with this request code.
                startActivityForResult(intent, chooseAddressRequestCode);
            }
        });

        findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        List<AddressItem> addressList = XApplication.getInstance().getAddressList();
        // Preselects the first saved address, if any exist.
        if (addressList != null && addressList.size() > 0) {
            selectedAddress = addressList.get(0);
            refreshAddress();
        }

        // 微信SDK
        wxApi = WXAPIFactory.createWXAPI(this, null);
        // The same app id is used in the PayReq objects built after an order is created.
        wxApi.registerApp("YOUR_WX_APP_ID");
    }
}
