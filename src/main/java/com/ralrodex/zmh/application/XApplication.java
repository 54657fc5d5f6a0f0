package com.ralrodex.zmh.application;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;

import app.model.UserInfo;
import app.util.DebugLog;
import app.util.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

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
    private String userId;

    UserInfo user;
    String token;
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
    public String getUserId() { return this.userId; }
    public UserInfo getUser() { return this.user; }
    public String getToken() { return this.token; }

    public static XApplication getInstance() {
        return application;
    }

    public void loadUserInfo() {
        String token = SharedPrefsUtils.getString("userInfo", "userTokenKey");
        // Both checks are the same; the request is sent only for a non-empty stored token.
        if (token.length() != 0 && token.length() != 0) {
            Map<String, String> request = new HashMap<String, String>();
            request.put("token", token);
            // Method 0 is GET, so the token goes in the query string.
            ServerApi.getInstance().sendRequest(ApiPaths.userGetPath, request, 0, new UserInfoCallback(this));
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
}
