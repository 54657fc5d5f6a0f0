/*
 * Runs the app's five-tab main screen and its location handling. onCreate hides the pager and tab
 * bar, starts a version check and opens SplashActivity for result 600. Once the agreement flag is
 * stored in preferences, onResume builds the pager and tabs through initMainViews. Location goes
 * from a permission check to a single fresh location request. onLocationChanged stores the
 * position in XApplication, notifies each registered LocationCallback, then resolves an address
 * and, for a logged-in user, posts it to the server. The static instance and mainReady flag let
 * other code reach this activity.
 */
package com.ralrodex.zmh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.NewMainFragment;
import com.ralrodex.zmh.fragment.PersonFragment;
import com.ralrodex.zmh.fragment.ShoppingFragment;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.CustomViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.MainTabPagerAdapter;

import org.json.JSONObject;

import dialog.ConfirmDialog;
import app.model.UserInfo;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.SharedPrefsUtils;
import app.util.DebugLog;

public class NewMainActivity extends BaseActivity implements TencentLocationListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static NewMainActivity instance;
    /**
     * Milliseconds within which a second back press exits; compared with lastBackPressTime in
     * handleBackPress.
     */
    private final int exitInterval = 1500;
    /**
     * Created only in initMainViews, so requestLocation and onLocationChanged depend on
     * initMainViews having run first.
     */
    protected TencentLocationManager locationManager;
    /**
     * Set to true at the end of initMainViews and never reset in this class.
     */
    public static boolean mainReady;
    /** The reverse geocoder (position to address), a setting so that runs can point it elsewhere. */
    public static String geocoderUrl = "https://apis.map.qq.com/ws/geocoder/v1/";
    private CustomViewPager mainPager;
    /**
     * Taken from the server's "forced" field; while it stays true, each onResume repeats the
     * version check.
     */
    private boolean forceUpdate;
    /**
     * Time of the last back press that did not exit; starts at 0, so the first press only shows
     * the toast.
     */
    private long lastBackPressTime;
    /**
     * Makes the find tab ask for location on its first click only, for the life of this activity
     * object.
     */
    private boolean findTabVisited;
    /**
     * Notified in registration order on every location result; nothing in this class removes
     * entries.
     */
    private final List<LocationCallback> locationCallbacks = new ArrayList<>();
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab layout's tag holds its pager index as text; a tag that is not a number
            // throws NumberFormatException.
            int index = Integer.parseInt(v.getTag().toString());
            if (v.getId() == R.id.tabFindLayout) {
                if (!findTabVisited) {
                    findTabVisited = true;
                    requestLocationPermission();
                }
            }
            selectTab(index);
        }
    };

    /**
     * Asks the server for the latest version and, when it is newer than the installed one, shows
     * an update dialog whose confirm button opens the download address.
     */
    private void checkAppVersion() {
        Map<String, String> params = new HashMap<>();
        params.put("appType", "zmh");
        params.put("appClass", "2");
        ServerApi.getInstance().sendRequest(ApiPaths.versionCheckPath, params, 1, new ServerApi.ResponseListener() {

            @Override
            public void onError() {

            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("checkVersion:%s", response.toString());
                try {
                    // Any code other than the success code ends the check silently, with no
                    // dialog.
                    int code = response.optInt("code");
                    if (code != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    JSONObject data = response.optJSONObject("data");
                    String appVersion = data.optString("appVersion");
                    String content = data.optString("text");
                    String appDownUrl = data.optString("appDownUrl");
                    // forceUpdate is set before the comparison, so when the installed version is
                    // the same or newer it is cleared again below.
                    forceUpdate = data.optInt("forced") == 1;
                    String curVersion = AppUtils.getVersionName(NewMainActivity.this);
                    // A yyyy-MM-dd string that serves as the once-a-day marker for optional
                    // updates.
                    String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                    // Versions are compared part by part, a missing part counting as 0, so
                    // "1.2.10" is newer than "1.2.9" and "1.3" newer than "1.2.10". A
                    // non-numeric version throws and is swallowed by the catch below, so no dialog
                    // appears.
                    String[] serverParts = appVersion.split("\\.");
                    String[] localParts = curVersion.split("\\.");
                    int compared = 0;
                    // Example: installed "2.0" against server "2.0.0": the third part compares 0
                    // with 0, compared stays 0, and the check ends with no dialog.
                    for (int i = 0; compared == 0 && i < Math.max(serverParts.length, localParts.length); i++) {
                        compared = Integer.compare(i < localParts.length ? Integer.parseInt(localParts[i]) : 0,
                                i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0);
                    }
                    // Zero or positive means the installed version is the same as or newer than
                    // the server's.
                    if (compared >= 0) {
                        forceUpdate = false;
                        return;
                    } else if (!forceUpdate) {
                        // optional updates are offered at most once a day
                        String lastCheckTime = SharedPrefsUtils.getString("userInfo", "versionCheckTimeKey");
                        // The date is stored before the dialog appears, so dismissing it still
                        // holds the offer back until the date string changes.
                        if (lastCheckTime != null && lastCheckTime.equals(currentDate)) {
                            return;
                        } else {
                            SharedPrefsUtils.putValue("userInfo", "versionCheckTimeKey", currentDate);
                        }
                    }
                    String updateMsg = getString(R.string.now_update);
                    // The dialog receives !forceUpdate as its third argument. Only a "yes" answer
                    // opens appDownUrl with ACTION_VIEW; any other answer does nothing.
                    new ConfirmDialog(NewMainActivity.this).showConfirm(content, updateMsg, !forceUpdate, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(boolean yes) {
                            if (yes) {
                                Uri uri = Uri.parse(appDownUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkProblem(String msg) {

            }
        });
    }

    // a second back press within the interval kills the process
    private void handleBackPress() {
        long currentTime = System.currentTimeMillis();
        // Example: presses 1200 ms apart give 1200 ≤ 1500, so the process ends; a press 2000 ms
        // later starts the window again and shows the toast.
        if (currentTime - lastBackPressTime <= exitInterval) {
            DebugLog.logDebug("Exit application");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            lastBackPressTime = currentTime;
            showToast(getString(R.string.exit_message));
        }
    }

    public static NewMainActivity getInstance() {
        return instance;
    }

    /**
     * Moves the pager without animation and marks only the icon at index as selected. The array
     * order Home, Find, ZMH, Shopping, Person must match the pager indices and the tab tags.
     */
    private void selectTab(int index) {
        mainPager.setCurrentItem(index, false);
        ViewGroup[] tabLayouts = new ViewGroup[]{
                findViewById(R.id.tabHomeLayout), findViewById(R.id.tabFindLayout),
                findViewById(R.id.tabZMHLayout), findViewById(R.id.tabShoppingLayout),
                findViewById(R.id.tabPersonLayout)
        };
        for (int i = 0; i < tabLayouts.length; i++) {
            // Each tab layout's first child must be an ImageView, otherwise the cast fails.
            ImageView imageView = (ImageView) tabLayouts[i].getChildAt(0);
            boolean selected = i == index;
            imageView.setSelected(selected);
        }
    }

    /**
     * Refreshes each fragment only if its static instance currently exists.
     */
    public void refreshFragments() {
        if (NewMainFragment.getInstance() != null) {
            NewMainFragment.getInstance().refreshShopFragments();
        }
        if (PersonFragment.getInstance() != null) {
            PersonFragment.getInstance().refreshLoginState();
        }
        if (ShoppingFragment.getInstance() != null) {
            ShoppingFragment.getInstance().reloadAll();
        }
    }

    /**
     * On Android 6 and later, asks for a location at once if coarse location is already granted.
     * Otherwise it shows at most one explanation dialog per 48 hours. Older versions request the
     * location directly.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            //检查当前是否有定位权限
            if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                requestLocation(true);
            } else {
                long checkTime = SharedPrefsUtils.getLong("notClearInfo", "CheckLocationPermissionTime");
                long currentTime = System.currentTimeMillis();
                DebugLog.logDebugFormat("checkTime:%d currentTime:%d", checkTime, currentTime);
                if (checkTime != 0) {
                    // Example: a last prompt 30 hours ago gives 108000 s, then 30 h, which is
                    // under 48, so the method returns. Integer division floors, so 47.9 hours
                    // counts as 47.
                    long interval = (currentTime - checkTime) / 1000;
                    interval = interval / 60 / 60;
                    DebugLog.logDebugFormat("checkTime:%d currentTime:%d interval:%d", checkTime, currentTime, interval);
                    if (interval < 48)//至少隔两天弹出授权框
                    {
                        return;
                    }
                }
                if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_DENIED) {
                    // The time is stored when the dialog is shown, so a refusal also starts the
                    // 48-hour wait.
                    SharedPrefsUtils.putValue("notClearInfo", "CheckLocationPermissionTime", currentTime);
                    new ConfirmDialog(this).showConfirm("需要授权位置信息才能向你\n推荐附近的商家", "授权", true, new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onResult(boolean yes) {
                            if (yes) {
                                // Request code 306 is matched in onRequestPermissionsResult, which
                                // asks for the location once the permission is granted.
                                requestPermissions(permissions, 306);
                            }
                        }
                    });
                }
            }
        } else {
            requestLocation(true);
        }
    }

    public RelativeLayout getRootLayout() {
        return (RelativeLayout) findViewById(R.id.rootLayout);
    }

    /**
     * Called from onResume once the agreement is stored. The pager stays GONE until this runs, and
     * onResume uses that state to avoid a second run.
     */
    public void initMainViews() {
        XApplication.getInstance().initServices();
        locationManager = TencentLocationManager.getInstance(this);
        mainPager.setVisibility(View.VISIBLE);
        findViewById(R.id.tab_bottom).setVisibility(View.VISIBLE);
        // A limit of 5 keeps the neighbouring pages alive, so the five tab fragments are not
        // rebuilt when tabs change.
        mainPager.setOffscreenPageLimit(5);
        // Swiping is off, so only tab clicks and the show*Tab methods change the page.
        mainPager.setPagingEnabled(false);
        mainPager.setAdapter(new MainTabPagerAdapter(getSupportFragmentManager(), this));
        // Starts on the Shopping tab, index 3.
        selectTab(3);
        findViewById(R.id.tabFindLayout).setOnClickListener(tabClickListener);
        findViewById(R.id.tabZMHLayout).setOnClickListener(tabClickListener);
        findViewById(R.id.tabHomeLayout).setOnClickListener(tabClickListener);
        findViewById(R.id.tabShoppingLayout).setOnClickListener(tabClickListener);
        findViewById(R.id.tabPersonLayout).setOnClickListener(tabClickListener);
        mainReady = true;
    }

    public void requestLocation(boolean singleFix) {
        // Asks for one fresh fix, delivered to onLocationChanged on the main looper; the returned
        // code is only logged.
        int error = locationManager.requestSingleFreshLocation(null, this, Looper.getMainLooper());
        DebugLog.logDebugFormat("request Location error:%d", error);
    }

    /**
     * Sends the position to geocoderUrl. The callback runs only when the reply has status 0 and a
     * non-empty "recommend" address; other replies and network failures are dropped.
     */
    public void resolveAddress(final double latitude, final double longitude, final AddressCallback callback) {
        // Example: 22.5 and 114.1 give "22.5,114.1".
        String location = "" + latitude + "," + longitude;
        Map<String, String> params = new HashMap<>();
        params.put("location", location);
        params.put("key", "YOUR_TENCENT_MAP_KEY");
        ServerApi.getInstance().sendRequest(geocoderUrl, params, 0, new ServerApi.ResponseListener() {

            @Override
            public void onError() {

            }

            @Override
            public void onEvent(JSONObject response) {
                int status = response.optInt("status");
                if (status == 0) {
                    JSONObject data = response.optJSONObject("result").optJSONObject("formatted_addresses");
                    String address = data.optString("recommend");
                    if (address != null && address.length() > 0) {
                        DebugLog.logDebugFormat("resolveAddress:%s", address);
                        callback.onAddressResolved(address);
                    }
                }
            }

            @Override
            public void onNetworkProblem(String msg) {

            }
        });
    }

    /**
     * Adds a listener of the location results: the home tab's and the near list's each reload on
     * them.
     */
    public void addLocationCallback(LocationCallback locationCallback) {
        this.locationCallbacks.add(locationCallback);
    }

    public void showPersonTab() {
        selectTab(4);
    }

    public void showShoppingTab() {
        selectTab(3);
    }

    /**
     * Skipped silently unless a user is logged in with a user id; the server's reply is only
     * logged.
     */
    public void updateCurrentLocation(double latitude, double longitude, String address) {
        UserInfo userInfo = XApplication.getInstance().getUser();
        if (!XApplication.getInstance().isLoggedIn() || userInfo == null || userInfo.getUserId() == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("locationStr", address);
        params.put("userId", userInfo.getUserId());
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));
        ServerApi.getInstance().sendRequest(ApiPaths.locationUpdatePath, params, 1, new SimpleResponseListener() {

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("updateCurrentLocation:%s", response.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 300 is handled only when it is RESULT_OK and XApplication.pendingScheme is
        // non-empty.
        if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                if (XApplication.pendingScheme != null && XApplication.pendingScheme.length() > 0) {
                    handleResult(data);

                }
            }
        } else if (requestCode == 600) {
            boolean agree = SharedPrefsUtils.getBoolean("notClearInfo", "agreeCacheKey");
            if (!agree) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_activity);
        instance = this;
        mainPager = (CustomViewPager) findViewById(R.id.mainPager);
        // The pager and tab bar stay hidden until initMainViews; onResume checks this GONE state.
        mainPager.setVisibility(View.GONE);
        findViewById(R.id.tab_bottom).setVisibility(View.GONE);
        checkAppVersion();
        Intent intent = new Intent(this, SplashActivity.class);
        // The splash screen opens over this activity, and its return is handled under 600 in
        // onActivityResult.
        startActivityForResult(intent, 600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the default finish never runs and handleBackPress
        // decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // On success, the coordinates and the SDK's address are stored and callbacks receive true.
        // The resolved address then replaces the SDK's address and is reported to the server.
        if (error == TencentLocation.ERROR_OK) {
            XApplication.getInstance().setLatitude(location.getLatitude());
            XApplication.getInstance().setLongitude(location.getLongitude());
            XApplication.getInstance().setLocationAddress(location.getAddress());
            for (LocationCallback locationCallback : locationCallbacks) {
                locationCallback.onLocationResult(true);
            }
            double latitude = XApplication.getInstance().getLatitude();
            double longitude = XApplication.getInstance().getLongitude();
            resolveAddress(latitude, longitude, new AddressCallback() {
                @Override
                public void onAddressResolved(String address) {
                    XApplication.getInstance().setLocationAddress(address);
                    updateCurrentLocation(XApplication.getInstance().getLatitude(), XApplication.getInstance().getLongitude(), address);
                }
            });
        } else {
            for (LocationCallback locationCallback : locationCallbacks) {
                locationCallback.onLocationResult(false);
            }
            showToast(getString(R.string.location_error));
        }
        // Updates are removed after every result, success or failure, so each requestLocation
        // yields one callback.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 306) {
            // Only the first result is checked, which matches the coarse location permission
            // listed first in the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is set up until the agreement flag is saved; returning from the splash screen
        // brings onResume back here.
        boolean agree = SharedPrefsUtils.getBoolean("notClearInfo", "agreeCacheKey");
        if (!agree) {
            return;
        }
        if (mainPager.getVisibility() == View.GONE) {
            initMainViews();
        }
        // A forced update is checked again on every return to this screen, so its dialog keeps
        // coming back.
        if (forceUpdate) {
            checkAppVersion();
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }


    /**
     * Implemented by listeners added through addLocationCallback; false means the location request
     * failed.
     */
    public interface LocationCallback {

        void onLocationResult(boolean locationSuccessful);
    }

    /**
     * Receives only a non-empty resolved address from resolveAddress.
     */
    public interface AddressCallback {

        void onAddressResolved(String address);
    }
}
