/*
 * Shows a paged list of items from the one-yuan endpoint, requested with dataType 3, 50 per page
 * and the longitude and latitude held by XApplication. The list is a RecyclerView under a header
 * and supports pull to refresh. The loading, pageNum and hasMore state comes from BaseFragment; a
 * page-1 reply replaces the items and later pages append. Video playback follows visibility:
 * visible videos start when scrolling stops and when the fragment is shown, and playback stops on
 * pause or when it is hidden.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import t4.ListLayoutMode;

import v4.RankItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class OneYuanFragment extends BaseFragment {
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;

    protected List<RankItem> items;
    protected ItemListAdapter adapter;

    public static OneYuanFragment newInstance() {
        OneYuanFragment fragment = new OneYuanFragment();
        return fragment;
    }

    /**
     * Returns at once while a request is pending; otherwise sends pageNum, which callers set
     * beforehand, and clears loading on every outcome.
     */
    private void loadData() {
        if (loading) {
            return;
        }
        loading = true;

        Map<String, String> params = new HashMap<>();
        params.put("dataType", "3");
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        // Coordinates are read from the application each time a page is requested.
        params.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
        params.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
        ServerApi.getInstance().sendRequest(ApiPaths.oneYuanListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String errMsg) {
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", errMsg);
            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                refreshLayout.setRefreshing(false);
                loading = false;
                try {
                    // data is read before code, but it is used only when code is the success code
                    // and it is not null.
                    JSONObject data = json.optJSONObject("data");
                    int code = json.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        if (data == null) {
                            return;
                        }
                        // The server's pageNum replaces the local one; the empty-page and clear
                        // checks below use it.
                        pageNum = data.optInt("pageNum");
                        hasMore = data.optBoolean("hasNextPage");
                        JSONArray array = data.optJSONArray("list");
                        // An empty later page keeps the existing rows; an empty first page
                        // empties them.
                        if (array.length() == 0 && pageNum > 1) {
                            return;
                        }
                        List<RankItem> moreItems = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            RankItem item = RankItem.fromJson(array.getJSONObject(i));
                            moreItems.add(item);
                        }
                        // For example, a refresh sends page 1, the reply's 50 items replace the
                        // list, and a following page 2 reply adds its items after them.
                        if (pageNum == 1) {
                            items.clear();
                        }
                        items.addAll(moreItems);
                        // items is the list the adapter was created with, so notifying it shows
                        // the new rows.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        loadData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's header is titled with the app name and its left view is hidden, and the
        // no-data text is hidden.
        View rootView = inflater.inflate(R.layout.common_list_activity, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        HeaderView headerView = rootView.findViewById(R.id.headerView);
        headerView.setTitle(R.string.app_name);
        headerView.setLeftViewVisisble(false);
        rootView.findViewById(R.id.noDataText).setVisibility(View.GONE);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1 so the reply replaces the current rows.
                pageNum = 1;
                loadData();
            }
        });

        // Created before the adapter, which keeps this list; loadData updates it in place.
        items = new ArrayList<>();
        adapter = new ItemListAdapter((BaseActivity) getActivity(), items);
        adapter.setLoadMoreListener(this);
        // The adapter is put in GRID mode, unlike NearFragment, which uses LIST.
        adapter.setLayoutMode(ListLayoutMode.GRID);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Visible videos are started only once scrolling has fully stopped, passing the
                // activity's mainReady flag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // This first load may coincide with onLazyLoad; the loading flag drops whichever call
        // comes second while the request is pending.
        loadData();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment pauses, independent of the visibility hint.
        AppUtils.stopVideoPlayback(recyclerView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts the videos currently on screen; becoming hidden stops playback.
        if (isVisibleToUser) {
            AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
        } else {
            AppUtils.stopVideoPlayback(recyclerView);
        }
    }
}
