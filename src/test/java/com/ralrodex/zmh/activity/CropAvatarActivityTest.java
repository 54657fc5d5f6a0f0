/*
 * Drives an avatar change from start to end. A single 800×600 picture is put in the media store.
 * The signed-in user goes from the main screen to the profile and on to the crop screen, picks
 * that picture in the album picker and confirms the crop. The test then checks the bytes the
 * server stored and what the profile shows afterwards. The picker's result is passed back to the
 * crop activity by hand, together with the intent the crop activity launched.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralrodex.zmh.MediaStoreProvider;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.albumlibrary.ImageSelectActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.view.clip.ClipImageLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics lets the uploaded bytes be decoded and their pixels read. The fixed qualifiers
 * set the screen size the crop view is laid out on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CropAvatarActivityTest extends StandInTest {
    private static final String PHONE = "13500135000";

    @Test
    public void pickCropAndUploadANewAvatar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MediaStoreProvider media = MediaStoreProvider.install();
        media.addPicture("Camera", 800, 600, Color.rgb(0, 150, 136));
        signedIn(PHONE);

        MainActivity main = start(MainActivity.class).get();
        click(main, R.id.avatarImg);
        ActivityController<ProfileActivity> profileController = org.robolectric.Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ProfileActivity profile = profileController.get();
        click(profile, R.id.avatarLayout);
        CropAvatarActivity crop = startNext(profile, CropAvatarActivity.class);

        // The request is only peeked, and taken before the picker starts, so that the same intent
        // can be handed back with the picker's result further down.
        Intent pick = shadowOf(crop).peekNextStartedActivityForResult().intent;
        ImageSelectActivity picker = startNext(crop, ImageSelectActivity.class);
        GridView grid = picker.findViewById(R.id.pictureGrid);
        // One child is expected because only one picture was added to the media store.
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.choose_btn).performClick();
        picker.findViewById(R.id.doneBtn).performClick();
        // The result code and intent come from the picker activity, which set them when its done
        // button was clicked.
        shadowOf(crop).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ImageView zoom = ((ClipImageLayout) crop.findViewById(R.id.corpImg)).getZoomImageView();
        waitUntil(() -> zoom.getDrawable() != null);
        runFor(500); // the picture fades in
        click(crop, R.id.confirmBtn);
        waitUntil(crop::isFinishing);

        String headImg = XApplication.getInstance().getUser().getHeadImg();
        byte[] stored = server.uploaded(headImg);
        assertNotNull(stored);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The source is 800×600 but the upload must be square, so the crop decides the shape and
        // not the source picture.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        int center = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        // The centre pixel keeps the colour rgb(0, 150, 136) that was added above: green must be
        // within 10 of 150 and red must be under 10, which allows small colour shifts.
        assertTrue(Math.abs(Color.green(center) - 150) < 10 && Color.red(center) < 10);

        // The pause and resume cycle is what this test relies on for the profile to show the new
        // avatar. The wait first checks the server's user record, then checks that the shown
        // bitmap is as wide as the upload.
        profileController.pause().resume();
        waitUntil(() -> headImg.equals(server.user(PHONE).optString("headImg")));
        ImageView avatar = profile.findViewById(R.id.avatarImg);
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == uploaded.getWidth());
    }
}
