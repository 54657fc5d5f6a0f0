/*
 * Sets up the application's networking: a Volley request queue and image loader built on first
 * use, process-wide HTTPS defaults, and sendRequest, which builds a URL from a path and parameters
 * and routes the reply to a ResponseListener through AuthenticatedRequest, JsonResponseListener
 * and ErrorResponseListener. onCreate stores the instance that getInstance returns, so getInstance
 * gives null until the application has been created, and it installs the HTTPS settings first.
 * Subclasses such as XApplication inherit all of this.
 */
package com.ralrodex.zmh.server;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import app.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi extends Application {

    public static String BASE_URL = "https://www.server.example/zmh/";
    public static String HOST = "www.server.example";
    public static String QQ_HOST = "up-hl.3g.qq.com";
    /** Where pictures and videos are uploaded (the storage service's upload host). */
    public static String UPLOAD_HOST = "upload.qiniup.com";
    /**
     * UserInfoCallback compares the value under ERROR_CODE_KEY in a reply with these two codes.
     */
    public static int SUCCESS_CODE = 10000;
    public static int LOGIN_EXPIRED_CODE = 60000;
    public static String ERROR_CODE_KEY = "code";

    /**
     * Built at class load, before initSsl makes it the default verifier.
     */
    public static HostnameVerifier hostnameVerifier = new SafeHostnameVerifier();
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private String appVersion;
    private String imei;
    private String uuid;
    private String deviceModel;
    private String deviceInfo;
    protected static ServerApi instance;



    public static ServerApi getInstance() {
        return instance;
    }

    /**
     * JsonResponseListener calls this with each parsed reply's error value, before the listener
     * sees the reply.
     */
    void handleErrorCode(int code) {

    }

    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Each request is tagged with the runtime class's simple name, so the queue can cancel
        // them as a group by that tag.
        req.setTag(getClass().getSimpleName());
        getRequestQueue().add(req);
    }

    public void loadImage(String url, ImageView imageView) {
        if (url == null || url.length() == 0) {
            return;
        }
        getImageLoader().get(url, new ImageLoadListener(this, imageView));
    }

    /**
     * Each value is cast to String and URL-encoded as UTF-8, keys are used as given, and the first
     * & becomes ?: path p with {q: "a b"} gives p?q=a+b. An empty map leaves the path unchanged,
     * and parameter order follows the map's iteration order.
     */
    private String buildUrl(String api, Map<String, ?> params) {
        String url = "";
        if (params != null) {
            for (String key : params.keySet()) {
                String value = "";
                try {
                    value = "&" + key + "=" + URLEncoder.encode(((String)params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                url += value;
            }
            url = url.replaceFirst("&", "?");
        }
        url = api + url;
        return url;
    }

    public void sendRequest(String api, Map<String, String> params, int httpMethod, ResponseListener listener) {
        // only GET (0) and POST (1) are supported
        if (httpMethod != 1 && httpMethod != 0) {
            DebugLog.logDebugFormat("request http method error:%d", httpMethod);
            return;
        }
        // Parameters always go into the query string, for POST as well as GET.
        String uri = buildUrl(api, params == null ? new HashMap<String, String>() : params);
        // an absolute address (another service) is not under BASE_URL
        String url = api.startsWith("https://") ? uri : BASE_URL + uri;
        // the query may carry the token, so only the path is logged
        Log.d("sendRequest", "url:" + BASE_URL + api);
        Request<String> request = new AuthenticatedRequest(this, httpMethod, url, new JsonResponseListener(this, listener),
                        new ErrorResponseListener(this, listener, uri));
        request.setShouldCache(false);
        addToRequestQueue(request);
    }

    public static boolean isNetworkError(Object error)
    {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    private void initSsl() {
        try {
            SSLContext ssl = SSLContext.getInstance("SSL");
            // default trust managers, so server certificates are checked
            ssl.init(null, null, new SecureRandom());
            // These defaults apply to each HttpsURLConnection opened afterwards in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.initSsl();
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
            uuid = UUID.randomUUID().toString();
            deviceModel = Build.MODEL;
            // If the package lookup throws, the catch leaves the version, uuid and device fields
            // null.
            deviceInfo = "vn=" + appVersion + "&uuid=" + uuid + "&imei=" + imei + "&mo=" + deviceModel;
            deviceInfo = "\"" + deviceInfo + "\"";
        } catch (Exception e) {

        }
    }

    public static interface ResponseListener {
        /**
         * onEvent may throw JSONException; JsonResponseListener catches it and then calls onError.
         */
        void onEvent(JSONObject response) throws JSONException;
        void onError();
        void onNetworkProblem(String path);
    }

}
