/*
 * Drives the post editor end to end against the local server: a signed-in user types text and
 * picks pictures or a video from the device's media store, then publishes. The private helpers
 * open the editor, either alone or over the Find tab's feed, fill the text, pick cells in the
 * album picker and count or inspect the views laid in the post's grid. Each test then checks what
 * reached the server (the newest post, its uploads, or request counts) and, where the feed is
 * open, the feed's first row.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.MediaStoreProvider;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.albumlibrary.ImageSelectActivity;
import com.ralrodex.zmh.fragment.DynamicFragment;
import com.ralrodex.zmh.server.ServerApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Random;

import dialog.ConfirmDialog;

/**
 * Native graphics give bitmaps real pixels, which the colour check of a previewed picture reads;
 * the qualifiers fix screen size and density so layouts measure the same each run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddDynamicTest extends StandInTest {
    /**
     * The user that device() signs in before every test.
     */
    private static final String PHONE = "13100131000";

    /**
     * Media store filled per test; addPicture and addVideo put files in the album the picker
     * lists.
     */
    private MediaStoreProvider media;

    @Before
    public void device() throws Exception {
        // The picker reads the album only from mounted storage with the read permission granted,
        // so both are set before any test opens it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        media = MediaStoreProvider.install();
        signedIn(PHONE);
    }

    /** AddDynamicActivity over the Find tab, whose feed shows what is published. */
    private static AddDynamicActivity openOverTheFeed() throws InterruptedException {
        // The feed must already hold its 3 posts from the server before the editor starts, so a
        // later count of 4 can only come from the new post.
        NewMainActivity main = startNewMain().get();
        click(main, R.id.tabFindLayout);
        waitUntil(() -> DynamicFragment.getInstance() != null && DynamicFragment.getInstance().getRecyclerView().getAdapter().getItemCount() == 3);
        return start(AddDynamicActivity.class).get();
    }

    private static void write(AddDynamicActivity add, String text) {
        ((EditText) add.findViewById(R.id.contentText)).setText(text);
    }

    /** Picks these cells of the album picker, as the add button opens it. */
    private static void pick(AddDynamicActivity add, int... cells) throws Exception {
        // The add button asks for the picker with a result request.
        click(add, R.id.addBtn);
        // Peeking leaves the intent queued, so startNext can still take it; the request code is
        // kept to hand the result back.
        ShadowActivity.IntentForResult request = shadowOf(add).peekNextStartedActivityForResult();
        ImageSelectActivity picker = startNext(add, ImageSelectActivity.class);
        GridView grid = picker.findViewById(R.id.pictureGrid);
        // Waits until the grid has a child at the last cell asked for, so cells are expected in
        // rising order; pick(add, 0, 1) waits for at least 2 children.
        waitUntil(() -> grid.getChildCount() > cells[cells.length - 1]);
        for (int cell : cells) {
            grid.getChildAt(cell).findViewById(R.id.choose_btn).performClick();
        }
        picker.findViewById(R.id.doneBtn).performClick();
        // Robolectric does not pass a result between separately built activities, so the picker's
        // result code and intent are fed to the editor by hand.
        add.onActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The pictures (and a video's cover and play icon) laid in the post's grid. */
    private static int mediaViews(AddDynamicActivity add) {
        ViewGroup grid = add.findViewById(R.id.mediaParentLayout);
        int views = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Button children are skipped, so only picture views count: a lone video adds 2 (cover
            // and play icon), which is why the video test expects 2 after the picture is replaced.
            views += grid.getChildAt(i) instanceof Button ? 0 : 1;
        }
        return views;
    }

    private static boolean drawn(View picture) {
        // True once the ImageView holds a bitmap, and not a placeholder or no drawable.
        return ((ImageView) picture).getDrawable() instanceof BitmapDrawable;
    }

    private static Bitmap noise(int width, int height) {
        // A fixed seed gives the same image each run.
        Random random = new Random(7);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Opaque pixels of random colour; such noise compresses poorly as JPEG, which keeps a
            // 1600×1200 picture (1,920,000 pixels) above 300 KB.
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aTextIsCleanedAndPublishedAndTheFeedShowsItFirst() throws Exception {
        AddDynamicActivity add = openOverTheFeed();
        // The trailing newlines are dropped before sending: the server and the feed both get the
        // text without them.
        write(add, "今天的豆子很香\n\n\n");
        click(add, R.id.header_right_txt);

        waitUntil(() -> server.newestPost().optString("content").equals("今天的豆子很香"));
        RecyclerView feed = DynamicFragment.getInstance().getRecyclerView();
        // The feed grows from 3 posts to 4 with the new one in its first row; the view holder is
        // null until that row is laid out.
        waitUntil(() -> feed.getAdapter().getItemCount() == 4 && feed.findViewHolderForAdapterPosition(0) != null
                && "今天的豆子很香".equals(text(feed.findViewHolderForAdapterPosition(0).itemView, R.id.contentText)));
    }

    @Test
    public void aTextOver200IsCutAndNotSent() throws Exception {
        AddDynamicActivity add = start(AddDynamicActivity.class).get();
        // 201 characters are typed; after the tap the field holds 199 and no text check is sent.
        write(add, "咖".repeat(201));
        click(add, R.id.header_right_txt);

        assertEquals(199, ((EditText) add.findViewById(R.id.contentText)).getText().length());
        // Gives any request the tap might start time to reach the server before the count is read.
        runFor(300);
        assertEquals(0, server.requests("app/api/dynamic/checkText"));
    }

    @Test
    public void aRefusedWordIsShownAndNothingIsPublished() throws Exception {
        AddDynamicActivity add = start(AddDynamicActivity.class).get();
        write(add, "有需要可以代购发票");
        click(add, R.id.header_right_txt);

        // The refused word comes back in a ConfirmDialog, and nothing is saved afterwards.
        waitUntil(() -> latest(ConfirmDialog.class) != null && latest(ConfirmDialog.class).isShowing());
        // findViewById on the message view returns that view itself, as its id matches.
        assertEquals("内容含有不允许发布的词：代购发票", text(latest(ConfirmDialog.class).findViewById(R.id.confirmMsgText), R.id.confirmMsgText));
        runFor(300);
        assertEquals(0, server.requests("app/api/dynamic/save"));
    }

    @Test
    public void picturesArePreviewedAndRemoved() throws Exception {
        // Two 400×300 pictures in different colours, so a drawn cell shows which one it holds.
        media.addPicture("Camera", 400, 300, 0xFF009688);
        media.addPicture("Camera", 400, 300, 0xFFE53935);
        AddDynamicActivity add = start(AddDynamicActivity.class).get();
        pick(add, 0, 1);
        assertEquals(2, mediaViews(add));

        ViewGroup grid = add.findViewById(R.id.mediaParentLayout);
        // the pictures are drawn: a cell holds one of the two colours
        waitUntil(() -> drawn(grid.getChildAt(1)));
        // Pixel (10, 10) of the second cell's bitmap.
        int pixel = ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap().getPixel(10, 10);
        // The cell may hold either picture; a summed channel distance under 16 allows for
        // compression and scaling, e.g. 0x96 read as 0x93 adds 3.
        assertTrue(Math.abs(Color.red(pixel) - 0x00) + Math.abs(Color.green(pixel) - 0x96) + Math.abs(Color.blue(pixel) - 0x88) < 16
                || Math.abs(Color.red(pixel) - 0xE5) + Math.abs(Color.green(pixel) - 0x39) + Math.abs(Color.blue(pixel) - 0x35) < 16);
        grid.getChildAt(1).performClick();
        // The preview is built from the intent the tap queued and kept as a controller, so its
        // lifecycle can be driven to the end.
        ActivityController<MediaPreViewActivity> previewing = Robolectric.buildActivity(MediaPreViewActivity.class,
                shadowOf(add).getNextStartedActivity()).setup();
        MediaPreViewActivity preview = previewing.get();
        ViewPager pager = preview.findViewById(R.id.photo_preview_view);
        assertEquals(2, pager.getAdapter().getCount());
        waitUntil(() -> pager.getChildCount() == 2 && drawn(pager.getChildAt(0)) && drawn(pager.getChildAt(1)));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.header_right_btn).getVisibility());

        // Deleting in the preview removes the picture from both the pager and the editor's grid;
        // the last deletion finishes the preview.
        click(preview, R.id.header_right_btn);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, mediaViews(add));
        assertFalse(preview.isFinishing());
        click(preview, R.id.header_right_btn);
        assertTrue(preview.isFinishing());
        assertEquals(0, mediaViews(add));
        previewing.pause().stop().destroy(); // the finished screen ends, as on a device
    }

    @Test
    public void twoPicturesAreCompressedUploadedAndPublished() throws Exception {
        // The first picture is written as a plain 1600×1200 file, then overwritten with noise so
        // it is large.
        File big = media.addPicture("Camera", 1600, 1200, 0xFF000000);
        media.addPicture("Camera", 400, 300, 0xFFE53935);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(big)) {
            noise(1600, 1200).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(big.length() > 300 * 1024);
        AddDynamicActivity add = openOverTheFeed();
        write(add, "两张图");
        pick(add, 0, 1);
        click(add, R.id.header_right_txt);

        waitUntil(() -> server.newestPost().optString("content").equals("两张图"));
        JSONArray images = server.newestPost().getJSONArray("images");
        assertEquals(2, images.length());
        byte[] first = server.uploaded(images.getString(0));
        // The uploaded file is smaller than the one on the device, so the picture was compressed
        // before upload.
        assertTrue(first.length < big.length());
        RecyclerView feed = DynamicFragment.getInstance().getRecyclerView();
        // The feed's first row lays out one view for each of the two pictures.
        waitUntil(() -> feed.getAdapter().getItemCount() == 4 && feed.findViewHolderForAdapterPosition(0) != null
                && ((ViewGroup) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imagesLayout)).getChildCount() == 2);
    }

    @Test
    public void aFailedUploadPublishesNothing() throws Exception {
        media.addPicture("Camera", 400, 300, 0xFF009688);
        // Points uploads at port 1 of this machine, after startServer set the real upload host, so
        // the token request still reaches the server but the file upload fails.
        ServerApi.UPLOAD_HOST = "localhost:1";
        AddDynamicActivity add = start(AddDynamicActivity.class).get();
        pick(add, 0);
        click(add, R.id.header_right_txt);

        waitUntil(() -> server.requests("app/api/upload/token") == 1);
        // Waits long enough for a save to follow the failed upload, if the editor sent one.
        runFor(3000);
        assertEquals(0, server.requests("app/api/dynamic/save"));
    }

    @Test
    public void aVideoOutside3To30SecondsIsRefused() throws Exception {
        media.addPicture("Camera", 400, 300, 0xFF009688);
        // A 2000 ms video, under the 3 s lower bound.
        media.addVideo("Camera", 2000, 640, 360);
        AddDynamicActivity add = start(AddDynamicActivity.class).get();
        pick(add, 0);
        // Picked alone after the picture, the video is refused with the duration toast and the
        // picture stays as the only media.
        pick(add, 1);

        assertEquals(add.getString(R.string.upload_video_duration_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mediaViews(add));
        // the picture picked before is published as a picture
        write(add, "一张图");
        click(add, R.id.header_right_txt);
        waitUntil(() -> server.newestPost().optString("content").equals("一张图"));
        assertEquals(1, server.newestPost().getJSONArray("images").length());
    }

    @Test
    public void aVideoReplacesThePicturesPlaysInThePreviewAndIsPublished() throws Exception {
        media.addPicture("Camera", 400, 300, 0xFF009688);
        Uri video = media.addVideo("Camera", 5000, 640, 360);
        // registerVideos only covers files served over HTTP, so the media player is told the
        // length of this local content URI itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        AddDynamicActivity add = openOverTheFeed();
        pick(add, 0);
        assertEquals(1, mediaViews(add));
        pick(add, 1);
        assertEquals(2, mediaViews(add));
        // With a video in, the add button is hidden and no more media can be added.
        assertEquals(View.GONE, add.findViewById(R.id.addBtn).getVisibility());

        ViewGroup grid = add.findViewById(R.id.mediaParentLayout);
        ((ImageView) grid.getChildAt(grid.getChildCount() - 1)).performClick();
        MediaPreViewActivity preview = startNext(add, MediaPreViewActivity.class);
        ViewPager pager = preview.findViewById(R.id.photo_preview_view);
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        // Tapping the page's second child starts playback; tapping the player's view then pauses
        // it, and the second child shows again.
        page.getChildAt(1).performClick();
        PLVideoTextureView player = page.getChildAt(0).findViewById(R.id.qiniuVideoView);
        waitUntil(player::isPlaying);
        page.getChildAt(0).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, page.getChildAt(1).getVisibility());
        // The preview is closed before publishing from the editor.
        preview.finish();

        click(add, R.id.header_right_txt);
        // The post is saved with the uploaded video's path and no pictures.
        waitUntil(() -> server.newestPost().optString("videoPath").contains("uploads/"));
        JSONObject post = server.newestPost();
        assertEquals(0, post.getJSONArray("images").length());
        assertTrue(server.uploaded(post.getString("videoPath")).length > 0);
    }
}
