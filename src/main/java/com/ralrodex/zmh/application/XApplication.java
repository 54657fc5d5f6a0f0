package com.ralrodex.zmh.application;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;

import app.model.UserInfo;
import app.util.DebugLog;
import app.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import listener.PayResultListener;
import model.AddressItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import v4.CartGoods;
import v4.DynamicInfo;

/**
 * Application object: keeps location, user and token, and loads the user at start.
 */
public class XApplication extends ServerApi {

    private static XApplication application;
    /**
     * Default coordinates used until setLatitude or setLongitude is called.
     */
    private double latitude = 31.223463;
    private double longitude = 121.445349;
    private String locationAddress;

    UserInfo user;
    String token;
    /** A deep link waiting to be opened; nothing sets it in this version. */
    public static String pendingScheme;
    boolean selfInfoRequesting;
    /** goods id -> the goods and count, in the order added */
    private final Map<String, CartGoods> cart = new LinkedHashMap<>();
    private List<AddressItem> addressList;
    private PayResultListener payResultListener;
    private DynamicInfo currentDynamic;
    private DynamicChangeListener dynamicChangeListener;
    private MediaPreviewListener mediaPreview;
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public double getLatitude() {
        return this.latitude;
    }
    public double getLongitude() {
        return this.longitude;
    }
    public String getLocationAddress() { return this.locationAddress; }
    public UserInfo getUser() { return this.user; }
    public String getToken() { return this.token; }

    public static XApplication getInstance() {
        return application;
    }

    public void loadUserInfo() {
        loadUserInfo(null);
    }

    /**
     * As loadUserInfo(), and the response goes on to the listener too.
     */
    public void loadUserInfo(ServerApi.ResponseListener listener) {
        String token = SharedPrefsUtils.getString("userInfo", "userTokenKey");
        // The request is sent only for a non-empty stored token.
        if (token.length() != 0) {
            Map<String, String> request = new HashMap<String, String>();
            request.put("token", token);
            // Method 0 is GET, so the token goes in the query string.
            selfInfoRequesting = true;
            ServerApi.getInstance().sendRequest(ApiPaths.userGetPath, request, 0, new UserInfoCallback(this, listener));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loadUserInfo so getInstance works in callbacks and request headers.
        application = this;
        SharedPrefsUtils.setContext(this);
        DebugLog.setEnabled(false);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // The stored token is set first so a request sent now already carries it.
        token = SharedPrefsUtils.getString("userInfo", "userTokenKey");
        this.loadUserInfo();
    }

    public boolean isLoggedIn() {
        return token != null && token.length() > 0;
    }

    /** True while loadUserInfo waits for the server. */
    public boolean isSelfInfoRequesting() {
        return selfInfoRequesting;
    }

    public Map<String, CartGoods> getCart() {
        return cart;
    }

    /** Another item of the same goods adds its count to the one in the cart. */
    public void addToCart(CartGoods goods) {
        CartGoods inCart = cart.get(goods.getGoodsId());
        if (inCart == null || inCart == goods) {
            cart.put(goods.getGoodsId(), goods);
        } else {
            inCart.setCount(inCart.getCount() + goods.getCount());
        }
    }

    public void clearCart() {
        cart.clear();
    }

    /** The goods chosen to pay for become the cart. */
    public void setCheckoutList(List<CartGoods> list) {
        cart.clear();
        for (CartGoods goods : list) {
            cart.put(goods.getGoodsId(), goods);
        }
    }

    public void cacheAddresses(List<AddressItem> list) {
        addressList = list;
    }

    /** The addresses last listed, or else the first page stored from the address list. */
    public List<AddressItem> getAddressList() {
        if (addressList == null) {
            String cached = SharedPrefsUtils.getString("userAddressCache", "addressCacheKey");
            try {
                JSONArray list = new JSONObject(cached).getJSONObject("data").getJSONArray("list");
                addressList = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    addressList.add(AddressItem.fromJson(list.getJSONObject(i)));
                }
            } catch (JSONException e) {
                DebugLog.logDebug(e.getMessage());
            }
        }
        return addressList;
    }

    public void setPayResultListener(PayResultListener listener) {
        payResultListener = listener;
    }

    /** The screen waiting for the user to come back from paying (see wxapi.WXPayEntryActivity). */
    public PayResultListener getPayResultListener() {
        return payResultListener;
    }

    public DynamicInfo getCurrentDynamic() {
        return currentDynamic;
    }

    public void setCurrentDynamic(DynamicInfo dynamic) {
        currentDynamic = dynamic;
    }

    public DynamicChangeListener getDynamicChangeListener() {
        return dynamicChangeListener;
    }

    public void setDynamicChangeListener(DynamicChangeListener listener) {
        dynamicChangeListener = listener;
    }

    public MediaPreviewListener getMediaPreview() {
        return mediaPreview;
    }

    public void setMediaPreview(MediaPreviewListener preview) {
        mediaPreview = preview;
    }

    /**
     * Starts the services that wait for the user's consent; this version starts them all in
     * onCreate.
     */
    public void initServices() {
    }

    /** Takes a new position, and its address, from the location service. */
    public void refreshLocation() {
        final TencentLocationManager manager = TencentLocationManager.getInstance(this);
        manager.requestLocationUpdates(TencentLocationRequest.create().setRequestLevel(3), new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation location, int error, String reason) {
                manager.removeUpdates(this);
                if (error == TencentLocation.ERROR_OK) {
                    setLatitude(location.getLatitude());
                    setLongitude(location.getLongitude());
                    setLocationAddress(location.getAddress());
                }
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
            }
        });
    }

    /** Told when a dynamic's likes or comments change on its detail screen. */
    public interface DynamicChangeListener {
        void onLikeChanged(DynamicInfo dynamic);

        void onCommentAdded(DynamicInfo dynamic);
    }

    /** What the media preview screen shows, and where it reports a removal. */
    public interface MediaPreviewListener {
        boolean isEditable();

        List getMediaList();

        int getPosition();

        void onRemove(int position);
    }
}
