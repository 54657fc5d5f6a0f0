/*
 * Opens shop pages and checks what they show and when they let the user upload videos. One test
 * reaches NewShopDetailActivity from a home-tab row, goes through the navigation chooser, and
 * compares a near shop with a far one. The other tests build ShopDetailActivity straight from an
 * intent with a given distance. One of them picks a video through a media store provider and
 * checks the bytes the server received; the other checks that a shop 500 m away offers no upload.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.MediaStoreProvider;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.albumlibrary.ImageSelectActivity;
import com.ralrodex.zmh.fragment.NewMainFragment;
import com.ralrodex.zmh.fragment.ShopFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import dialog.ActionSheetDialog;

public class ShopDetailTest extends StandInTest {
    private static final String PHONE = "13600136000";

    /** The old shop page of merchant 2 (小巷咖啡), this far from the user. */
    private static ShopDetailActivity openShopDetail(int distance) {
        // The lat and lon extras are floats. The distance is in metres, as
        // outOfRangeThereIsNoUpload reads 500 back as "500m".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopName", "小巷咖啡")
                .putExtra("shopId", "2").putExtra("discount", "会员全场九折").putExtra("distance", distance)
                .putExtra("address", "上海市静安区小巷 12 号").putExtra("workTime", "07:30-21:00").putExtra("isTodaySign", false)
                .putExtra("lat", 31.223463f).putExtra("lon", 121.450049f);
        return Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
    }

    /**
     * The tall screen keeps the home list's first two rows bound, and both are clicked below.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aHomeRowOpensItsShopWithItsVideos() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = startNewMain().get();
        click(main, R.id.tabHomeLayout);
        waitUntil(() -> NewMainFragment.getInstance().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShopFragment));
        // Takes the first child fragment as the ShopFragment. The wait above proves only that one
        // exists somewhere in the list.
        RecyclerView list = ((ShopFragment) NewMainFragment.getInstance().getChildFragmentManager().getFragments().get(0)).getRecyclerView();
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NewShopDetailActivity shop = startNext(main, NewShopDetailActivity.class);

        assertEquals("街角咖啡", text(shop, R.id.header_title_txt));
        RecyclerView videos = shop.findViewById(R.id.recyclerView);
        // Two items: the shop header at position 0 and one video row at position 1.
        waitUntil(() -> videos.getAdapter().getItemCount() == 2);
        View header = videos.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("上海市静安区街角路 1 号", text(header, R.id.addressText));
        assertEquals("店长", text(videos.findViewHolderForAdapterPosition(1).itemView, R.id.nameText));

        // navigation: no map app, then Tencent Maps installed
        header.findViewById(R.id.addressLayout).performClick();
        // With no map app installed, tapping the address only shows map_spport_error.
        assertEquals(shop.getString(R.string.map_spport_error), ShadowToast.getTextOfLatestToast());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.tencent.map";
        shadowOf(shop.getPackageManager()).installPackage(maps);
        header.findViewById(R.id.addressLayout).performClick();
        // Once the package is installed, the tap opens an action sheet. Its first option starts a
        // routeplan URI carrying the shop's destination coordinate.
        ActionSheetDialog sheet = (ActionSheetDialog) ShadowDialog.getLatestDialog();
        TextView option = (TextView) ((android.view.ViewGroup) sheet.findViewById(R.id.actionSheetItems)).getChildAt(0);
        assertEquals("腾讯地图", option.getText().toString());
        option.performClick();
        Intent route = shadowOf(shop).getNextStartedActivity();
        assertTrue(route.getDataString().startsWith("qqmap://map/routeplan?"));
        assertTrue(route.getDataString().contains("tocoord=31.2240"));

        // within 100 m and allowed to upload: the bar is the upload entry, and two pictures may be picked
        assertEquals(View.VISIBLE, shop.findViewById(R.id.notVideoLayout).getVisibility());
        assertEquals(shop.getString(R.string.now_upload), text(shop, R.id.noVideoText));
        // With storage read granted, the upload tap goes straight to the picker, started for
        // result with request code 300.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(shop, R.id.notVideoLayout);
        ShadowActivity.IntentForResult pick = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(ImageSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(300, pick.requestCode);

        // farther than 100 m: no upload entry
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        NewShopDetailActivity far = startNext(main, NewShopDetailActivity.class);
        assertEquals(View.GONE, far.findViewById(R.id.notVideoLayout).getVisibility());
    }

    @Test
    public void videosPickedInRangeAreUploadedForTheShop() throws Exception {
        // Mounted storage, the read permission and one video added to the provider give the picker
        // exactly one grid entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider media = MediaStoreProvider.install();
        Uri video = media.addVideo("Camera", 5000, 640, 360);
        signedIn(PHONE);
        // At 60 m the page offers upload both in the bar and in the animated nav view.
        ShopDetailActivity shop = openShopDetail(60);
        waitUntil(() -> text(shop, R.id.noVideoText).contains(shop.getString(R.string.now_upload)));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.notVideoLayout).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.navRightuploadVideoAnimaView).getVisibility());

        click(shop, R.id.navRightuploadVideoAnimaView);
        // Peeking keeps the intent queued for startNext and keeps its request code for handing the
        // result back.
        ShadowActivity.IntentForResult pick = shadowOf(shop).peekNextStartedActivityForResult();
        ImageSelectActivity picker = startNext(shop, ImageSelectActivity.class);
        GridView grid = picker.findViewById(R.id.pictureGrid);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.choose_btn).performClick();
        picker.findViewById(R.id.doneBtn).performClick();
        // The picker's result code and intent are passed to the shop's onActivityResult by hand.
        shop.onActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        RecyclerView videos = shop.findViewById(R.id.recyclerView);
        waitUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, shop.findViewById(R.id.notVideoLayout).getVisibility());
        // The server's first stored video for shop 2 must point to an upload whose bytes equal
        // those of shop2.mp4.
        JSONObject stored = server.videosOf("2").get(0);
        byte[] uploaded = server.uploaded(stored.getString("videoPath"));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/server/data/files/shop2.mp4")), uploaded);

        // the user's own uploads
        ShopDetailActivity mine = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("isMyUpload", true)).setup().get();
        // With isMyUpload the page lists the user's own uploads, which here is the one just sent.
        assertEquals(mine.getString(R.string.my_upload_video), text(mine, R.id.header_title_txt));
        RecyclerView myVideos = mine.findViewById(R.id.recyclerView);
        waitUntil(() -> myVideos.getAdapter() != null && myVideos.getAdapter().getItemCount() == 1);
    }

    @Test
    public void outOfRangeThereIsNoUpload() throws Exception {
        // At 500 m the bar still shows. The extra 200 ms lets its text settle before the test
        // checks that it reads not_video and that the upload view is gone.
        ShopDetailActivity shop = openShopDetail(500);
        waitUntil(() -> shop.findViewById(R.id.notVideoLayout).getVisibility() == View.VISIBLE);
        runFor(200);
        assertEquals(shop.getString(R.string.not_video), text(shop, R.id.noVideoText));
        assertEquals(View.GONE, shop.findViewById(R.id.navRightuploadVideoAnimaView).getVisibility());
        assertEquals("500m", text(shop, R.id.distanceText));
    }
}
