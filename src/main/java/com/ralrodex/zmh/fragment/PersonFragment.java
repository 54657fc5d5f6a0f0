/*
 * Shows the user's profile tab: nickname, phone, summary, avatar and membership level are read
 * from the application's user object into a layout shared with another screen, and each row opens
 * an editor or another screen once a login check passes. Edited text comes back through
 * onActivityResult and is sent by updateProfile, which writes the new values into the user object
 * on success. Buying membership goes from the options dialog into createOrder, which branches on
 * payType 1, 2 or 3. The server's orderCode stays in a field until a delayed queryOrder confirms
 * the payment and clears it. Alipay results arrive through payHandler and the PayResultListener
 * callback through onPayResult, and both lead to scheduleOrderQuery.
 */
package com.ralrodex.zmh.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.AboutUsActivity;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.CropAvatarActivity;
import com.ralrodex.zmh.activity.InputActivity;
import com.ralrodex.zmh.activity.MerchantCenterActivity;
import com.ralrodex.zmh.activity.MyAddressListActivity;
import com.ralrodex.zmh.activity.MyOrderListActivity;
import com.ralrodex.zmh.activity.RechargeListActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PayResultListener;

import dialog.ConfirmDialog;
import app.dialog.PayDialog;
import dialog.MemberOptionsDialog;

import app.model.UserInfo;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class PersonFragment extends Fragment implements PayResultListener {

    /**
     * Created and registered in registerWechat during onCreateView, so createOrder and the refresh
     * receiver need the view to have been built first.
     */
    private IWXAPI wxApi;
    /**
     * Static handle to the most recently created fragment, set in onCreate so other code can reach
     * it through getInstance; it is null until the first onCreate.
     */
    private static PersonFragment instance;
    private TextView nicknameView;
    private TextView phoneView;
    private TextView summaryView;
    private Button loginButton;
    /**
     * Request codes that onActivityResult matches to tell a nickname edit from a summary edit; the
     * two must stay different.
     */
    private int nicknameRequestCode = 100;
    private int summaryRequestCode = 101;
    /**
     * Order code from the last successful createOrder for WeChat or Alipay; scheduleOrderQuery
     * does nothing while it is null, and queryOrder sets it back to null once the server answers.
     */
    private String orderCode;

    public static PersonFragment getInstance() {
        return instance;
    }

    public static PersonFragment newInstance() {
        PersonFragment fragment = new PersonFragment();
        return fragment;
    }

    private View rootView;

    /**
     * Loads the avatar only when the user exists and has a non-empty image URL, so a missing URL
     * leaves whatever image is already shown.
     */
    private void loadAvatar() {
        ImageView avatarView = (ImageView)rootView.findViewById(R.id.avatarImg);

        UserInfo info = XApplication.getInstance().getUser();
        if (info != null) {
            if (info.getHeadImg() != null && info.getHeadImg().length() > 0) {
                XApplication.getInstance().loadImage(info.getHeadImg(), avatarView);
            }
        }
    }
    /**
     * Fills the text rows and membership state from the cached user; it returns quietly when there
     * is no user, so callers must load one first.
     */
    private void refreshUserInfo() {
        UserInfo userInfo = XApplication.getInstance().getUser();
        if (userInfo == null) {
            return;
        }
        nicknameView.setText(userInfo.getNickName());
        phoneView.setText(userInfo.getPhone());
        summaryView.setText(userInfo.getSummary());
        loadAvatar();
        updateMemberStatus();
    }
    /**
     * Resets every profile field to its logged-out look, including the default avatar, an empty
     * card status and level "Lv0".
     */
    private void clearUserInfo() {
        nicknameView.setText("");
        phoneView.setText("");
        summaryView.setText("");
        loginButton.setText(R.string.login);
        ImageView avatarView = (ImageView)rootView.findViewById(R.id.avatarImg);
        avatarView.setImageResource(R.drawable.default_avatar);
        ((TextView)rootView.findViewById(R.id.cardStatusText)).setText("");
        ((TextView)rootView.findViewById(R.id.selfLevelText)).setText("Lv0");
    }

    /**
     * Public, so it can be called from outside as well as from refreshUserInfo and
     * setUserVisibleHint; it reads views through rootView and so needs onCreateView to have run.
     */
    public void updateMemberStatus() {
        UserInfo info = XApplication.getInstance().getUser();
        if (info == null) {
            return;
        }
        boolean isEffective = info.isEffective();
        String expiredDate= info.getEffectiveTime();
        TextView cardStatusTextView = (TextView)rootView.findViewById(R.id.cardStatusText);
        TextView levelText = (TextView)rootView.findViewById(R.id.selfLevelText);
        String level = "Lv";
        // Membership counts as not opened only when there is no effective time and the member type
        // is 0; for example empty time and type 0 give red "未开通会员" and "Lv0", while member level 2
        // with any effective time gives "Lv2".
        if ((expiredDate == null || expiredDate.length() == 0) && info.getMemberType() == 0) {
            cardStatusTextView.setText("未开通会员");
            cardStatusTextView.setTextColor(Color.RED);
            level += "0";
        } else {
            // An expired membership still shows its date, only in red instead of white.
            cardStatusTextView.setTextColor(isEffective ? Color.WHITE : Color.RED);
            cardStatusTextView.setText("有效期：" + info.getEffectiveTime());
            level += info.getMemberLevel();
        }
        levelText.setText(level);
    }
    /**
     * Sends a single changed field plus the user id to the edit endpoint; the caller passes the
     * server key, such as "nickName", "signInfo" or "headImg".
     */
    private void updateProfile(String key ,String value) {
        ((BaseActivity)getActivity()).showLoading("updating...");
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        params.put("id", XApplication.getInstance().getUser().getUserId());
        // Both values are read from the views when the request is sent, so callers must put the
        // new text into the view before calling; onActivityResult does this.
        final String nicknameText = ((TextView)getView().findViewById(R.id.nicknameText)).getText().toString().trim();
        final String summaryText = ((TextView)getView().findViewById(R.id.summaryText)).getText().toString().trim();
        ServerApi.getInstance().sendRequest(ApiPaths.userEditPath,
                params, 1, new ServerApi.ResponseListener() {
                    @Override
                    public void onEvent(JSONObject response) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("response:%s", response.toString());
                        try {
                            int code = response.optInt("code");
                            if (code == ServerApi.SUCCESS_CODE) {
                                // The server accepted the edit, so the cached user takes both
                                // on-screen values, not only the field that was sent.
                                XApplication.getInstance().getUser().setNickName(nicknameText);
                                XApplication.getInstance().getUser().setSummary(summaryText);
                                // Clearing extraInfo stops onResume from sending the same avatar
                                // URL again; it happens after any successful edit, not only an
                                // avatar one.
                                XApplication.getInstance().getUser().setExtraInfo(null);
                            } else {
                                ((BaseActivity)getActivity()).showToast(response.optString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError() {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebug("error");
                    }

                    @Override
                    public void onNetworkProblem(String error) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("onNetworkProblem:%s", error);
                    }
                }
        );
    }
    /**
     * Reloads the user after a payment so the balance and membership data come back from the
     * server.
     */
    private void showPaySuccess() {
        ((BaseActivity)getActivity()).showToast(getString(R.string.pay_success));
        XApplication.getInstance().loadUserInfo();
    }

    /**
     * Built on the thread that creates the fragment, so messages sent from the Alipay worker
     * thread are handled there and not on the worker.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            DebugLog.logDebugFormat("支付宝结果 result:%s", msg.obj.toString());
            switch (msg.what) {
                case 1: {
                    Map<String, String> result = (Map<String, String>)msg.obj;
                    // 判断resultStatus 为9000则代表支付成功
                    if (result.containsKey("resultStatus")) {
                        String status = result.get("resultStatus");
                        // A success status from the payment library does not finish the purchase;
                        // the order is still checked with the server through scheduleOrderQuery.
                        if (TextUtils.equals(status, "9000")) {
                            scheduleOrderQuery();
                        }
                    }
                    break;
                }
            }
        };
    };
    /**
     * payType 1 is WeChat, 2 is Alipay and 3 is account balance; each type is checked locally
     * before any request is sent.
     */
    private void createOrder(final int productId, final int fee, final int payType) {
        if (payType == 1) {
            if (!wxApi.isWXAppInstalled()) {
                ((BaseActivity)getActivity()).showToast("未安装微信");
                return;
            }
        }
        if (payType == 2) {
            // 支付宝
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Alipay counts as installed when some activity can handle the alipays URI; if none
            // resolves, the order is not created.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                ((BaseActivity)getActivity()).showToast("未安装支付宝");

                return;
            }
        }
        if (payType == 3) {
            // Balance payment is refused locally when the balance is below the fee; for example a
            // balance of 500 and a fee of 800 shows the no-money toast and returns.
            if (XApplication.getInstance().getUser().getBalance() < fee) {
                ((BaseActivity)getActivity()).showToast(getString(R.string.no_money));
                return;
            }
        }
        // This fragment is passed as the PayResultListener, which is how onPayResult can later be
        // called for this order.
        Map<String, String> params = AppUtils.buildOrderParams(
                productId, fee, payType, this, getContext());
        ((BaseActivity)getActivity()).showLoading("Loading...");
        ServerApi.getInstance().sendRequest(ApiPaths.createOrderPath,
                params, 1, new ServerApi.ResponseListener() {
                    @Override
                    public void onEvent(JSONObject response) {
                        DebugLog.logDebugFormat("create order response:%s", response.toString());
                        ((BaseActivity)getActivity()).dismissLoading();
                        int code = response.optInt("code");
                        if (code == ServerApi.SUCCESS_CODE) {
                            // A balance payment is finished by the server's reply alone, so no
                            // order code is kept and no order query is run.
                            if (3 == payType) {
                                // 余额支付
                                showPaySuccess();
                                XApplication.getInstance().loadUserInfo();
                            } else {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    // Stored before the payment app opens so that
                                    // scheduleOrderQuery has a code to query when the result comes
                                    // back.
                                    orderCode = data.getString("orderCode");
                                    String sign = data.getString("sign");
                                    if (payType == 1) {
                                        // The WeChat request is built from the server's data
                                        // fields, with a fixed package value; sendReq only reports
                                        // whether the request was handed off, not whether the
                                        // payment succeeded.
                                        PayReq request = new PayReq();
                                        request.appId = "YOUR_WECHAT_APP_ID";
                                        request.partnerId = data.getString("mchId");
                                        request.prepayId= data.getString("prepayId");
                                        request.nonceStr= data.getString("nonceStr");
                                        request.timeStamp= data.getString("timeStamp");
                                        request.packageValue = "Sign=WXPay";
                                        request.sign= data.getString("sign");
                                        boolean isSuccess = wxApi.sendReq(request);
                                        DebugLog.logDebugFormat("调用微信支付:%b", isSuccess);
                                    } else if (payType == 2) {
                                        // For Alipay the server's sign string is the whole
                                        // order-info argument given to payV2.
                                        payWithAlipay(sign);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ((BaseActivity)getActivity()).showToast("创建订单失败，请重试");
                                }
                            }
                        } else {
                            String msg = response.optString("msg");
                            // Falls back to a generic failure text when the server sends no
                            // message.
                            if (msg == null || msg.length() == 0) {
                                msg = "创建订单失败，请重试";
                            }
                            ((BaseActivity)getActivity()).showToast(msg);
                        }
                    }

                    @Override
                    public void onError() {
                        DebugLog.logDebug("error");
                        ((BaseActivity)getActivity()).dismissLoading();
                    }

                    @Override
                    public void onNetworkProblem(String error) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("onNetworkProblem:%s", error);
                    }
                }
        );
    }

    /**
     * Waits 1500 ms before querying so the server has time to record the payment, and shows a
     * loading dialog that queryOrder later dismisses.
     */
    private void scheduleOrderQuery() {
        if (orderCode == null) {
            return;
        }
        ((BaseActivity)getActivity()).showLoading(getString(R.string.query_order));
        new Handler().postDelayed(new Runnable(){
            public void run() {
                queryOrder();
            }
        }, 1500);
    }

    /**
     * Callback from the PayResultListener given to buildOrderParams; it ends in the same delayed
     * order check as the Alipay path.
     */
    @Override
    public void onPayResult() {
        scheduleOrderQuery();
    }

    /**
     * Local logout and the analytics sign-off happen only when the server returns the success
     * code; any other reply leaves the session as it was.
     */
    private void logout() {
        ((BaseActivity)getActivity()).showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.logoutPath,
                null, 0, new ServerApi.ResponseListener() {
                    @Override
                    public void onEvent(JSONObject response) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("response:%s", response.toString());
                        try {
                            int code = response.optInt("code");
                            if (code == ServerApi.SUCCESS_CODE) {
                                AppUtils.logout();
                                MobclickAgent.onProfileSignOff();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError() {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebug("error");
                    }

                    @Override
                    public void onNetworkProblem(String error) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("onNetworkProblem:%s", error);
                    }
                }
        );
    }
    /**
     * Only RESULT_OK is handled, so a cancelled editor changes nothing; the text arrives under the
     * extra "InputResult".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == nicknameRequestCode) {
                String nickname = intent.getExtras().getString("InputResult");
                // An empty result is ignored, so a profile field cannot be cleared from here.
                if (nickname.length() <= 0) {
                    return;
                }
                ((TextView)getView().findViewById(R.id.nicknameText)).setText(nickname);
                updateProfile("nickName", nickname);
            } else if (requestCode == summaryRequestCode) {
                String summary = intent.getExtras().getString("InputResult");
                if (summary.length() <= 0) {
                    return;
                }
                ((TextView)getView().findViewById(R.id.summaryText)).setText(summary);
                updateProfile("signInfo", summary);
            }
        }
    }

    /**
     * payV2 blocks while the payment is in progress, so it runs on a new thread and its result map
     * is passed back with what = 1, the only case payHandler handles.
     */
    private void payWithAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                DebugLog.logDebug("alipay :" + result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // runs the payment off the main thread, result comes back through payHandler
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    private BroadcastReceiver receiver;

    /**
     * Registers this app with the WeChat API and again whenever the refresh broadcast arrives.
     */
    private void registerWechat() {
        wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        };
        // Registered on the activity with each view, and unregistered when the view goes.
        getActivity().registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static handle is set on every create, so it always points at the newest instance.
        instance = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in registerWechat, so each view registers and unregisters
        // the receiver exactly once.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view, registers WeChat, looks up the text fields and fills them, then wires
        // every row; refreshLoginState needs the fields found above it.
        rootView = inflater.inflate(R.layout.activity_profile, container, false);

        // The layout is shared with ProfileActivity: the tab shows its own rows, not the logout button.
        rootView.findViewById(R.id.personCenterLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.logoutBtn).setVisibility(View.GONE);
        HeaderView headerView = rootView.findViewById(R.id.headerView);
        headerView.setTitle(R.string.person_center);
        headerView.setLeftViewVisisble(false);

        registerWechat();
        nicknameView = (TextView) rootView.findViewById(R.id.nicknameText);
        phoneView =    (TextView) rootView.findViewById(R.id.phoneText);
        summaryView =  (TextView) rootView.findViewById(R.id.summaryText);
        loginButton =  (Button)   rootView.findViewById(R.id.accountBtn);

        refreshLoginState();

        rootView.findViewById(R.id.nicknameLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), InputActivity.class);
                // The two InputActivity launches pass different WebUrlKey values, 20 for the
                // nickname and 100 for the summary.
                intent.putExtra("WebUrlKey", 20);
                intent.putExtra("InputDefaultValue",
                        XApplication.getInstance().getUser().getNickName());
                intent.putExtra("InputTitle", getString(R.string.nickname));
                startActivityForResult(intent, nicknameRequestCode);
            }
        });
        rootView.findViewById(R.id.avatarLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                ((BaseActivity)getActivity()).setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startActivity(new Intent(getActivity(), CropAvatarActivity.class));
                    }
                });
                ((BaseActivity)getActivity()).checkPermissions();
            }
        });
        rootView.findViewById(R.id.merchantCenterLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MerchantCenterActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.myOrderLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MyOrderListActivity.class);
                intent.putExtra("isShowAlreadySend", true);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.rechargeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), RechargeListActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.summaryLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), InputActivity.class);
                intent.putExtra("WebUrlKey", 100);
                intent.putExtra("InputDefaultValue",
                        XApplication.getInstance().getUser().getSummary());
                intent.putExtra("InputTitle", getString(R.string.personal_summary));
                startActivityForResult(intent, summaryRequestCode);
            }
        });
        rootView.findViewById(R.id.accountBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }

                // The account button only confirms and logs out; logging in goes through the
                // AppUtils.checkLogin check above it.
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.showConfirm("确定要退出吗？", getString(R.string.ok), true, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onResult(boolean isOk) {
                        if (isOk) {
                            logout();
                        }
                    }
                });
            }
        });


        rootView.findViewById(R.id.myaddressLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), MyAddressListActivity.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.memberLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent before the login check, so it is counted even for
                // users who are not logged in.
                try {
                    MobclickAgent.onEvent(getContext(), "open_buy_member_options");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                MemberOptionsDialog dialog = new MemberOptionsDialog(getActivity());
                // The dialog's product id, amount and pay type go straight into createOrder, where
                // amount is the fee checked against the balance.
                dialog.setPayTypeListener(new PayDialog.PayCallback() {
                    @Override
                    public void onPaySelected(int productId, int amount, int payType) {
                        createOrder(productId, amount, payType);
                    }
                });
                dialog.show();
            }
        });

        rootView.findViewById(R.id.aboutUsText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * A non-empty extraInfo on the user is sent as the new headImg each time the tab resumes,
     * until a successful edit clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (XApplication.getInstance().getUser() != null) {
            String avatarUrl = XApplication.getInstance().getUser().getExtraInfo();
            if (avatarUrl != null && avatarUrl.length() > 0) {
                updateProfile("headImg", avatarUrl);
            }
            loadAvatar();
        }
    }
    /**
     * Decides between the logged-out and the logged-in display; when logged in but no user is
     * cached, it asks for the user to be loaded and does not fill the fields itself.
     */
    public void refreshLoginState() {
        UserInfo userInfo = XApplication.getInstance().getUser();
        if (!XApplication.getInstance().isLoggedIn()) {
            clearUserInfo();
        } else {
            loginButton.setText(R.string.logout);
            if (userInfo == null) {
                XApplication.getInstance().loadUserInfo();
            } else {
                refreshUserInfo();
            }
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can come before onCreateView, so the rootView check keeps updateMemberStatus
        // from reading views that do not exist yet.
        if (isVisibleToUser && rootView != null) {
            updateMemberStatus();
        }
    }

    /**
     * Public so it can be started from outside; it sends the stored orderCode, which is null if no
     * order is waiting.
     */
    public void queryOrder() {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("orderCode", orderCode);
        ServerApi.getInstance().sendRequest(ApiPaths.selectOrderPath,
                queryParams, 0, new ServerApi.ResponseListener() {
                    @Override
                    public void onEvent(JSONObject response) {
                        ((BaseActivity) getActivity()).dismissLoading();
                        // Cleared on any server reply, success or not, so a later result callback
                        // for the same order does not query again.
                        orderCode = null;
                        DebugLog.logDebugFormat("queryOrder:%s", response.toString());
                        int code = response.optInt("code");
                        if (code == ServerApi.SUCCESS_CODE) {
                            showPaySuccess();
                        }
                    }
                    @Override
                    public void onError() {
                        DebugLog.logDebug("error");
                        ((BaseActivity)getActivity()).dismissLoading();
                    }

                    @Override
                    public void onNetworkProblem(String error) {
                        ((BaseActivity)getActivity()).dismissLoading();
                        DebugLog.logDebugFormat("onNetworkProblem:%s", error);
                    }
                }
        );
    }
}
