/*
 * Sells a membership for a phone number the user types in. The buy button checks the number and
 * opens a dialog that returns a product, a price and a payment type, and createOrder posts the
 * order to the server. A balance payment is finished by the server reply alone. A WeChat payment
 * sends a PayReq built from the reply through wxApi, and an Alipay payment runs PayTask on a
 * worker thread and posts the result to payHandler. Both app paths reach scheduleOrderQuery,
 * through onPayResult or through Alipay status 9000, which waits 1.5 s and then has queryOrder
 * confirm the order in orderCode. registerWxApp runs in onCreate, so wxApi exists before any order
 * is created.
 */
package com.ralrodex.zmh.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PayResultListener;
import app.dialog.PayDialog;
import dialog.MemberOptionsDialog;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PhoneUtils;

public class OpenMemberActivity extends BaseActivity implements PayResultListener {

    /**
     * Order awaiting confirmation: set from a successful WeChat or Alipay create-order reply, sent
     * by queryOrder, and reset to null when any query reply arrives; while it is null,
     * scheduleOrderQuery does nothing.
     */
    private String orderCode;
    private EditText phoneEdit;

    /**
     * Common ending for every confirmed purchase: a success toast, a user-info reload through
     * XApplication, and an empty phone field, so the next purchase needs a number typed again.
     */
    private void handlePaySuccess() {
        showToast(getString(R.string.pay_success));
        XApplication.getInstance().loadUserInfo();
        phoneEdit.setText("");
    }

    // payType: 1 = WeChat, 2 = Alipay, 3 = account balance
    private  void createOrder(int productId, int payPrice, final int payType, final String phone){
        // Each payment type that cannot go ahead stops here with a toast, before any loading
        // indicator or network request.
        if (payType == 1 && !wxApi.isWXAppInstalled()){
            showToast("未安装微信");
            return;
        }
        if (payType == 2 ) {
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) == null) {
                showToast("未安装支付宝");
                return;
            }
        }
        // The balance is compared with the price before ordering; for example a balance of 30
        // against a price of 50 shows no_money and sends nothing.
        if (3 == payType && XApplication.getInstance().getUser().getBalance() < payPrice) {
            showToast(getString(R.string.no_money));
            return;
        }
        // AppUtils builds the base order fields, and the phone the membership is for is added on
        // top.
        Map<String, String> params = AppUtils.buildOrderParams(productId, payPrice, payType, this, this);
        params.put("phone", phone);
        showLoading("Loading...");
        // The loading indicator shown just above is dismissed in all three callbacks, whichever
        // way the request ends.
        ServerApi.getInstance().sendRequest(ApiPaths.createOrderPath, params, 1, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }

            @Override
            public void onNetworkProblem(String error) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", error);
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("create order response:%s", response.toString());
                dismissLoading();
                // Any code other than SUCCESS_CODE shows the server's msg, or a fixed retry
                // message when msg is empty, and no payment starts.
                int code = response.optInt("code");
                if (code != ServerApi.SUCCESS_CODE){
                    String msg =  response.optString("msg");
                    if (msg == null || msg.length() == 0){
                        msg = "创建订单失败，请重试";
                    }
                    showToast(msg);
                    return;
                }
                // For balance payment the successful reply is the whole purchase, so no payment
                // app and no order query are involved.
                if (3 == payType) {
                    handlePaySuccess();
                    XApplication.getInstance().loadUserInfo();
                    return;
                }
                try {
                    JSONObject data = response.getJSONObject("data");
                    // orderCode is stored before any payment app opens, so the later confirmation
                    // has an order to query; sign is read for both paths, and Alipay takes it as
                    // its complete order string.
                    orderCode = data.getString("orderCode");
                    String sign = data.getString("sign");
                    if (payType == 1) {
                        // The WeChat request is built from the reply's data fields, with a fixed
                        // packageValue; sendReq's boolean only shows whether the request was
                        // handed to WeChat, and it is just logged.
                        PayReq req = new PayReq();
                        req.appId = "YOUR_WECHAT_APP_ID";
                        req.partnerId = data.getString("mchId");
                        req.prepayId = data.getString("prepayId");
                        req.nonceStr = data.getString("nonceStr");
                        req.timeStamp = data.getString("timeStamp");
                        req.packageValue = "Sign=WXPay";
                        req.sign = data.getString("sign");
                        boolean success = wxApi.sendReq(req);
                        DebugLog.logDebugFormat("调用微信支付:%b", success);
                    }else if (payType == 2){
                        startAlipay(sign);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToast("创建订单失败，请重试");
                }
            }
        });
    }

    /**
     * Skips when no order is pending. The loading shown here is dismissed by queryOrder's
     * callbacks, and the query runs 1500 ms after this call.
     */
    private void scheduleOrderQuery(){
        if (orderCode == null){
            return;
        }
        showLoading(getString(R.string.query_order));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryOrder();
            }
        }, 1500);
    }

    private  void startAlipay(final String orderInfo){
        // PayTask blocks, so it runs off the main thread and posts the result back
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until Alipay returns; the result map travels in a Message whose
                // what value 1 matches the single case in payHandler.
                PayTask alipay = new PayTask(OpenMemberActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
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
     * The handler is created while the activity is being built on the main thread, so
     * handleMessage runs there and may touch views and start the order query; statuses other than
     * 9000 end silently.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.logDebugFormat("支付宝结果 result:%s", msg.obj.toString());
            switch (msg.what) {
                case 1: {
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    if (result.containsKey("resultStatus")){
                        String status = result.get("resultStatus");
                        // 9000: payment finished, confirm it with the server
                        if (TextUtils.equals(status, "9000")){
                            scheduleOrderQuery();
                        }
                    }
                    break;
                }
            }
        }
    };

    private IWXAPI wxApi;
    /**
     * Creates wxApi and registers the app ID, then registers a receiver that registers the ID
     * again whenever WeChat broadcasts its refresh action; the receiver is stored in wxReceiver
     * inside the call so onDestroy can unregister it.
     */
    private void registerWxApp(){
        String appID = "YOUR_WECHAT_APP_ID";
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp(appID);
        registerReceiver(wxReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private BroadcastReceiver wxReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that registerWxApp registered in onCreate, keeping the two
        // calls paired over the activity's life.
        unregisterReceiver(wxReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_member);
        registerWxApp();

        HeaderView header = (HeaderView) findViewById(R.id.headerView);
        header.setTitle(R.string.open_vip);

        TextView discountText = (TextView) findViewById(R.id.discountText);
        // The user's discount is shown times ten with a 折 suffix; for example 0.8 becomes "8.0折".
        double discount = XApplication.getInstance().getUser().getDiscount();
        discountText.setText(discount * 10 + "折");

        View buyButton = findViewById(R.id.buyBtn);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneEdit is assigned later in onCreate, but this runs only on a click, after
                // setup is done. An empty field asks for input, an invalid number shows
                // unvalid_phone, and either case stops before the dialog.
                String phone = phoneEdit.getText().toString();
                String msg = null;
                if (phone.length() == 0){
                    msg = getString(R.string.please_input_account);
                }else if (!PhoneUtils.isValidPhone(phone)){
                    msg = getString(R.string.unvalid_phone);
                }
                if (msg != null){
                    Toast.makeText(OpenMemberActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                hideKeyboard();
                // The dialog gets the user's discount as a float, and its callback passes the
                // chosen product, price and type to createOrder with the phone checked above.
                MemberOptionsDialog dialog = new MemberOptionsDialog(OpenMemberActivity.this);
                dialog.setDiscount((float)XApplication.getInstance().getUser().getDiscount());
                dialog.setPayTypeListener(new PayDialog.PayCallback() {
                    @Override
                    public void onPaySelected(int productId, int payPrice, int payType) {
                        createOrder(productId, payPrice, payType, phone);
                    }
                });
                dialog.show();
            }
        });

        phoneEdit = (EditText)findViewById(R.id.phoneEdit);
        phoneEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneEdit.setSingleLine();
        // Focus and the forced soft keyboard are posted 100 ms later rather than applied during
        // onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    @Override
    public void onPayResult() {
        scheduleOrderQuery();
    }

    /**
     * Confirms the pending order; an error or network callback only dismisses loading and leaves
     * orderCode set.
     */
    public void queryOrder(){
        Map<String, String> params = new HashMap<>();
        params.put("orderCode", orderCode);
        ServerApi.getInstance().sendRequest(ApiPaths.selectOrderPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                DebugLog.logDebug("error");
                dismissLoading();
            }

            @Override
            public void onNetworkProblem(String error) {
                dismissLoading();
                DebugLog.logDebugFormat("onNetworkProblem:%s", error);
            }

            @Override
            public void onEvent(JSONObject response) {
                dismissLoading();
                // Any server reply clears orderCode before its code is checked, so a later
                // scheduleOrderQuery without a new order does nothing; only SUCCESS_CODE finishes
                // the purchase.
                orderCode = null;
                DebugLog.logDebugFormat("queryOrder:%s", response.toString());
                int code = response.optInt("code");
                if (code != ServerApi.SUCCESS_CODE){
                    return;
                }
                handlePaySuccess();
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Hides the keyboard whenever the activity leaves the foreground.
        hideKeyboard();
    }
}
