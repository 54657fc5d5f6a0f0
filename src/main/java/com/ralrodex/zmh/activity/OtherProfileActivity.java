/*
 * Shows another user's profile: header statistics loaded by loadProfile into adapter setters, a
 * paged list of that user's DynamicInfo items from loadPage, and a follow toggle on the header's
 * right button. The items list is shared with the adapter and changed in place; loadPage replaces
 * it on page 1 and appends otherwise. The inherited pageNum, hasNextPage and loading fields carry
 * the paging state between loadPage, onLazyLoad and swipe refresh. toggleFollow flips the local
 * follow state at once and sends the request in the background.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.UserProfileAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.DynamicInfo;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

public class OtherProfileActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private UserProfileAdapter adapter;
    /**
     * The same list object goes to the adapter in onCreate, so it is only cleared and filled in
     * place, followed by notifyDataSetChanged.
     */
    private List<DynamicInfo> items;
    private HeaderView headerView;
    private String userId;
    /**
     * Kept here so toggleFollow can adjust the count without a reload; every write clamps it at 0.
     */
    private int fansCount;
    /**
     * Decides which endpoint toggleFollow calls and which header text it sets next.
     */
    private boolean isFollowing;

    /**
     * Fills the adapter's header fields from the profile reply; any exception while reading it is
     * caught and only logged.
     */
    public void loadProfile() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        ServerApi.getInstance().sendRequest(ApiPaths.userProfilePath, params, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("loadProfile:%s", response.toString());
                try {
                    int code = response.optInt("code");
                    // Profile data counts as valid only with the success code; anything else leaves
                    // the header unchanged.
                    if (code != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    JSONObject data = response.optJSONObject("data");
                    fansCount = data.optInt("fansCount");
                    // A negative count from the server shows as 0; for example -3 becomes 0.
                    fansCount = fansCount < 0 ? 0 : fansCount;
                    adapter.setFansCount(fansCount);
                    int followCount = data.optInt("attentionCount");
                    adapter.setFollowCount(followCount);
                    String headImg = AppUtils.buildAvatarUrl(data.optString("headImg"));
                    adapter.setAvatarUrl(headImg);
                    int signCount = data.optInt("signCount");
                    adapter.setSignCount(signCount);
                    int videoCount = data.optInt("videoCount");
                    adapter.setVideoCount(videoCount);
                    String location = data.optString("locationStr");
                    // optString gives an empty string for a missing key, so an absent location
                    // falls back to the unknow string.
                    if (location == null || location.length() == 0) {
                        location = getString(R.string.unknow);
                    }
                    adapter.setLocation(location);
                    String signature = data.optString("signInfo");
                    if (signature == null || signature.length() == 0) {
                        signature = "TA还没有填写个人简介";
                    }
                    adapter.setSignature(signature);
                    int day = data.optInt("memberDayNumber");
                    // AppUtils formats the raw member day count before the adapter shows it.
                    String number = AppUtils.formatMemberDays(day);
                    adapter.setMemberDays(number);
                    isFollowing = data.optBoolean("isAttention");
                    // Only a followed user changes the header text; otherwise the follow text set
                    // in onCreate stays.
                    if (isFollowing){
                        headerView.setRightText(R.string.cancel_follow);
                    }
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadPage() {
        // The loading flag keeps requests from overlapping; all three callbacks reset it, together
        // with the refresh spinner.
        if (loading) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        // Asks for 50 items per page for this user, starting from the current pageNum.
        params.put("pageSize", String.valueOf(50));
        params.put("userId", userId);
        ServerApi.getInstance().sendRequest(ApiPaths.userDynamicListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
            }

            @Override
            public void onNetworkProblem(String error) {
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", error);
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                refreshLayout.setRefreshing(false);
                loading = false;
                try {
                    int code = response.optInt("code");
                    // The list endpoint is treated as successful with either the success code or 0.
                    if (code != ServerApi.SUCCESS_CODE && code != 0) {
                        return;
                    }
                    // The page number the server reports overwrites pageNum and decides below
                    // whether the list is replaced or extended.
                    pageNum = response.optInt("pageNum");
                    hasNextPage = response.optBoolean("hasNextPage");
                    JSONArray array = response.optJSONArray("list");
                    // An empty later page returns early; an empty first page, a refresh that
                    // yields nothing, empties the list.
                    if (array == null || (array.length() == 0 && pageNum > 1)) {
                        return;
                    }
                    // Items are parsed into a separate list first, so a parsing exception leaves
                    // the shown items unchanged.
                    List<DynamicInfo> parsedItems = new ArrayList<DynamicInfo>();
                    for (int i = 0; i < array.length(); ++i) {
                        DynamicInfo dynamicInfo = DynamicInfo.fromJson(array.getJSONObject(i));
                        parsedItems.add(dynamicInfo);
                    }
                    // Page 1 replaces the contents; for example a refresh that returns 3 items
                    // leaves exactly those 3.
                    if (pageNum == 1){
                        items.clear();
                    }
                    items.addAll(parsedItems);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Updates the button and fan count right away, without waiting for the server
    public void toggleFollow() {
        // With no network the tap does nothing, without any message.
        if (!AppUtils.isNetworkAvailable(this)){
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Following and unfollowing send the same byUserId parameter and differ only in endpoint.
        params.put("byUserId", userId);
        if (isFollowing){
            ServerApi.getInstance().sendRequest(ApiPaths.unfollowPath, params, 0, new SimpleResponseListener() {
                @Override
                public void onEvent(JSONObject response) {
                    DebugLog.logDebugFormat("switchFollowStatus:%s", response.toString());
                    try {
                        int code = response.optInt("code");
                        if (code != ServerApi.SUCCESS_CODE) {
                            return;
                        }
                        showToast(getString(R.string.already_cancel_follow));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The local state flips right after the request is sent; a failed reply only skips the
            // toast and leaves this state flipped.
            headerView.setRightText(R.string.follow);
            fansCount -= 1;
            isFollowing = false;
        }else{
            ServerApi.getInstance().sendRequest(ApiPaths.followPath, params, 0, new SimpleResponseListener() {
                @Override
                public void onEvent(JSONObject response) {
                    DebugLog.logDebugFormat("switchFollowStatus:%s", response.toString());
                    try {
                        int code = response.optInt("code");
                        if (code != ServerApi.SUCCESS_CODE) {
                            return;
                        }
                        showToast(getString(R.string.follow_success));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            headerView.setRightText(R.string.cancel_follow);
            fansCount += 1;
            isFollowing = true;
        }
        // Keeps the count from going negative; for example unfollowing at 0 gives -1, clamped back
        // to 0.
        fansCount = fansCount < 0 ? 0 : fansCount;
        adapter.setFansCount(fansCount);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLazyLoad(){
        super.onLazyLoad();
        loadPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no userId, so the activity closes before it builds any views.
        if (bundle == null){
            finish();
            return;
        }
        userId = bundle.getString("userId");
        String name = bundle.getString("name");
        headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(name);
        headerView.setRightText(R.string.follow);
        headerView.setHeaderListener(new HeaderView.HeaderListener() {
            @Override
            public void onHeaderClick(boolean isLeft) {
                // Only the right button toggles the follow state.
                if (!isLeft) {
                    toggleFollow();
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        items = new ArrayList<>();

        // The adapter shares items and gets the user id and root layout; this activity serves as
        // its load-more listener.
        adapter = new UserProfileAdapter(this, items, userId, (RelativeLayout)findViewById(R.id.rootLayout));
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, AppUtils plays a video among the visible items.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppUtils.playVisibleVideo(recyclerView, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // A pull to refresh resets paging to page 1 and reloads both the profile header and the
        // first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){
                pageNum = 1;
                hasNextPage = true;
                loadProfile();
                loadPage();
            }
        });
        // The first load fetches the header and the first page side by side.
        loadProfile();
        loadPage();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Video playback stops whenever the activity is paused.
        AppUtils.stopVideoPlayback(recyclerView);
    }
}
