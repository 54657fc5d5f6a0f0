/*
 * Tests the discovery tab and the screens it opens: the post feed, the following feed, the news
 * and recruitment lists, a post's detail with likes and comments, another user's profile with
 * follow and unfollow, and the fans screen. Each test opens a tab or an activity and waits for
 * server data to reach a RecyclerView. It then compares row texts and visibilities with the seeded
 * data and with the server's recorded state. feed() and row() are the shared helpers, and row()
 * can only read rows that are laid out.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.DynamicFragment;
import com.ralrodex.zmh.fragment.FollowFragment;
import com.ralrodex.zmh.fragment.NewsFragment;
import com.ralrodex.zmh.fragment.RecruitmentFragment;
import com.ralrodex.zmh.view.DynamicOptView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.util.SharedPrefsUtils;

/**
 * The 800dp height gives the lists room to lay out the rows that the tests read by position.
 */
@Config(qualifiers = "h800dp")
public class FindTabTest extends StandInTest {
    private static final String PHONE = "13500135001";
    /** The seed author of posts 1 and 3. */
    private static final String BARISTA = "13800000001";

    /**
     * Waits in two steps: first for the fragment instance and its list to exist, then for the list
     * to hold three posts. The list is captured only once it exists, so the second wait watches
     * that same list.
     */
    private static RecyclerView feed() throws InterruptedException {
        waitUntil(() -> DynamicFragment.getInstance() != null && DynamicFragment.getInstance().getRecyclerView() != null);
        RecyclerView list = DynamicFragment.getInstance().getRecyclerView();
        // Three is the number of seeded posts; every caller expects the feed in its seeded state.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws NullPointerException for an off-screen position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theFeedListsPostsNewestFirst() throws Exception {
        openTab(R.id.tabFindLayout);
        RecyclerView list = feed();

        // Row 0 is the newest post, and it carries a video. Row 1 has one picture and no video, so
        // its video layout is gone, and its look count reads "1".
        View newest = row(list, 0);
        assertEquals("江边的日落配一杯美式。", text(newest, R.id.contentText));
        assertEquals("咖啡师小李", text(newest, R.id.nameText));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.videoLayout).getVisibility());
        View pictures = row(list, 1);
        assertEquals("书店咖啡的角落很安静，适合看书。", text(pictures, R.id.contentText));
        assertEquals(1, ((ViewGroup) pictures.findViewById(R.id.imagesLayout)).getChildCount());
        assertEquals(View.GONE, pictures.findViewById(R.id.videoLayout).getVisibility());
        assertEquals("1", text(pictures, R.id.lookCountText));
    }

    @Test
    public void anExpiredTokenOnTheFeedEndsTheLogin() throws Exception {
        openTab(R.id.tabFindLayout);
        feed();
        // The bad token is put both in preferences and in the app, so the refresh sends it. The
        // test expects both to be cleared: the app token becomes null and the stored key reads as
        // an empty string.
        SharedPrefsUtils.putValue("userInfo", "userTokenKey", "expired-token");
        XApplication.getInstance().setToken("expired-token");

        DynamicFragment.getInstance().refresh();
        waitUntil(() -> XApplication.getInstance().getToken() == null);
        assertEquals("", SharedPrefsUtils.getString("userInfo", "userTokenKey"));
    }

    @Test
    public void theFollowingFeedLoggedOutSendsNothing() throws Exception {
        NewMainActivity main = openTab(R.id.tabFindLayout);
        feed();
        FollowFragment following = FollowFragment.getFollowInstance();

        // When no one is signed in, the following feed shows its empty-data text, holds no rows
        // and never calls the followList endpoint.
        assertEquals(View.VISIBLE, following.getView().findViewById(R.id.noFollowDataText).getVisibility());
        assertEquals(0, server.requests("app/api/dynamic/followList"));
        assertEquals(0, following.getRecyclerView().getAdapter().getItemCount());
    }

    @Test
    public void newsAndRecruitmentPostsAreListedAndARecruitmentPostOpens() throws Exception {
        NewMainActivity main = openTab(R.id.tabFindLayout);
        // The news and recruitment pages each hold two seeded entries. page() looks up the tab's
        // fragment of the given class.
        RecyclerView news = page(main, NewsFragment.class).getView().findViewById(R.id.recyclerView);
        waitUntil(() -> news.getAdapter().getItemCount() == 2);
        assertEquals("会员打卡活动升级", text(row(news, 0), R.id.titleText));

        RecyclerView jobs = page(main, RecruitmentFragment.class).getView().findViewById(R.id.recyclerView);
        waitUntil(() -> jobs.getAdapter().getItemCount() == 2);
        assertEquals("书店咖啡招聘店员", text(row(jobs, 0), R.id.titleText));
        // Tapping the second job opens its detail. The header title is checked at once, while the
        // body comes from the server, so the test waits for contentText before it reads the other
        // fields.
        row(jobs, 1).performClick();
        RecruitmentActivity recruitment = startNext(main, RecruitmentActivity.class);
        assertEquals("街角咖啡招聘咖啡师", text(recruitment, R.id.header_title_txt));
        waitUntil(() -> text(recruitment, R.id.contentText).length() > 0);
        assertEquals("街角咖啡招聘咖啡师", text(recruitment, R.id.titleText));
        assertEquals("街角咖啡", text(recruitment, R.id.authorNameText));
        assertEquals("一年以上经验，会拉花，早班或晚班。", text(recruitment, R.id.contentText));
    }

    @Test
    public void aPostsDetailTakesLikesAndComments() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabFindLayout);
        RecyclerView list = feed();
        ((DynamicOptView) row(list, 1).findViewById(R.id.optView)).getCommentParentView().performClick();
        DynamicDetailActivity detail = startNext(main, DynamicDetailActivity.class);
        RecyclerView comments = detail.findViewById(R.id.recyclerView);
        assertEquals("书店咖啡的角落很安静，适合看书。", text(row(comments, 0), R.id.contentText));

        // The like count reads "1" right after the tap, before the server record is checked. The
        // second tap returns the count to an empty text, not "0", and the server count to 0.
        click(detail, R.id.likeStatusImg);
        assertEquals("1", text(detail, R.id.likeCountText));
        waitUntil(() -> server.post("2").optInt("likeCount") == 1);
        click(detail, R.id.likeStatusImg);
        assertEquals("", text(detail, R.id.likeCountText));
        waitUntil(() -> server.post("2").optInt("likeCount") == 0);

        // Opening the comment box and sending empty text must not call the save endpoint; this is
        // checked after 300 ms.
        click(detail, R.id.sendCommnetText);
        click(detail, R.id.sendBtn);
        runFor(300);
        assertEquals(0, server.requests("app/api/comment/save"));
        ((EditText) detail.findViewById(R.id.commentEdit)).setText("同感，很适合看书");
        click(detail, R.id.sendBtn);
        // Two rows means the post at row 0 plus the new comment. After the send the comment box is
        // gone from the layout, so findViewById returns null.
        waitUntil(() -> comments.getAdapter().getItemCount() == 2);
        assertEquals("同感，很适合看书", text(row(comments, 1), R.id.contentText));
        assertEquals("1", text(detail, R.id.commentCountText));
        assertEquals("同感，很适合看书", server.post("2").getJSONArray("comments").getJSONObject(0).getString("content"));
        assertNull(detail.findViewById(R.id.commentEdit));

        // back on the feed, the row that opened the detail shows the new counts
        click(detail, R.id.likeStatusImg);
        // The third like tap leaves the post liked, so the feed row should show one like and one
        // comment. The width check makes sure the comment count is laid out as well as set.
        pressBack(detail);
        waitUntil(() -> "1".equals(text(row(list, 1), R.id.commentCountText)));
        assertEquals("1", text(row(list, 1), R.id.likeCountText));
        assertTrue(row(list, 1).findViewById(R.id.commentCountText).getWidth() > 0);
    }

    @Test
    public void likingLoggedOutOpensLogin() throws Exception {
        // Logged out: the like tap opens login, the count stays empty, and no like/switch request
        // reaches the server.
        NewMainActivity main = openTab(R.id.tabFindLayout);
        ((DynamicOptView) row(feed(), 0).findViewById(R.id.optView)).getCommentParentView().performClick();
        DynamicDetailActivity detail = startNext(main, DynamicDetailActivity.class);

        click(detail, R.id.likeStatusImg);
        startNext(detail, LoginActivity.class);
        assertEquals("", text(detail, R.id.likeCountText));
        assertEquals(0, server.requests("app/api/like/switch"));
    }

    @Test
    public void followingAnAuthorCountsAndFillsTheFollowingFeed() throws Exception {
        signedIn(PHONE);
        NewMainActivity main = openTab(R.id.tabFindLayout);
        // Row 0 of the feed is a BARISTA post, so tapping its avatar opens that author's profile.
        // The profile list's row 0 is a header with signature, fans count and location. The other
        // two rows match the two seeded posts by that author.
        row(feed(), 0).findViewById(R.id.avatarImg).performClick();
        OtherProfileActivity profile = startNext(main, OtherProfileActivity.class);
        assertEquals("咖啡师小李", text(profile, R.id.header_title_txt));
        RecyclerView list = profile.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && "每天一杯手冲".equals(text(row(list, 0), R.id.signatureText)));
        View header = row(list, 0);
        assertEquals("0", text(header, R.id.fansCountText));
        // A profile with no location shows the unknow string resource.
        assertEquals(profile.getString(R.string.unknow), text(header, R.id.locationText));

        // The header's right button toggles its own text and the fans count at once. The server's
        // follow set is checked afterwards, once the change has reached it.
        click(profile, R.id.header_right_txt);
        assertEquals(profile.getString(R.string.cancel_follow), text(profile, R.id.header_right_txt));
        assertEquals("1", text(row(list, 0), R.id.fansCountText));
        waitUntil(() -> server.followed(PHONE).contains(server.userId(BARISTA)));

        FollowFragment following = FollowFragment.getFollowInstance();
        following.refreshFollowing();
        // Two items are the author's two posts, which now reach the following feed after a
        // refresh.
        waitUntil(() -> following.getRecyclerView().getAdapter().getItemCount() == 2);

        click(profile, R.id.header_right_txt);
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.header_right_txt));
        assertEquals("0", text(row(list, 0), R.id.fansCountText));
        waitUntil(() -> server.followed(PHONE).isEmpty());
        // unfollowed: the following feed's next refresh empties it
        following.refreshFollowing();
        waitUntil(() -> following.getRecyclerView().getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, following.getView().findViewById(R.id.noFollowDataText).getVisibility());
    }

    @Test
    public void anEmptySignatureReadsAsNone() throws Exception {
        // The profile is built straight from userId and name extras, with no one signed in. This
        // seeded user has an empty signature, so the header shows a placeholder text instead.
        OtherProfileActivity profile = org.robolectric.Robolectric.buildActivity(OtherProfileActivity.class,
                new android.content.Intent().putExtra("userId", server.userId("13800000002")).putExtra("name", "探店达人")).setup().get();
        RecyclerView list = profile.findViewById(R.id.recyclerView);
        waitUntil(() -> "TA还没有填写个人简介".equals(text(row(list, 0), R.id.signatureText)));
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void fansAndFollowingTabs() throws Exception {
        signedIn(PHONE);
        // Seeds one follower of PHONE and one author that PHONE follows. Without membership, the
        // fans page shows limitMsgText; aMemberSeesTheirFans is the contrasting case.
        server.follow("13800000002", PHONE);
        server.follow(PHONE, BARISTA);
        FansActivity fans = start(FansActivity.class).get();
        androidx.viewpager.widget.ViewPager pager = fans.findViewById(R.id.mainViewPager);
        RecyclerView myFans = pagerList(fans, 0);
        assertEquals(View.VISIBLE, ((View) myFans.getParent().getParent()).findViewById(R.id.limitMsgText).getVisibility());

        // Tapping followTypeText moves the pager to page 1. That page lists the one followed
        // author, and tapping the row opens that author's profile.
        click(fans, R.id.followTypeText);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView followed = pagerList(fans, 1);
        waitUntil(() -> followed.getAdapter().getItemCount() == 1);
        assertEquals("咖啡师小李", text(row(followed, 0), R.id.nameText));
        row(followed, 0).performClick();
        OtherProfileActivity profile = startNext(fans, OtherProfileActivity.class);
        assertEquals("咖啡师小李", text(profile, R.id.header_title_txt));
    }

    @Test
    public void aMemberSeesTheirFans() throws Exception {
        // With PHONE made a member on the server before signing in, the fans page lists the single
        // follower instead of the limit message.
        server.makeMember(PHONE, 30);
        signedIn(PHONE);
        server.follow("13800000002", PHONE);
        FansActivity fans = start(FansActivity.class).get();
        RecyclerView myFans = pagerList(fans, 0);
        waitUntil(() -> myFans.getAdapter().getItemCount() == 1);
        assertEquals("探店达人", text(row(myFans, 0), R.id.nameText));
    }

    /** The list of the fans screen's page at this position. */
    private static RecyclerView pagerList(FansActivity fans, int position) {
        // The FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The
        // lookup returns null until the page at that position has been created.
        Fragment page = fans.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":" + position);
        return page.getView().findViewById(R.id.recyclerView);
    }
}
