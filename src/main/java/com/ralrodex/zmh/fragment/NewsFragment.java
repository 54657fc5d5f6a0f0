/*
 * Shows a paged news list (type 2, 50 per page) in a vertical RecyclerView with pull to refresh.
 * The loading, pageNum and hasMore state comes from BaseFragment, and the adapter gets this
 * fragment as its load-more listener. loadData is called once from onCreateView and again from the
 * lazy-load hook; a call made while a request is still in flight returns at the loading check. A
 * response for page 1 replaces the items, and a later page appends to them.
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
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.NewsListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.NewsItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

public class NewsFragment extends BaseFragment {
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;

    protected List<NewsItem> items;
    protected NewsListAdapter adapter;

    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        return fragment;
    }

    /**
     * The request parameters come from buildRequestParams, so pageNum must be set before the call;
     * the loading flag is cleared on every outcome.
     */
    private void loadData() {
        if (loading) {
            return;
        }
        loading = true;

        // The map is built at send time, so it carries the pageNum current at this moment.
        Map<String, String> params = buildRequestParams();
        ServerApi.getInstance().sendRequest(ApiPaths.newsListPath, params, 0, new ServerApi.ResponseListener() {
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
                    // data is read before the code check but used only after a success code; a
                    // success reply without data changes nothing.
                    JSONObject data = json.optJSONObject("data");
                    int code = json.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        if (data == null) {
                            return;
                        }
                        // The server's pageNum replaces the local one, and the clear below is
                        // decided from it.
                        pageNum = data.optInt("pageNum");
                        hasMore = data.optBoolean("hasNextPage");
                        JSONArray array = data.optJSONArray("list");
                        // An empty later page leaves the current items untouched; an empty first
                        // page empties them.
                        if (array.length() == 0 && pageNum > 1) {
                            return;
                        }
                        List<NewsItem> moreItems = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            NewsItem item = NewsItem.parse(array.getJSONObject(i));
                            moreItems.add(item);
                        }
                        // For example, a refresh sends pageNum 1; a reply with pageNum 1 and 20
                        // items leaves exactly those 20 in the list.
                        if (pageNum == 1) {
                            items.clear();
                        }
                        items.addAll(moreItems);
                        // items is the same list the adapter was built with, so a full refresh of
                        // the adapter is enough to show the change.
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

    /**
     * For pageNum 1 this gives pageNum "1", pageSize "50" and type "2"; it is public, so other
     * code can build the same request.
     */
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        params.put("type", "2");
        return params;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_list_layout, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes the reply replace the list rather than append to it.
                pageNum = 1;
                loadData();
            }
        });

        // Created before the adapter, which keeps a reference to this list; loadData later fills
        // it in place.
        items = new ArrayList<>();
        adapter = new NewsListAdapter((BaseActivity) getActivity(), items);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // This first load may coincide with onLazyLoad; whichever call comes second while the
        // request is pending returns early.
        loadData();
        return rootView;
    }
}
