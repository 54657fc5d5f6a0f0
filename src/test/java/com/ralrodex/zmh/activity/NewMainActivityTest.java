/*
 * Drives NewMainActivity under Robolectric through first-run consent, update prompts, the bottom
 * tabs, location permission and fixes, the home shop list and the back-press exit. Each test
 * starts the screen with helpers from the base class and answers the dialogs it finds through
 * ShadowDialog. It then checks views, toasts, stored preferences and what the server object
 * recorded. Asynchronous results are awaited by polling a condition with waitUntil. Where a test
 * must show that nothing happens, it waits a fixed time with runFor instead.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.NewMainFragment;
import com.ralrodex.zmh.fragment.ShopFragment;
import com.ralrodex.zmh.view.CustomViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.util.SharedPrefsUtils;
import dialog.ConfirmDialog;

public class NewMainActivityTest extends StandInTest {
    /**
     * Account signed in by the location test, whose server record is then read back for the stored
     * fix.
     */
    private static final String PHONE = "13700137000";

    /** NewMainActivity as a new user opens it, answering the consent that Splash asks for. */
    private static ActivityController<NewMainActivity> openAndAnswerConsent(boolean agree) {
        // On a run with no stored agreement, starting main at once asks SplashActivity for a
        // result.
        ActivityController<NewMainActivity> controller = start(NewMainActivity.class);
        NewMainActivity main = controller.get();
        // Request code 600 is the one main expects back from Splash, so its result must be routed
        // to the consent handling.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(600, request.requestCode);
        // Splash is built from the exact intent main sent and is given main as its caller, so that
        // its setResult yields a code and intent that can be handed back.
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class, request.intent);
        shadowOf(splashController.get()).setCallingActivity(main.getComponentName());
        SplashActivity splash = splashController.setup().get();
        // The consent prompt is the newest dialog; OK agrees and cancel refuses, and in both cases
        // Splash must finish.
        ShadowDialog.getLatestDialog().findViewById(agree ? R.id.confirmOkBtn : R.id.confirmCancelBtn).performClick();
        assertTrue(splash.isFinishing());
        // receiveResult delivers Splash's result to main with the original request intent, as the
        // framework would on return.
        shadowOf(main).receiveResult(request.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        // Pausing and resuming replays the lifecycle of coming back from Splash before the caller
        // inspects the screen.
        return controller.pause().resume();
    }

    private static boolean tabSelected(NewMainActivity main, int tab) {
        // Each tab layout keeps its selected state on its first child, so this reads whether that
        // tab is highlighted.
        return ((android.view.ViewGroup) main.findViewById(tab)).getChildAt(0).isSelected();
    }

    /** The confirm dialog showing this message, once it is up. */
    private static Dialog dialogSaying(String message) throws InterruptedException {
        // A one-slot array lets the lambda pass out what it finds. The scan repeats until a
        // showing ConfirmDialog carries exactly this message, and when several match, the last in
        // shown order wins.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ConfirmDialog && dialog.isShowing()
                        && message.equals(((TextView) dialog.findViewById(R.id.confirmMsgText)).getText().toString())) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * getShownDialogs keeps every dialog shown in the test, dismissed ones included, so this is a
     * running total that proves whether any new confirm dialog appeared.
     */
    private static long confirmDialogsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ConfirmDialog).count();
    }

    private static RecyclerView shopList() throws InterruptedException {
        // The ShopFragment is a child of the NewMainFragment instance and may attach after the
        // activity starts, so the list is read only once it exists.
        waitUntil(() -> NewMainFragment.getInstance().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShopFragment));
        return ((ShopFragment) NewMainFragment.getInstance().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShopFragment).findFirst().get()).getRecyclerView();
    }

    private static String rowName(RecyclerView list, int position) {
        // Only works for a row already laid out; findViewHolderForAdapterPosition returns null for
        // a position off screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nameText)).getText().toString();
    }

    @Test
    public void consentThenTheTabsOpenOnShopping() throws Exception {
        NewMainActivity main = openAndAnswerConsent(true).get();

        assertFalse(main.isFinishing());
        // Agreeing persists the flag under the notClearInfo preferences before the tabs appear.
        assertTrue(SharedPrefsUtils.getBoolean("notClearInfo", "agreeCacheKey"));
        CustomViewPager pager = main.findViewById(R.id.mainPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bottom).getVisibility());
        // The shopping tab is pager page 3, and it is selected by default after consent.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(tabSelected(main, R.id.tabShoppingLayout));

        click(main, R.id.tabPersonLayout);
        // The person tab maps to page 4, and selecting it clears the shopping highlight.
        assertEquals(4, pager.getCurrentItem());
        assertTrue(tabSelected(main, R.id.tabPersonLayout));
        assertFalse(tabSelected(main, R.id.tabShoppingLayout));
    }

    @Test
    public void refusingConsentClosesIt() {
        NewMainActivity main = openAndAnswerConsent(false).get();

        assertTrue(main.isFinishing());
        // Refusing leaves no stored agreement, so the next launch asks again.
        assertFalse(SharedPrefsUtils.getBoolean("notClearInfo", "agreeCacheKey"));
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndComesBackOnResume() throws Exception {
        // The third argument marks the offered version as forced.
        server.offerVersion("1.1", "新版本：列表更快", true);
        ActivityController<NewMainActivity> controller = startNewMain();
        Dialog update = dialogSaying("新版本：列表更快");
        assertFalse(shadowOf(update).isCancelable());
        // A non-cancelable dialog ignores back, so it stays up.
        update.onBackPressed();
        assertTrue(update.isShowing());

        // Cancel does close it, but the next resume builds a new dialog instance, so a forced
        // update returns every time the screen resumes.
        update.findViewById(R.id.confirmCancelBtn).performClick();
        controller.pause().resume();
        Dialog again = dialogSaying("新版本：列表更快");
        assertTrue(again != update);
        // OK opens the offered package through an ACTION_VIEW intent pointing at the server's
        // files path.
        again.findViewById(R.id.confirmOkBtn).performClick();
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "files/zmh.apk", download.getDataString());
    }

    @Test
    public void anOptionalUpdateShowsOnceADay() throws Exception {
        // an older version (1.0 is installed) is no update, however many parts it has
        server.offerVersion("0.9.9", "旧版本", false);
        startNewMain();
        // No event exists to poll when no dialog should appear, so a fixed second passes before
        // counting.
        runFor(1000);
        assertEquals(0, confirmDialogsShown());

        server.offerVersion("1.1", "可选的新版本", false);
        startNewMain();
        Dialog update = dialogSaying("可选的新版本");
        // Unlike the forced case, an optional update can be cancelled.
        assertTrue(shadowOf(update).isCancelable());
        update.findViewById(R.id.confirmCancelBtn).performClick();

        startNewMain();
        runFor(1000);
        // The count stays at 1 across three starts on the same day, so the dismissed prompt is not
        // shown again.
        assertEquals(1, confirmDialogsShown());
    }

    @Test
    public void theFirstFindTapAsksForLocationThenTheFixIsStoredAndSent() throws Exception {
        // Both location permissions start denied, so the Find tab must ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        signedIn(PHONE);
        NewMainActivity main = startNewMain().get();
        List<Boolean> results = new ArrayList<>();
        // Each location outcome is recorded; true shows up once a fix is delivered.
        main.addLocationCallback(results::add);
        // The fix the app will read reports these coordinates.
        moveDevice(31.2234, 121.3953);

        click(main, R.id.tabFindLayout);
        // A rationale dialog comes first, and only its OK leads to the system permission request.
        dialogSaying("需要授权位置信息才能向你\n推荐附近的商家").findViewById(R.id.confirmOkBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric does not answer permission requests itself, so the test grants them and
        // calls onRequestPermissionsResult with request code 306 and both permissions granted.
        assertEquals(306, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(306, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The fix is turned into an address and stored on the server's user record, so polling
        // locationStr waits for the upload to finish.
        waitUntil(() -> "中山公园".equals(server.user(PHONE).optString("locationStr")));
        assertEquals(31.2234, server.user(PHONE).getDouble("lat"), 1e-6);
        // The same fix is also kept in XApplication for the rest of the app.
        assertEquals(31.2234, XApplication.getInstance().getLatitude(), 1e-6);
        assertEquals("中山公园", XApplication.getInstance().getLocationAddress());
        assertTrue(results.contains(true));

        // within 48 h the first Find tap of a new main screen asks nothing
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        // Permissions are denied again, yet the count stays 1: a new screen within the window
        // skips the rationale dialog.
        NewMainActivity again = startNewMain().get();
        click(again, R.id.tabFindLayout);
        assertEquals(1, confirmDialogsShown());
    }

    @Test
    public void noFixShowsTheLocationError() throws Exception {
        NewMainActivity main = startNewMain().get();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            // Clearing the last known location of every provider leaves no fallback fix.
            shadowOf(locations).setLastKnownLocation(provider, null);
        }

        main.requestLocation(true);
        // String.valueOf lets the comparison run before any toast exists, since a null latest text
        // becomes "null".
        waitUntil(() -> main.getString(R.string.location_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theHomeTabListsTheFirstCategoryNearestFirstAndReloadsOnAPull() throws Exception {
        NewMainActivity main = startNewMain().get();
        click(main, R.id.tabHomeLayout);
        TabLayout tabs = NewMainFragment.getInstance().getView().findViewById(R.id.tabLayout);
        // The category tabs come from the server, and two categories are expected.
        waitUntil(() -> tabs.getTabCount() == 2);
        assertEquals("咖啡馆", tabs.getTabAt(0).getText().toString());
        RecyclerView list = shopList();
        // The first category has four shops, listed nearest first from the current fix.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("街角咖啡", rowName(list, 0));
        assertEquals("小巷咖啡", rowName(list, 1));

        // After moving the device and pulling, a different shop is the nearest. The pull acts on
        // the list's parent, which holds the refresh gesture.
        moveDevice(31.223463, 121.395349);
        pull((View) list.getParent());
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(0) != null
                && "江边咖啡馆".equals(rowName(list, 0)));

        // the first page plays the video most in view; leaving the tab stops it
        PLVideoTextureView video = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qiniuVideoView);
        waitUntil(video::isPlaying);
        click(main, R.id.tabFindLayout);
        assertFalse(video.isPlaying());
    }

    @Test
    public void theShopListLoadsTheNextPageAtItsEnd() throws Exception {
        // Adds 50 merchants in category "1" at one spot.
        server.addMerchants(50, "1", 31.3, 121.5);
        startNewMain();
        RecyclerView list = shopList();
        // the first load, then the reload on the location fix
        waitUntil(() -> server.requests("app/api/merchants/typeList") == 2 && list.getAdapter().getItemCount() == 50);

        // Scrolling to the last of the 50 first-page rows fetches the next page. 54 rows means
        // four more were appended.
        list.scrollToPosition(49);
        waitUntil(() -> list.getAdapter().getItemCount() == 54);
    }

    @Test
    public void backHintsThenExits() {
        NewMainActivity main = startNewMain().get();
        pressBack(main);
        // The first back only shows the exit hint; the second one exits, as assertExits checks.
        assertEquals(main.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertExits(() -> pressBack(main));
    }
}
