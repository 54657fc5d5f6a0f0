/*
 * Runs the app under Robolectric from its launcher. It starts SplashActivity, advances the main
 * looper two seconds and picks up MainActivity. It then waits for the merchant list to fill and
 * taps the first row's play button, waiting until that row's video plays. Both screens are saved
 * as PNG screenshots, and progress goes to standard output; the method makes no assertions of its
 * own.
 */
package com.ralrodex.zmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.activity.MainActivity;
import com.ralrodex.zmh.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): the app as Android starts it, XApplication then the launcher
 * SplashActivity, which opens MainActivity after 2 s, against the stand-in server; saves
 * screenshots under target/screenshots. Not one of the tests (its name is not *Test).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        SplashActivity splash = start(SplashActivity.class).get();
        screenshot(splash, "splash");
        // Idles the paused main looper for 2 s so the splash's delayed move to MainActivity runs
        // before startNext looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = startNext(splash, MainActivity.class);
        RecyclerView list = main.findViewById(R.id.coffeeListView);
        // The list fills asynchronously, so the screenshot and the row lookup wait until at least
        // one row is laid out.
        waitUntil(() -> list.getChildCount() > 0);
        runFor(2000); // a moment for the video covers
        File file = screenshot(main, "main");
        System.out.println("MainActivity lists " + list.getAdapter().getItemCount() + " merchants; screenshot: " + file);
        // Relies on the wait above having laid out the first row; a null holder here would throw
        // NullPointerException.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.playImg).performClick();
        PLVideoTextureView video = row.findViewById(R.id.qiniuVideoView);
        // Polls until the player reports playback, so the metadata printed next comes from a
        // started video.
        waitUntil(video::isPlaying);
        System.out.println("The first row's video plays: " + video.getMetadata());
    }

    /**
     * Draws the decor view into a bitmap of its current size, so it has to run after layout: a
     * width or height of 0 makes Bitmap.createBitmap throw IllegalArgumentException. The file goes
     * under target/screenshots relative to the working directory, the folders are created as
     * needed, and a file of the same name is overwritten.
     */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
