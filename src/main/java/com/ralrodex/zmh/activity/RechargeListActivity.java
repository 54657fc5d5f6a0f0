/*
 * Shows recharge records in a pull-to-refresh list, requesting 50 records at a time from the
 * recharge list endpoint. onCreate sets up the list and loads the first page. The adapter's
 * load-more callback reaches onLazyLoad and a swipe reaches refreshRecords, and both end in
 * loadRecords. The loading flag keeps one request in flight at a time, and each reply sets pageNum
 * and hasNextPage, so the next request follows from the page the server last returned. Creating
 * the screen and each refresh also ask the application to reload user info.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.RechargeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.RechargeRecord;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

/**
 * Paged list of recharge records; pageNum, loading and hasNextPage come from BaseActivity, and the
 * adapter asks this activity for more pages through onLazyLoad.
 */
public class RechargeListActivity extends BaseActivity {

    private RechargeAdapter adapter;
    /**
     * The one list behind the adapter; the response handler clears it for page 1 and appends to it
     * for later pages.
     */
    protected List<RechargeRecord> rechargeRecords;
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        HeaderView headerView = findViewById(R.id.headerView);
        headerView.setTitle(R.string.recharge_list);

        // The shared layout's empty-data text is hidden here, and this class never shows it.
        findViewById(R.id.noDataText).setVisibility(View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        swipeRefreshLayout = findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRecords();
            }
        });
        // The list must exist before the adapter is built and before any reply can add to it.
        rechargeRecords = new ArrayList<>();
        adapter = new RechargeAdapter(this, rechargeRecords);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        loadRecords();
        XApplication.getInstance().loadUserInfo();
    }

    private void loadRecords() {
        // Drops the call while a request is in flight, so a load-more and a swipe at the same
        // moment send only one request; each callback below clears the flag.
        if(loading) {
            return;
        }
        loading = true;
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", String.valueOf(pageNum));
        map.put("pageSize", String.valueOf(50));
        ServerApi.getInstance().sendRequest(ApiPaths.rechargeListPath, map, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                // Every outcome stops the spinner and clears loading; otherwise every later load
                // would be dropped by the guard.
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String s) {
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", s);
            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("transaction record:%s", json.toString());
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                try {
                    // A reply with a non-success code leaves the list as it was.
                    if (json.optInt("code") != ServerApi.SUCCESS_CODE) {
                        return;
                    }

                    JSONObject jsonObject = json.optJSONObject("data");
                    // The server's page number replaces the local one. For example, a reply with
                    // pageNum 3 and hasNextPage false stores 3 and false.
                    pageNum = jsonObject.optInt("pageNum");
                    hasNextPage = jsonObject.optBoolean("hasNextPage");
                    JSONArray dataArray = jsonObject.optJSONArray("list");
                    // An empty page returns before the list is touched, so a refresh that finds no
                    // records keeps the old rows.
                    if (dataArray.length() == 0) {
                        return;
                    }
                    // Records are first parsed into a separate list, so a parse error caught below
                    // leaves rechargeRecords unchanged.
                    List<RechargeRecord> pageRecords = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        pageRecords.add(RechargeRecord.fromJson(dataArray.getJSONObject(i)));
                    }
                    // Page 1, as after a refresh, replaces the list; any other page is appended.
                    if (pageNum == 1) {
                        rechargeRecords.clear();
                    }
                    rechargeRecords.addAll(pageRecords);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        // The base handler runs first, so the request uses whatever page state it leaves.
        super.onLazyLoad();
        loadRecords();
    }

    public void refreshRecords() {
        // Resets paging so that the reply's page 1 clears the list; hasNextPage is set back to
        // true in case the last page had already been reached.
        pageNum = 1;
        hasNextPage = true;
        loadRecords();
        XApplication.getInstance().loadUserInfo();
    }
}
