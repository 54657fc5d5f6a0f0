/*
 * Drives the main screen's rank tab under Robolectric and checks its lists against the server's
 * merchant data. It covers the near list, the score ranking with its autoplaying video, the range
 * and week rankings, and the grid of one-yuan offers. The helpers read one text view from every
 * row of a RecyclerView, scrolling rows into view as needed, so a test can compare a whole column
 * with an expected list. Tests enter through NewMainActivity's tab and then either follow a
 * started intent with startNext or build the next activity from an intent.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.fragment.NearFragment;
import com.ralrodex.zmh.fragment.ScoreRankFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The 800dp-high screen lets more rows be bound at once, so column has fewer rows to scroll into
 * view.
 */
@Config(qualifiers = "h800dp")
public class RanksTabTest extends StandInTest {
    private static final String PHONE = "13400134000";

    private static List<String> names(RecyclerView list) throws InterruptedException {
        return column(list, R.id.nameText);
    }

    /** The text of the view of this id in each row. */
    private static List<String> column(RecyclerView list, int id) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // The loop bound is the adapter's count, not the number of bound children, so rows below
        // the screen are read too, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A position that is not laid out has no holder. One scroll to it and 50 ms of running
            // give the list time to bind it; a row still unbound after that makes row.itemView
            // throw.
            if (row == null) {
                list.scrollToPosition(i);
                runFor(50);
                row = list.findViewHolderForAdapterPosition(i);
            }
            names.add(text(row.itemView, id));
        }
        // Scrolls back to the top so later lookups of position 0, such as the near test's wait,
        // find a bound holder.
        list.scrollToPosition(0);
        runFor(50);
        return names;
    }

    /**
     * The fragment must already have its view, since getView() is null before its view is created.
     */
    private static RecyclerView listOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /**
     * Tapping the score label must select page 1 and show the header's right button. Setting page
     * 0 again must dim the score label to 0.4 and put the one-yuan text in the header.
     */
    @Test
    public void theHeaderTabsSwitchByTapAndBySwipe() {
        NewMainActivity main = openTab(R.id.tabZMHLayout);
        ViewPager pager = main.findViewById(R.id.mainViewPager);

        click(main, R.id.scoreRankTypeText);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_right_btn).getVisibility());
        pager.setCurrentItem(0);
        // Idling the main looper runs the page-change work posted there before the alphas are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1f, main.findViewById(R.id.nearTypeText).getAlpha(), 0);
        assertEquals(0.4f, main.findViewById(R.id.scoreRankTypeText).getAlpha(), 0);
        assertEquals(main.getString(R.string.one_yuan), text(main, R.id.header_right_txt));
    }

    /**
     * The near list sorts the five merchants by distance. After the device moves and the list is
     * pulled, the merchant that was last must come first, which shows that a pull takes a new
     * position.
     */
    @Test
    public void nearListsNearestFirstAndAPullTakesANewFix() throws Exception {
        openTab(R.id.tabZMHLayout);
        RecyclerView list = NearFragment.getInstance().getRecyclerView();
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(List.of("街角咖啡", "小巷咖啡", "书店咖啡", "花园咖啡屋", "江边咖啡馆"), names(list));

        moveDevice(31.223463, 121.395349);
        pull((View) list.getParent());
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null
                && "江边咖啡馆".equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nameText)));
    }

    /**
     * With location denied, a pull must still make exactly one more merchants request, yet the
     * order stays as it was because no new position is taken.
     */
    @Test
    public void withoutLocationAPullReloadsWithThePositionHeld() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        openTab(R.id.tabZMHLayout);
        RecyclerView list = NearFragment.getInstance().getRecyclerView();
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        // The count is read after the first load, so the pull's reload is counted on its own.
        int loads = server.requests("app/api/merchants/list");

        moveDevice(31.223463, 121.395349);
        pull((View) list.getParent());
        waitUntil(() -> server.requests("app/api/merchants/list") == loads + 1);
        // The extra 300 ms lets the reloaded rows be bound before names reads them.
        runFor(300);
        assertEquals("街角咖啡", names(list).get(0));
    }

    /**
     * The score ranking orders the merchants by score and shows the score in the row's
     * distanceText, for example "98分" on the first row.
     */
    @Test
    public void theScoreRankingPlaysTheVideoInViewWhenIdle() throws Exception {
        NewMainActivity main = openTab(R.id.tabZMHLayout);
        click(main, R.id.scoreRankTypeText);
        // the pager slides as it is drawn, which the host does not do: the frames are run here
        ViewPager pager = main.findViewById(R.id.mainViewPager);
        // The loop stops when the scroll reaches one page width, which means page 1 is fully in
        // place. Each pass advances the scroller and then runs 16 ms, about one frame.
        while (pager.getScrollX() != pager.getWidth()) {
            pager.computeScroll();
            runFor(16);
        }
        RecyclerView list = page(main, ScoreRankFragment.class).getRecyclerView();
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(List.of("江边咖啡馆", "书店咖啡", "花园咖啡屋", "街角咖啡", "小巷咖啡"), names(list));
        assertEquals("98分", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.distanceText));

        // The 500 ms lets the list settle before the scroll, so the 20 px move ends in an idle
        // list that picks a video.
        runFor(500);
        list.smoothScrollBy(0, 20);
        // the first row lost 20 px of its video, so the second, wholly in view, is the one to play
        PLVideoTextureView video = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.qiniuVideoView);
        waitUntil(video::isPlaying);
    }

    @Test
    public void withoutTheWeekRankRightTheRangeButtonOnlyTellsSo() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabZMHLayout);
        click(main, R.id.scoreRankTypeText);

        click(main, R.id.header_right_btn);
        assertEquals(main.getString(R.string.find_week_rank_limit), ShadowToast.getTextOfLatestToast());
        // Drains every started intent, so a RangeChooseActivity anywhere in the queue fails the
        // test, not only the latest one.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals(RangeChooseActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aRangeChosenOnTheMapRanksTheMerchantsWithinIt() throws Exception {
        server.makeMember(PHONE, 30);
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabZMHLayout);
        click(main, R.id.scoreRankTypeText);
        click(main, R.id.header_right_btn);
        RangeChooseActivity range = startNext(main, RangeChooseActivity.class);
        assertEquals("20km" + range.getString(R.string.limit_title), text(range, R.id.distanceText));
        // Waiting until the user's stored locationStr is set makes sure the chooser has reported
        // its position before the range is changed.
        waitUntil(() -> "静安寺".equals(server.user(PHONE).optString("locationStr")));

        SeekBar seekBar = range.findViewById(R.id.distanceSeekBar);
        // Progress 49 reads as no_limit. Progress 0 then sends a distance of 1000 in the search
        // intent.
        seekBar.setProgress(49);
        assertEquals(range.getString(R.string.no_limit), text(range, R.id.distanceText));
        seekBar.setProgress(0);
        click(range, R.id.header_right_txt);
        // Peeking leaves the intent queued, so startNext can still start the result activity from
        // it.
        Intent search = shadowOf(range).peekNextStartedActivity();
        // the map's centre, to a pixel
        assertEquals(LAT, search.getDoubleExtra("lat", 0), 1e-3);
        assertEquals(LNG, search.getDoubleExtra("lng", 0), 1e-3);
        assertEquals(1000, search.getIntExtra("distance", 0));
        ScoreRankSearchResultActivity result = startNext(range, ScoreRankSearchResultActivity.class);
        RecyclerView list = result.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("街角咖啡", "小巷咖啡"), names(list));
    }

    @Test
    public void theWeekRankingRanksByTheWeeksScore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekRankSearchResultActivity.class)
                .putExtra("lat", LAT).putExtra("lng", LNG).putExtra("distance", 5000);
        ActivityController<WeekRankSearchResultActivity> week = Robolectric.buildActivity(WeekRankSearchResultActivity.class, intent).setup();
        RecyclerView list = week.get().findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(List.of("小巷咖啡", "街角咖啡", "书店咖啡", "江边咖啡馆", "花园咖啡屋"), names(list));
        assertEquals(List.of("30分", "25分", "20分", "12分", "8分"), column(list, R.id.distanceText));

        // turned: one ranking, listed again in the new view
        week.recreate();
        assertEquals(1, week.get().getSupportFragmentManager().getFragments().size());
        RecyclerView turned = week.get().findViewById(R.id.recyclerView);
        waitUntil(() -> turned.getAdapter().getItemCount() == 5);
    }

    @Test
    public void theOneYuanListShowsTheOffersNearestFirstInAGrid() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabZMHLayout);
        click(main, R.id.header_right_txt);
        DiscountListActivity discounts = startNext(main, DiscountListActivity.class);
        RecyclerView list = discounts.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("街角咖啡", text(first.findViewById(R.id.leftCell), R.id.nameText));
        assertEquals("书店咖啡", text(first.findViewById(R.id.rightCell), R.id.nameText));
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("江边咖啡馆", text(second.findViewById(R.id.leftCell), R.id.nameText));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.rightCell).getVisibility());
        assertTrue(text(second.findViewById(R.id.leftCell), R.id.distanceText).endsWith("km"));
    }
}
