/*
 * Home screen: lists nearby merchants in a RecyclerView, shows the avatar and membership status,
 * and starts buying a membership card through WeChat or Alipay. Each onResume requests location
 * updates; the first location callback stores the position in XApplication when it is valid, loads
 * up to 200 merchants and stops the updates. createOrder sends the order and hands the reply to
 * CreateOrderCallback with the chosen pay way, while queryOrder asks about the order held in
 * orderCode. The static instance is set in onCreate and cleared in onDestroy so other code can
 * reach the live screen.
 */
package com.ralrodex.zmh.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.PreVideoView;
import com.ralrodex.zmh.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.CoffeeAdapter;
import app.dialog.PayDialog;
import app.model.MerchantInfo;
import app.model.UserInfo;
import app.util.AppUtils;
import app.util.DebugLog;

public class MainActivity extends BaseActivity implements TencentLocationListener {
    private long lastBackPressTime;
    /**
     * Two back presses at most 1500 ms apart end the process.
     */
    private final int EXIT_INTERVAL = 1500;
    List<MerchantInfo> coffeeList;
    CoffeeAdapter coffeeAdapter;
    SwipeRefreshLayout refreshLayout;
    IWXAPI wxApi;
    String orderCode;
    private TencentLocationRequest locationRequest;
    private TencentLocationManager locationManager;
    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        ((TextView)findViewById(R.id.header_title_txt)).setText(getString(R.string.app_name));
        RoundImageView avatarImg = (RoundImageView) findViewById(R.id.avatarImg);
        // The 2 dp border is converted to pixels, e.g. 4 px on a density-2 screen.
        float borderWidth = AppUtils.dpToPx(2.0F, this);
        avatarImg.setRoundBorderWidth(borderWidth);
        avatarImg.setOnClickListener(new MineClickListener(this));
        findViewById(R.id.header_right_btn).setOnClickListener(new CheckLoginClickListener(this));
        findViewById(R.id.memberCardLayout).setOnClickListener(new ReloadClickListener(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        // Runtime permissions exist only from API 23. Only the first one, coarse location, is
        // checked, so when it is granted the other two are not asked for even if they are denied.
        if (Build.VERSION.SDK_INT>=23) {
            String[] permissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(permissions, 0);
            }
        }
        findViewById(R.id.renewalFeeLayout).setOnClickListener(new HideRenewalClickListener(this));
        coffeeList=new ArrayList<>();
        coffeeAdapter=new CoffeeAdapter(this,coffeeList);
        RecyclerView coffeeListView=(RecyclerView) findViewById(R.id.coffeeListView);
        coffeeListView.setAdapter(coffeeAdapter);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        coffeeListView.setLayoutManager(linearLayoutManager);
        coffeeListView.setHasFixedSize(true);
        coffeeListView.addOnScrollListener(new MainScrollListener(this));
    }

    /**
     * payWay 1 means WeChat and 2 Alipay; any other value skips both app checks and is sent as
     * "zfb". A logged-in user is required, since getUser() is dereferenced below.
     */
    final void createOrder(int cardType,int payAmount,int payWay) {
        if (payWay==1 && !wxApi.isWXAppInstalled()){
            showToast("未安装微信");
            return;
        }
        if (payWay==2){
            // Alipay counts as installed when some activity resolves the alipays: scheme URI.
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            if (intent.resolveActivity(getPackageManager()) == null) {
                showToast("未安装支付宝");
                return;
            }
        }
        Map<String,String> map=new HashMap<>();

        map.put("payWay", payWay == 1 ? "wx" : "zfb");
        // The amount is sent multiplied by 100, e.g. 30 becomes "3000".
        map.put("payAmount", String.valueOf(payAmount * 100));
        map.put("tradingType", "2");
        map.put("cardType", String.valueOf(cardType));
        map.put("token", XApplication.getInstance().getToken());
        map.put("uid", XApplication.getInstance().getUser().getUserId());

        // keep the session token out of the log
        Map<String,String> logParams=new HashMap<>(map);
        logParams.remove("token");
        DebugLog.logDebugFormat("create order param:%s", logParams.toString());
        showLoading("Loading...");
        ServerApi.getInstance().sendRequest(ApiPaths.createOrderPath, map, 1, new CreateOrderCallback(this,payWay));
    }

    final void startAlipay(String orderInfo) {
        // The Alipay work runs on a new thread so it stays off the main thread.
        new Thread(new AlipayRunnable(this, orderInfo)).start();
    }

    Handler mHandler = new PayResultHandler(this);


    /**
     * Shows one of three states: not paid gives red "not opened" text, paid and effective gives
     * the expiry in white, paid but expired gives the expiry in red. With no user the views are
     * left unchanged.
     */
    public void updateMemberStatus() {
        UserInfo user = XApplication.getInstance().getUser();
        if (user == null) {
            return;
        }
        boolean isEffective = user.isEffective();
        boolean hasPaid = user.isPayMember();
        TextView statusText = (TextView) findViewById(R.id.statusText);
        TextView renewalText = (TextView) findViewById(R.id.renewalFeeText);
        if (!hasPaid) {
            statusText.setText("未开通会员");
            renewalText.setText("开通会员，立享优惠");
            statusText.setTextColor(Color.RED);
        } else {
            statusText.setTextColor(isEffective ? Color.WHITE : Color.RED);
            statusText.setText("有效期：" + user.getEffectiveTime());
            renewalText.setText("续费");
        }
    }


    // stops the playing video once less than a third of it is visible
    void checkVideoVisibility(RecyclerView recyclerView) {
        PreVideoView previousVideoView = coffeeAdapter.getPlayingView();
        if (previousVideoView == null) {
            return;
        }
        Rect rect = new Rect();
        boolean isVisibleRegion = previousVideoView.getGlobalVisibleRect(rect);
        DebugLog.logDebugFormat("global bottom:%d height:%d getMeasuredHeight:%d", rect.top, rect.bottom, rect.height(), previousVideoView.getMeasuredHeight());
        // getGlobalVisibleRect is false once the view is fully off screen. The third uses integer
        // division: for a 600 px view a visible height of 199 stops playback, 200 keeps it.
        if (!isVisibleRegion || rect.height() < previousVideoView.getHeight() / 3) {
            previousVideoView.forceStop();
            DebugLog.logDebugFormat("Stop play video index:%d", coffeeAdapter.getPlayingPosition());
            coffeeAdapter.resetPlaying();
        }
    }

    private void loadAvatar() {
        UserInfo user = XApplication.getInstance().getUser();
        ImageView avatarImg = (ImageView) findViewById(R.id.avatarImg);
        // Falls back to the default head image when there is no user or the head image URL is null
        // or empty.
        if (user != null && user.getHeadImg() != null && user.getHeadImg().length() > 0) {
            XApplication.getInstance().loadImage(user.getHeadImg(), avatarImg);
        } else {
            avatarImg.setImageResource(R.drawable.head_big);
        }
    }

    /**
     * Always asks for page 1 with 200 items, using the coordinates in XApplication, which keep
     * their earlier values when the last fix failed.
     */
    private void loadCoffeeList() {
        Map<String,String> map=new HashMap<>();

        map.put("pageNum", "1");
        map.put("pageSize", "200");
        map.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
        map.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
        ServerApi.getInstance().sendRequest(ApiPaths.merchantsListPath, map, 0, new OrderListCallback(this));
    }

    public void queryOrder() {
        if (orderCode == null) {
            return;
        }
        Map<String,String> map=new HashMap<>();

        map.put("orderCode", orderCode);
        showLoading(getString(R.string.query_order));
        ServerApi.getInstance().sendRequest(ApiPaths.selectOrderPath, map, 0, new QueryOrderCallback(this));
    }

    final void startLocationUpdates() {
        // Updates are requested every 5 s, but onLocationChanged removes them after the first
        // callback.
        locationRequest = TencentLocationRequest.create().setInterval(5000).setRequestLevel(3);

        locationManager = TencentLocationManager.getInstance(this);
        // A nonzero error is only logged; no callback is then expected.
        int error = locationManager.requestLocationUpdates(locationRequest, this);
        DebugLog.logDebugFormat("request Location error:%d", error);
    }

    /**
     * Replaces the system toast with a bar of toast_view_height placed at the bottom of the root
     * layout with a negative bottom margin, so it starts just below the visible edge. The
     * animation moves it up by its own height and fillAfter keeps it there, e.g. a 48 px bar sits
     * 48 px below the edge and slides up 48 px; SlideOutDelayListener receives the view, its
     * height and the root layout.
     */
    public void showToast(String msg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout toastView = (LinearLayout) inflater.inflate(R.layout.toast_layout, null);
        TextView toastText = (TextView) toastView.findViewById(R.id.msgText);
        toastText.setText(msg);
        int itemHeight = (int) getResources().getDimension(R.dimen.toast_view_height);
        int bottomMargin = -itemHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        toastView.setLayoutParams(layoutParams);
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        rootLayout.addView(toastView);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, bottomMargin);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new SlideOutDelayListener(this, toastView, itemHeight, rootLayout));
        toastView.startAnimation(translateAnimation);
    }

    /**
     * An open member card is closed first and the press ends there. Otherwise lastBackPressTime
     * starts at 0, so the first press only records the time and shows the exit message; presses at
     * 0 ms and 1200 ms end the process, while presses at 0 ms and 1600 ms just show the message
     * again and restart the window.
     */
    private void handleBackPress() {
        if (findViewById(R.id.memberCardLayout).getVisibility() == View.VISIBLE) {
            toggleMemberCard(false);
            return;
        }
        long currentTimestamp = System.currentTimeMillis();
        if (currentTimestamp - lastBackPressTime <= EXIT_INTERVAL) {
            DebugLog.logDebug("Exit application");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            lastBackPressTime = currentTimestamp;
            showToast(getString(R.string.exit_message));
        }
    }

    public void showPayDialog() {
        PayDialog payDialog = new PayDialog(this);
        // The selection made in the dialog is delivered to ValueChangeListener.
        payDialog.setPayCallback(new ValueChangeListener(this));
        payDialog.show();
    }

    /**
     * To show, the content is moved left by its width and slid right by contentWidth + endValue so
     * it ends centred: with a 1080 px screen and 800 px content, endValue is 140, it starts at
     * -800 and ends at 140. To hide, it slides right by the full screen width. The content's
     * layout width must be a fixed pixel size for this arithmetic to hold.
     */
    public void toggleMemberCard(boolean isShow) {
        RelativeLayout memberCardLayout = (RelativeLayout) findViewById(R.id.memberCardLayout);
        RelativeLayout contentView=(RelativeLayout) findViewById(R.id.memberCardContentLayout);
        int contentWidth=contentView.getLayoutParams().width;
        int endValue=(AppUtils.screenWidth-contentWidth)/2;
        // Showing a card that is already visible does nothing, so the animation cannot restart
        // from the left.
        if (isShow && memberCardLayout.getVisibility()==View.VISIBLE){
            return;
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0, AppUtils.screenWidth, 0, 0);
        if (isShow) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            layoutParams.setMargins(- contentWidth, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            translateAnimation = new TranslateAnimation(0,contentWidth+endValue, 0, 0);
            memberCardLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.renewalFeeLayout).setVisibility(View.GONE);
        }
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setAnimationListener(new RenewalAnimationListener(this, contentView, isShow, endValue, memberCardLayout));
        contentView.startAnimation(translateAnimation);
    }

    public static MainActivity getInstance() {
        return instance;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped whenever the screen leaves view.
        if (coffeeAdapter != null && coffeeAdapter.getPlayingView() != null) {
            coffeeAdapter.getPlayingView().forceStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Covers the case where no location arrived before the screen ended.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is always consumed here, so the default finish never runs.
            case KeyEvent.KEYCODE_BACK:
                handleBackPress();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        // Only a successful fix replaces the stored position and address; on error the list still
        // loads with the previous values.
        if (error == TencentLocation.ERROR_OK) {
            XApplication.getInstance().setLatitude(tencentLocation.getLatitude());
            XApplication.getInstance().setLongitude(tencentLocation.getLongitude());
            XApplication.getInstance().setLocationAddress(tencentLocation.getAddress());
        }
        loadCoffeeList();
        // Stopping after the first callback means each onResume yields one fix and one list load.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are restarted on every return to the screen, so the list reloads each time.
        startLocationUpdates();
        loadAvatar();
        updateMemberStatus();
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }
}
