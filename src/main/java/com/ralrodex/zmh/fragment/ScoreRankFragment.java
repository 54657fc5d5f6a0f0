/*
 * Shows a paged, pull-to-refresh ranking list in a RecyclerView. When a positive distance is
 * given, the ranking is limited to points within that distance of a stored location. onCreate
 * reads the arguments from newInstance, onCreateView builds the view and adapter, and
 * requestRankList fills the shared items list from the server response and notifies the adapter.
 * The loading flag and pageNum are shared between the request, the refresh listener and the
 * response callbacks, so only one request runs at a time. Videos in visible rows start when
 * scrolling stops or the page becomes visible, and stop on pause.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import n4.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import t4.ListLayoutMode;

import v4.RankItem;

import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

/**
 * Subclasses turn off the automatic rank request by setting skipAutoLoad in onCreate, and they
 * reuse the list, adapter and refresh layout built here.
 */
public class ScoreRankFragment extends BaseFragment {

    /**
     * Zero means an overall ranking; a positive value selects the distance layout and adds the
     * location parameters to each request.
     */
    private int distance = 0;
    protected RecyclerView recyclerView;
    protected List<RankItem> items;
    protected ItemListAdapter adapter;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * When true, neither onLazyLoad nor onCreateView sends the rank request, and
     * setUserVisibleHint never starts video playback.
     */
    protected boolean skipAutoLoad;
    private double latitude;
    private double longitude;

    /**
     * onCreate reads these values back; for example (30.5, 120.2, 5) later sends lat, lng and
     * distanceNum 5 with every request.
     */
    public static ScoreRankFragment newInstance(double lat, double lng, int distance) {
        ScoreRankFragment fragment = new ScoreRankFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        args.putInt("distance", distance);
        fragment.setArguments(args);
        return fragment;
    }

    // Requests rank list from the server
    private void requestRankList() {
        // A second call while a response is pending is dropped, which keeps onLazyLoad and
        // onCreateView from sending the same page twice.
        if (loading) {
            return;
        }

        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("dataType", "3");
        params.put("pageNum", String.valueOf(pageNum));
        // Pages hold 50 rows; pageNum is the current value, which pull-to-refresh sets to 1.
        params.put("pageSize", String.valueOf(50));
        if (distance > 0) {
            params.put("lng", String.valueOf(longitude));
            params.put("lat", String.valueOf(latitude));
            params.put("distanceNum", String.valueOf(distance));
        }

        ServerApi.getInstance().sendRequest(ApiPaths.scoreRankPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                // Failures only clear the spinner and the loading flag, so the list and page
                // number stay as they were and a later call can retry.
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String errorInfo) {
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorInfo);
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                refreshLayout.setRefreshing(false);
                loading = false;

                try {
                    JSONObject data = response.optJSONObject("data");
                    // Any code other than the success code leaves the list untouched and keeps the
                    // current page number.
                    if (response.optInt("code") != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    // The server's page number replaces the local one, and that value decides
                    // below whether rows are replaced or appended.
                    pageNum = data.optInt("pageNum");
                    hasMore = data.optBoolean("hasNextPage");

                    // A missing list leaves jsonArray null, so the length call throws inside the
                    // try, the exception is only printed, and the list stays unchanged.
                    JSONArray jsonArray = data.optJSONArray("list");
                    // A later page with no entries keeps the old rows; an empty first page
                    // empties the list.
                    if (jsonArray.length() == 0 && pageNum > 1) {
                        return;
                    }

                    List<RankItem> newItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        RankItem item = RankItem.fromJson(jsonArray.getJSONObject(i));
                        newItems.add(item);
                    }

                    // Page 1 replaces the rows and any later page appends; for example pageNum 2
                    // with 50 entries grows a 50-row list to 100.
                    if (pageNum == 1) {
                        items.clear();
                    }
                    items.addAll(newItems);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        if (!skipAutoLoad) {
            requestRankList();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            distance = getArguments().getInt("distance");
            latitude = getArguments().getDouble("lat");
            longitude = getArguments().getDouble("lng");
        }
        // It is reset here, so subclasses that call this first can set it afterwards.
        skipAutoLoad = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list_layout, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from the first page; if a request is already running, the call
                // is dropped and only that request clears the spinner.
                pageNum = 1;
                requestRankList();
            }
        });

        // Initialize adapter
        items = new ArrayList<>();
        // The adapter keeps the same items list, so the response handler changes it in place and
        // only calls notifyDataSetChanged.
        adapter = new ItemListAdapter((BaseActivity) getActivity(), items);
        // The fragment itself receives the adapter's load-more events.
        adapter.setLoadMoreListener(this);
        // Distance 0 gives the RANK layout, and any other value gives DISTANCE_RANK.
        adapter.setLayoutMode(distance == 0 ? ListLayoutMode.RANK : ListLayoutMode.DISTANCE_RANK);
        recyclerView.setAdapter(adapter);

        // Set layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Visible videos start only once the list settles, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Together with onLazyLoad this may request twice; the loading guard drops the second call
        // while the first is pending.
        if (!skipAutoLoad) {
            requestRankList();
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback in the list stops whenever the fragment pauses.
        AppUtils.stopVideoPlayback(recyclerView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Distance rankings and fragments that skip the auto load never start video here; for
        // them, becoming visible and becoming hidden both stop playback.
        boolean canRefresh = !skipAutoLoad && distance == 0;
        if (isVisibleToUser && canRefresh) {
            AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
        } else {
            AppUtils.stopVideoPlayback(recyclerView);
        }
    }
}
