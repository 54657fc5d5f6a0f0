/*
 * Covers the main screen: the merchant list in distance order after the splash screen,
 * pull-to-refresh after the device moves, inline video with one playing row at a time, the back
 * key sequence, and clearing an unknown login. startApp goes through the splash screen as a normal
 * launch does and returns once the screen holds five merchants. rowName and the video test read
 * rows by adapter position, so they need those rows laid out.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import app.util.SharedPrefsUtils;

import java.time.Duration;

public class MainActivityTest extends StandInTest {

    private static String rowName(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.coffeeListView);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(R.id.nameText)).getText().toString();
    }

    private static MainActivity startApp() throws InterruptedException {
        SplashActivity splash = start(SplashActivity.class).get();
        // Runs the main looper's tasks that fall due within two seconds; after that the splash is
        // expected to have finished and started MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        MainActivity main = startNext(splash, MainActivity.class);
        waitUntil(() -> main.coffeeList.size() == 5);
        return main;
    }

    @Test
    public void startListsTheMerchantsNearestFirst() throws Exception {
        MainActivity main = startApp();

        assertEquals("街角咖啡", rowName(main, 0));
        // The first distance text found in the layout is expected to read 60m.
        assertEquals("60m", ((TextView) main.findViewById(R.id.distanceText)).getText().toString());
        assertEquals(main.getString(R.string.not_logged_in), ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals("小巷咖啡", main.coffeeList.get(1).getMerchantsName());
        assertEquals("书店咖啡", main.coffeeList.get(2).getMerchantsName());
        assertEquals("花园咖啡屋", main.coffeeList.get(3).getMerchantsName());
        assertEquals("江边咖啡馆", main.coffeeList.get(4).getMerchantsName());
    }

    @Test
    public void pullToRefreshReloadsTheListForTheNewPosition() throws Exception {
        MainActivity main = startApp();
        // After the device moves, a refresh must reorder the list so that the riverside merchant
        // comes first and the garden house last.
        moveDevice(31.223463, 121.395349);

        RecyclerView list = main.findViewById(R.id.coffeeListView);
        float x = list.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // A real drag gesture: down at y=10, then 40 moves from y=20 to y=800 in steps of 20 with
        // time offsets equal to y in ms, then up at y=800 after 900 ms. The 790px pull is expected
        // to start a refresh.
        main.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            main.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        main.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, x, 800, 0));

        assertTrue(main.refreshLayout.isRefreshing());
        pull(main.refreshLayout);
        waitUntil(() -> main.coffeeList.get(0).getMerchantsName().equals("江边咖啡馆"));
        waitUntil(() -> !main.refreshLayout.isRefreshing());
        assertEquals("花园咖啡屋", main.coffeeList.get(4).getMerchantsName());
        assertFalse(main.refreshLayout.isRefreshing());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aTappedRowPlaysItsVideoAndOnlyOneRowPlays() throws Exception {
        MainActivity main = startApp();
        RecyclerView list = main.findViewById(R.id.coffeeListView);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        PLVideoTextureView firstVideo = first.findViewById(R.id.qiniuVideoView);
        PLVideoTextureView secondVideo = second.findViewById(R.id.qiniuVideoView);

        // The play icon starts the video and hides itself and the cover. A tap on the video area
        // pauses playback and shows the play icon again.
        first.findViewById(R.id.playImg).performClick();
        waitUntil(firstVideo::isPlaying);
        assertEquals(View.GONE, first.findViewById(R.id.playImg).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.coverView).getVisibility());

        first.findViewById(R.id.videoView).performClick();
        assertFalse(firstVideo.isPlaying());
        assertEquals(View.VISIBLE, first.findViewById(R.id.playImg).getVisibility());

        first.findViewById(R.id.playImg).performClick();
        waitUntil(firstVideo::isPlaying);
        // Starting the second row stops the first, so only one row plays at a time.
        second.findViewById(R.id.playImg).performClick();
        waitUntil(secondVideo::isPlaying);
        assertFalse(firstVideo.isPlaying());
        assertEquals(View.VISIBLE, first.findViewById(R.id.playImg).getVisibility());

        // three quarters of the second row's video scrolled out of view
        View secondVideoView = second.findViewById(R.id.videoView);
        // The row stays attached, so this checks the stop on leaving view and not view recycling.
        // Playback stops, the adapter's playing view is cleared and the play icon returns.
        list.scrollBy(0, second.getTop() + secondVideoView.getHeight() * 3 / 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isAttachedToWindow());
        assertFalse(secondVideo.isPlaying());
        assertNull(main.coffeeAdapter.getPlayingView());
        assertEquals(View.VISIBLE, second.findViewById(R.id.playImg).getVisibility());
    }

    @Test
    public void backClosesTheCardThenHintsThenExits() throws Exception {
        MainActivity main = startApp();
        // Back first closes the open member card; each 300 ms pause lets the card animate. The
        // second back only shows the exit hint and does not kill the process, and the third back
        // exits.
        main.toggleMemberCard(true);
        runFor(300);
        pressBack(main);
        runFor(300);
        assertEquals(View.GONE, main.findViewById(R.id.memberCardLayout).getVisibility());

        pressBack(main);
        assertEquals(main.getString(R.string.exit_message), banner(main));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        assertExits(() -> pressBack(main));
    }

    @Test
    public void anExpiredLoginIsCleared() throws Exception {
        // An unknown token is put both in preferences and in the app. loadUserInfo must then clear
        // the token, the user and the stored key.
        SharedPrefsUtils.putValue("userInfo", "userTokenKey", "a-token-the-server-does-not-know");
        XApplication app = XApplication.getInstance();
        app.setToken("a-token-the-server-does-not-know");
        app.loadUserInfo();

        waitUntil(() -> app.getToken() == null);
        assertNull(app.getUser());
        assertEquals("", SharedPrefsUtils.getString("userInfo", "userTokenKey"));
    }
}
