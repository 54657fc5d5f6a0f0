/*
 * Opens each listed activity with Robolectric after a user is signed in and NewMainActivity has
 * started. Each check requires laid-out content and an activity that is not finishing. Screens
 * that read extras get sample values of the types they use. DynamicDetailActivity and
 * MediaPreViewActivity take their input from XApplication instead, so the test sets the current
 * dynamic and a media preview listener there before opening them. The first screen that fails an
 * assertion ends the test.
 */
package com.ralrodex.zmh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.ralrodex.zmh.activity.*;
import com.ralrodex.zmh.application.XApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import v4.DynamicInfo;
import v4.MediaItem;

/**
 * Every screen of the other versions opens, started with the extras its code reads, and lays out its views.
 */
public class ScreensTest extends StandInTest {

    /**
     * Makes an explicit intent; opens later recovers the activity class from its component name.
     */
    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Rebuilds the activity class from the intent's component, so only explicit intents such as
     * those from intent() work here. setup() runs the lifecycle through create, start, resume and
     * visible, and the 200 ms then let posted work run.
     */
    private static void opens(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runFor(200);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame has to hold a child with nonzero width; an empty or unmeasured frame
        // fails, with the screen's simple name as the message.
        assertTrue(type.getSimpleName(), content.getChildCount() > 0 && content.getChildAt(0).getWidth() > 0);
        // A screen can lay out its views and still finish itself, so finishing is checked on its
        // own.
        assertFalse(type.getSimpleName(), activity.isFinishing());
    }

    @Test
    public void everyScreenOpens() throws Exception {
        signedIn("13900139000");
        start(NewMainActivity.class);
        List<Intent> screens = new ArrayList<>();
        for (Class<? extends Activity> type : List.of(NewMainActivity.class, AboutUsActivity.class, AddAddressActivity.class,
                AddDynamicActivity.class, DrawCashActivity.class, FansActivity.class, MerchantCenterActivity.class,
                MerchantOrdersActivity.class, MyAddressListActivity.class, MyOrderListActivity.class, MySignRecordActivity.class,
                OpenMemberActivity.class, RangeChooseActivity.class, RechargeListActivity.class)) {
            screens.add(intent(type));
        }
        // Types matter: price and vipPrice go in as float (20f, 16f) and the count and limits as
        // int, since Android's typed extra getters return the default for a value stored as
        // another type.
        screens.add(intent(ConfirmOrderActivity.class).putExtra("isSpeedBuy", true).putExtra("name", "拿铁").putExtra("price", 20f)
                .putExtra("vipPrice", 16f).putExtra("cover", "").putExtra("count", 1).putExtra("goodsId", "1"));
        screens.add(intent(GoodsDetailActivity.class).putExtra("name", "拿铁").putExtra("price", 20f).putExtra("vipPrice", 16f)
                .putExtra("cover", "").putExtra("goodsId", "1").putExtra("limitLevel", 0).putExtra("limitCount", 0).putExtra("storage", 9));
        screens.add(intent(DiscountListActivity.class).putExtra("lat", LAT).putExtra("lng", LNG));
        screens.add(intent(ScoreRankSearchResultActivity.class).putExtra("lat", LAT).putExtra("lng", LNG).putExtra("distance", 5000));
        screens.add(intent(WeekRankSearchResultActivity.class).putExtra("lat", LAT).putExtra("lng", LNG).putExtra("distance", 5000));
        screens.add(intent(OtherProfileActivity.class).putExtra("userId", "1").putExtra("name", "用户9000"));
        screens.add(intent(RecruitmentActivity.class).putExtra("id", "1").putExtra("WebTitleKey", "招聘"));
        // Both shop screens take the coordinates as float, cast from LAT and LNG, while the list
        // screens above take LAT and LNG as they are.
        screens.add(intent(ShopDetailActivity.class).putExtra("shopName", "街角咖啡").putExtra("shopId", "1").putExtra("discount", "九折")
                .putExtra("distance", 60).putExtra("address", "街角路 1 号").putExtra("workTime", "09:00-23:00")
                .putExtra("isTodaySign", false).putExtra("lat", (float) LAT).putExtra("lon", (float) LNG));
        screens.add(intent(NewShopDetailActivity.class).putExtra("shopName", "街角咖啡").putExtra("shopId", "1").putExtra("locationInfo", "")
                .putExtra("signInfo", "").putExtra("distance", 60).putExtra("address", "街角路 1 号").putExtra("score", "90")
                .putExtra("city", "上海").putExtra("price", "30").putExtra("workTime", "09:00-23:00").putExtra("isTodaySign", false)
                .putExtra("videoPath", "").putExtra("lat", (float) LAT).putExtra("lon", (float) LNG).putExtra("branchName", "")
                .putExtra("categories", "咖啡"));
        for (Intent screen : screens) {
            opens(screen);
        }

        // This screen has no extras and shows the dynamic set here, built from only an id and
        // content, so every other field keeps its default: "" or 0, no shop and no comments.
        XApplication.getInstance().setCurrentDynamic(DynamicInfo.fromJson(new JSONObject().put("id", "1").put("content", "早安")));
        opens(intent(DynamicDetailActivity.class));
        // The one picture is a server URL given as its path, not a video and with zero size; its
        // content URI stays null. It is copied into an ArrayList so the list handed out can be
        // changed.
        List<MediaItem> pictures = new ArrayList<>(List.of(new MediaItem(server.baseUrl() + "files/shop1.jpg", false, 0, 0, 0)));
        XApplication.getInstance().setMediaPreview(new XApplication.MediaPreviewListener() {
            @Override
            public boolean isEditable() {
                // Not editable, so the preview offers no removal and the empty onRemove below is
                // never needed.
                return false;
            }

            @Override
            public List getMediaList() {
                return pictures;
            }

            @Override
            public int getPosition() {
                // Opens the preview on the first and only picture.
                return 0;
            }

            @Override
            public void onRemove(int position) {
            }
        });
        opens(intent(MediaPreViewActivity.class));
    }
}
