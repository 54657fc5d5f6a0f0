package com.ralrodex.zmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.ShoppingFragment;
import com.ralrodex.zmh.server.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import app.util.SharedPrefsUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /**
     * Each test gets its own StandInServer, stopped again in stopServer.
     */
    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        // The app's static endpoints point here before any screen starts; geocoding and media
        // files come from this server too.
        ServerApi.BASE_URL = server.baseUrl();
        ServerApi.HOST = "localhost";
        ServerApi.UPLOAD_HOST = server.uploadHost();
        NewMainActivity.geocoderUrl = server.baseUrl() + "geocoder/v1/";
        ShoppingFragment.mediaHost = server.baseUrl() + "files/media/";
        // Granted so the app's location requests get the simulated position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        moveDevice(LAT, LNG);
        // Needs the started server: the registered URLs carry its base URL.
        registerVideos();
    }

    /**
     * Tells Robolectric's media player (the host's part: what a device's decoder would report) of
     * each video the stand-in serves, with the length its file gives.
     */
    protected void registerVideos() throws IOException {
        // The path resolves against the working directory, so the tests must run where stubs/
        // lies.
        try (DirectoryStream<Path> videos = Files.newDirectoryStream(Path.of("stubs", "server", "data", "files"), "*.mp4")) {
            for (Path video : videos) {
                // Each video is registered under both folders' URLs, so a player given either one
                // finds its length.
                for (String folder : new String[] {"files/", "files/media/"}) {
                    // The 0 is the preparation delay, so prepare completes at once.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + folder + video.getFileName()),
                            new ShadowMediaPlayer.MediaInfo(durationMillis(Files.readAllBytes(video)), 0));
                }
            }
        }
    }

    /** The length in the movie header (mvhd) of an MP4 file, in ms. */
    protected static int durationMillis(byte[] mp4) {
        ByteBuffer data = ByteBuffer.wrap(mp4);
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset; +4 steps past
        // the box name to its version byte.
        int at = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
        // Version 1 holds 64-bit creation and modification times, version 0 holds 32-bit ones. So
        // the timescale sits at +20 or +12 after the version byte, and the duration at +24 or +16.
        boolean wide = mp4[at] == 1;
        // ByteBuffer reads big-endian, as MP4 stores it; the mask keeps the unsigned 32-bit value.
        long scale = data.getInt(at + (wide ? 20 : 12)) & 0xffffffffL;
        long duration = wide ? data.getLong(at + 24) : data.getInt(at + 16) & 0xffffffffL;
        // Multiplying first keeps precision: a duration of 3000 at scale 600 gives 3000 * 1000 /
        // 600 = 5000 ms.
        return (int) (duration * 1000 / scale);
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
        // This becomes the last known position and reaches listeners registered for GPS.
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time. idleFor only advances the looper's own clock, 10 ms a round,
        // while the sleep lets the server and network threads answer.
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
        // The token goes where a stored login is kept. loadUserInfo then fetches the user without
        // blocking, hence the wait.
        SharedPrefsUtils.putValue("userInfo", "userTokenKey", server.signIn(phone));
        XApplication app = XApplication.getInstance();
        app.loadUserInfo();
        waitUntil(() -> app.getUser() != null);
        return app;
    }

    /** The text of the last banner MainActivity.showToast put up. */
    protected static String banner(Activity main) {
        ViewGroup root = main.findViewById(R.id.rootLayout);
        // The newest banner is the root's last child; a last child without msgText gives null.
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
        // Robolectric hands each started intent out once, so a second call sees a later start or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    /**
     * NewMainActivity as a user who agreed before opens it: its main views are up, on the
     * shopping tab.
     */
    protected static ActivityController<NewMainActivity> startNewMain() {
        // Written before start(), since setup() creates the activity at once.
        SharedPrefsUtils.putValue("notClearInfo", "agreeCacheKey", true);
        return start(NewMainActivity.class);
    }

    /** NewMainActivity, on the tab of this id. */
    protected static NewMainActivity openTab(int tabId) {
        NewMainActivity main = startNewMain().get();
        click(main, tabId);
        return main;
    }

    /** The press ends the process: it kills it and exits the JVM with 0 (which is stopped here). */
    protected static void assertExits(Runnable press) {
        SecurityManager system = System.getSecurityManager();
        // System.exit calls checkExit first; throwing there stops the exit, so the test's JVM
        // lives on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so everything else stays allowed, including setting the old manager back
            // in finally.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            press.run();
            throw new AssertionError("the press did not exit");
        } catch (SecurityException exit) {
            // Any other exit status fails here.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // ShadowProcess records the kill rather than ending the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The dialog of this type shown last. */
    protected static <T extends Dialog> T latest(Class<T> type) {
        // Dialogs come in the order they were shown, so the last match wins; no match gives null.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                found = dialog;
            }
        }
        return type.cast(found);
    }

    /** Alipay's app is on the device: something answers alipays:// links. */
    protected static void installAlipay() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.eg.android.AlipayGphone";
        info.activityInfo.name = "AlipayLauncher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info);
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Back, as on a device in touch mode: no view holds the focus (a focused tab bar would take the key). */
    protected static void pressBack(Activity activity) {
        View focused = activity.getWindow().getDecorView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs what the key posted to the main looper before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Runs what the click posted, so its effects are visible on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pull on this SwipeRefreshLayout: the spinner's animation end calls its listener, which Robolectric does not run. */
    protected static void pull(View refreshLayout) throws Exception {
        // Reads the private field by name; if the library renames it, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
    }

    /** The first fragment of this type in the activity, among the pages of its pages too. */
    protected static <T extends androidx.fragment.app.Fragment> T page(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        return type.cast(find(activity.getSupportFragmentManager(), type));
    }

    private static androidx.fragment.app.Fragment find(androidx.fragment.app.FragmentManager manager, Class<?> type) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            // Only the exact class matches, not a subclass. Only added fragments are searched,
            // since getChildFragmentManager throws on one not attached. The search is depth first,
            // in getFragments order.
            androidx.fragment.app.Fragment found = fragment.getClass() == type ? fragment
                    : fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
