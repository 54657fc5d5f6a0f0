/*
 * Shows a pull-to-refresh feed of dynamic posts fetched 50 at a time; visible videos play when
 * scrolling stops, and playback stops when the fragment is hidden. Subclasses reuse the list and
 * paging by overriding getApiPath and buildParams. Several branches compare the runtime class name
 * with DynamicFragment, so only the exact class records itself as the static instance, loads when
 * created and drives the activity's loading dialog. A swipe goes to refresh and the adapter's
 * load-more goes to onLazyLoad. Both reach loadData, which keeps one request in flight and takes
 * the page number and next-page flag from the reply.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.DynamicAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.DynamicInfo;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class DynamicFragment extends BaseFragment {

    protected RecyclerView recyclerView;
    protected TextView emptyText;
    protected DynamicAdapter adapter;
    protected List<DynamicInfo> items;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * The runtime simple class name, set in onCreate and compared in the callbacks.
     */
    protected String fragmentName;
    /**
     * Set only by an exact DynamicFragment in onCreate and never cleared, so getInstance returns
     * the latest one, or null before any has been created.
     */
    private static DynamicFragment instance;

    public static DynamicFragment getInstance() {
        return instance;
    }

    /**
     * Subclasses override this to fetch a different list with the same handling.
     */
    public String getApiPath() {
        return ApiPaths.dynamicListPath;
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        loadData();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void refresh() {
        // hasMore is reset along with the page so that loading resumes after the last page had
        // been reached.
        pageNum = 1;
        hasMore = true;
        loadData();
    }

    public void loadData() {
        // Drops the call while a request is in flight; each callback clears the flag.
        if (loading) {
            return;
        }
        loading = true;

        Map<String, String> map = buildParams();
        String api = getApiPath();
        // The loading dialog appears only for the exact class and only while the list is empty, so
        // refreshes and later pages show at most the swipe spinner.
        if (this.getClass().getSimpleName().equals(DynamicFragment.class.getSimpleName()) && items.size() == 0) {
            ((BaseActivity)getActivity()).showLoading(null);
        }
        ServerApi.getInstance().sendRequest(api, map, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                // Each callback clears loading and stops the spinner, and closes the dialog under
                // the same class check that opened it.
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
                if (fragmentName.equals(DynamicFragment.class.getSimpleName())) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
            }

            @Override
            public void onNetworkProblem(String s) {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebugFormat("onNetworkProblem:%s", s);
                loading = false;
                if (fragmentName.equals(DynamicFragment.class.getSimpleName())) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                loading = false;
                refreshLayout.setRefreshing(false);
                if (fragmentName.equals(DynamicFragment.class.getSimpleName())) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
                try {
                    int code = json.optInt("code");
                    // An expired login logs the user out and drops the reply.
                    if (code == ServerApi.LOGIN_EXPIRED_CODE) {
                        AppUtils.logout();
                        return;
                    }
                    // Both the success code and 0 are treated as success here.
                    if (code != ServerApi.SUCCESS_CODE && code != 0) {
                        return;
                    }

                    // The page number, next-page flag and list are read from the top level of the
                    // reply, not from a data object.
                    pageNum = json.optInt("pageNum");
                    hasMore = json.optBoolean("hasNextPage");
                    JSONArray dataArray = json.optJSONArray("list");
                    // The empty-state checks run only when emptyText was found in the layout; a
                    // non-empty page hides the text again.
                    if(emptyText != null) {
                        if (dataArray.length() == 0) {
                            // The empty message shows, over an emptied list, only when page 1 is
                            // empty; an empty later page just stops.
                            if (pageNum == 1) {
                                emptyText.setVisibility(View.VISIBLE);
                                items.clear();
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        } else {
                            emptyText.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Items are parsed into a separate list first, so a parse error caught below
                    // leaves items unchanged.
                    List<DynamicInfo> pageItems = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        pageItems.add(DynamicInfo.fromJson(dataArray.getJSONObject(i)));
                    }
                    // Page 1 replaces the list, and later pages are appended.
                    if (pageNum == 1) {
                        items.clear();
                    }
                    items.addAll(pageItems);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Subclasses can override this to add parameters. pageNum is read when this is called, so
     * after onLazyLoad the request carries the advanced page.
     */
    public Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", String.valueOf(pageNum));
        map.put("pageSize", String.valueOf(50));
        return map;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any view or request exists, because the callbacks compare it.
        fragmentName = getClass().getSimpleName();
        if (fragmentName.equals(DynamicFragment.class.getSimpleName())) {
            instance = this;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dynamic_list_layout, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);

        refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        items = new ArrayList<>();
        // Requires NewMainActivity's instance to exist when the view is built.
        adapter = new DynamicAdapter((BaseActivity) getActivity(), items, NewMainActivity.getInstance().getRootLayout());
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Playback waits until scrolling stops, then plays the visible videos, passing
                // along NewMainActivity.mainReady.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
                }
            }
        });

        emptyText = root.findViewById(R.id.noFollowDataText);
        emptyText.setVisibility(View.GONE);

        // Subclasses do not load here and must start their own first load.
        if (this.getClass().getSimpleName().equals(DynamicFragment.class.getSimpleName())) {
            loadData();
        }

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving view stops playback in the list. Becoming visible starts nothing until the next
        // time scrolling stops.
        if (!isVisibleToUser) {
            AppUtils.stopVideoPlayback(recyclerView);
        }
    }
}
