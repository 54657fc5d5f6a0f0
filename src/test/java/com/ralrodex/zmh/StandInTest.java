package com.ralrodex.zmh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.SharedPrefsUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app against the stand-in server on this machine, with the device at the app's
 * default position (31.223463, 121.445349).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    public static final double LAT = 31.223463;
    public static final double LNG = 121.445349;

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        ServerApi.BASE_URL = server.baseUrl();
        ServerApi.HOST = "localhost";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        moveDevice(LAT, LNG);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The position Android's LocationManager reports from now on. */
    protected static void moveDevice(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Signs this phone's user in as a stored login does at the app's start. */
    protected XApplication signedIn(String phone) throws InterruptedException {
        SharedPrefsUtils.putValue("userInfo", "userTokenKey", server.signIn(phone));
        XApplication app = XApplication.getInstance();
        app.loadUserInfo();
        waitUntil(() -> app.getUser() != null);
        return app;
    }

    /** The text of the last banner MainActivity.showToast put up. */
    protected static String banner(Activity main) {
        ViewGroup root = main.findViewById(R.id.rootLayout);
        View last = root.getChildAt(root.getChildCount() - 1);
        TextView text = last.findViewById(R.id.msgText);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper for this long, for answers that change nothing to wait for. */
    protected static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Starts the activity the given one asked for last. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
