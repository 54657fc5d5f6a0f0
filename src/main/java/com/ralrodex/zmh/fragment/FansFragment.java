/*
 * Shows a pull-to-refresh list of fans, 50 per request, as type 1 or type 2 depending on the
 * isMyFans argument. Every load goes through loadOrCheckLimit. In own-fans mode it first checks
 * the application's user, and if there is no user or no permission it shows a limit message
 * instead of sending a request. Each reply sets pageNum and hasMore from its data object; page 1
 * replaces the list and later pages are appended.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.FansAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.UserInfo;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

public class FansFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FansAdapter adapter;
    private List<UserInfo> items;
    /**
     * Set from the argument; it picks type 1 or 2 in the request and decides whether the
     * permission check applies.
     */
    private boolean isMyFans;

    /**
     * Takes the root view as a parameter because it also runs from onCreateView, before getView
     * can return that view.
     */
    private void loadOrCheckLimit(View root) {
        if (isMyFans) {
            UserInfo userInfo = XApplication.getInstance().getUser();
            if (userInfo == null || !userInfo.canViewFans()) {
                // Shows the limit message and stops the spinner, so a refresh blocked here does
                // not keep spinning.
                root.findViewById(R.id.limitMsgText).setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            } else {
                loadFans();
            }
        } else {
            loadFans();
        }
    }

    public static FansFragment newInstance(boolean isMyFans) {
        FansFragment fragment = new FansFragment();
        Bundle args = new Bundle();
        args.putBoolean("isMyFans", isMyFans);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // There is no root at hand here, so the fragment's own view is passed.
        loadOrCheckLimit(getView());
    }

    public void loadFans() {
        // Drops the call while a request is in flight; each callback clears the flag.
        if (loading) {
            return;
        }

        loading = true;

        Map<String, String> map = new HashMap<>();
        map.put("pageNum", String.valueOf(pageNum));
        map.put("pageSize", String.valueOf(50));
        // Own fans are requested as type 1, and the other list as type 2.
        map.put("type", isMyFans ? "1" : "2");
        ServerApi.getInstance().sendRequest(ApiPaths.fansListPath, map, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                // Every outcome stops the spinner and clears loading; otherwise every later load
                // would be dropped by the guard.
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
            }

            @Override
            public void onNetworkProblem(String s) {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebugFormat("onNetworkProblem:%s", s);
                loading = false;
            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                loading = false;
                refreshLayout.setRefreshing(false);
                try {
                    if (json.optInt("code") != ServerApi.SUCCESS_CODE) {
                        return;
                    }

                    JSONObject jsonObject = json.optJSONObject("data");
                    // The server's page number and next-page flag replace the local ones.
                    pageNum = jsonObject.optInt("pageNum");
                    hasMore = jsonObject.optBoolean("hasNextPage");

                    JSONArray dataArray = jsonObject.optJSONArray("list");
                    // An empty later page returns before the list is touched; an empty first
                    // page empties it.
                    if (dataArray.length() == 0 && pageNum > 1) {
                        return;
                    }

                    // Fans are parsed into a separate list first, so a parse error caught below
                    // leaves items unchanged.
                    List<UserInfo> pageFans = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject fanJson = dataArray.getJSONObject(i);
                        UserInfo userInfo = UserInfo.fromJson(fanJson);
                        // The userId from each fan's JSON is set on the UserInfo after fromJson
                        // has built it.
                        userInfo.setUserId(fanJson.optString("userId"));
                        pageFans.add(userInfo);
                    }
                    // Page 1 replaces the list, and later pages are appended.
                    if (pageNum == 1) {
                        items.clear();
                    }
                    items.addAll(pageFans);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean the other list, which skips the permission check.
        isMyFans = getArguments() != null && getArguments().getBoolean("isMyFans");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fans_layout, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);

        refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe restarts from page 1 and goes through the same permission check.
                pageNum = 1;
                loadOrCheckLimit(getView());
            }
        });

        items = new ArrayList<>();
        adapter = new FansAdapter((BaseActivity) getActivity(), items);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        // The first load goes through the check, using the root view that was just inflated.
        loadOrCheckLimit(root);
        return root;
    }
}
