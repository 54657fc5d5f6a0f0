/*
 * Shows the user's orders in two tabs, status 4 and status 5, each loaded page by page from the
 * server into one shared orderList. Tab clicks and onCreate go through selectTab, which highlights
 * the tab, empties the list and calls loadOrders; pull-to-refresh and load-more call loadOrders
 * directly with the current orderStatus. loadOrders tags each request with the status it asked for
 * and drops replies whose status no longer matches, so only the selected tab's results reach the
 * list. An expired login closes the screen and opens the login activity.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.OrderListAdapter;
import t4.LoadMoreListener;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.OrderItem;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

public class MyOrderListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<OrderItem> orderList;
    private OrderListAdapter orderAdapter;
    private int orderStatus; // 4: 待发货, 5: 已发货
    private TextView waitSendText;
    private TextView alreadySendText;
    private SwipeRefreshLayout refreshLayout;

    /**
     * A tap on the tab that is already selected returns early, so the list is not cleared and
     * reloaded for nothing; taps on any other view are ignored.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.waitSendText) {
                if (orderStatus == 4) {
                    return;
                }
                orderStatus = 4;
            } else if (v.getId() == R.id.alreadySendText) {
                if (orderStatus == 5) {
                    return;
                }
                orderStatus = 5;
            } else {
                return;
            }

            selectTab(orderStatus);
        }
    };

    /**
     * status only drives the tab highlight. The request uses the orderStatus field, and every
     * caller passes that same value.
     */
    private void selectTab(int status) {
        waitSendText.setAlpha(status == 4 ? 1f : 0.5f);
        alreadySendText.setAlpha(status == 5 ? 1f : 0.5f);

        // Clearing first keeps the previous tab's orders from showing while the new tab loads;
        // a load of the previous tab still in flight is dropped when it answers.
        orderList.clear();
        orderAdapter.notifyDataSetChanged();

        pageNum = 1;
        // Resetting the flag lets the new tab's request start even while the old tab's request is
        // still pending.
        loading = false;
        loadOrders(orderStatus);
    }

    public void loadOrders(int status) {
        // Skipped while the user's own info is being requested. The loading flag is not set here,
        // so a later call can still start the load; the spinner stops and the page stays.
        if (XApplication.getInstance().isSelfInfoRequesting()) {
            DebugLog.logDebug("->self info requesting orders");
            refreshLayout.setRefreshing(false);
            // Undoes the increment made by load-more, for example 3 back to 2, so the next
            // load-more asks for page 3 again; page 1 is left as it is.
            if (pageNum > 1) pageNum--;
            return;
        }

        if (loading) return;

        loading = true;

        // The loading dialog is only shown for the first page; later pages load without it.
        if (pageNum == 1) {
            showLoading(null);
        }
        Map<String, String> params = new HashMap<>();
        params.put("orderStatus", String.valueOf(status));
        params.put("pn", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        ServerApi.getInstance().sendRequest(ApiPaths.goodsOrderListPath, params, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                // A reply for a tab the user has left returns before touching the flag, the
                // spinner, the dialog or the list; the newer request for the current tab resets
                // those when it answers.
                if (status != orderStatus) return;
                refreshLayout.setRefreshing(false);
                loading = false;
                dismissLoading();
                try {
                    int code = response.optInt("code");

                    // An expired login clears the session through AppUtils.logout, closes this
                    // screen and opens LoginActivity, skipping any list update.
                    if (code == ServerApi.LOGIN_EXPIRED_CODE) {
                        AppUtils.logout();
                        finish();
                        Intent intent = new Intent(MyOrderListActivity.this, LoginActivity.class);
                        startActivity(intent);
                        return;
                    }
                    if (code == ServerApi.SUCCESS_CODE) {
                        JSONObject json = response.optJSONObject("data");
                        // The server's page number and hasNextPage feed the load-more listener set
                        // up in onCreate.
                        pageNum = json.optInt("pageNum");
                        hasNextPage = json.optBoolean("hasNextPage");

                        // 加载订单列表
                        JSONArray array = json.optJSONArray("list");
                        // An empty later page keeps the rows already shown; an empty first page
                        // falls through and empties the list.
                        if (array.length() == 0 && pageNum > 1) {
                            return;
                        }
                        List<OrderItem> newList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            newList.add(OrderItem.fromJson(array.getJSONObject(i)));
                        }

                        // Example: after a switch to status 5, pageNum is 1, so the reply replaces
                        // the list; a later scroll sends pn=2 and its orders are appended.
                        if (pageNum == 1) {
                            orderList.clear();
                        }
                        orderList.addAll(newList);
                        orderAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkProblem(String errorMessage) {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorMessage);
                loading = false;
                dismissLoading();
            }

            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
                dismissLoading();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_activity);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.my_order);

        waitSendText = (TextView) findViewById(R.id.waitSendText);
        waitSendText.setOnClickListener(tabClickListener);
        alreadySendText = (TextView) findViewById(R.id.alreadySendText);
        alreadySendText.setOnClickListener(tabClickListener);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                loadOrders(orderStatus);
            }
        });
        // orderList and the adapter must exist before selectTab runs, because it clears the list
        // and notifies the adapter.
        orderAdapter = new OrderListAdapter(this, orderList = new ArrayList<OrderItem>());
        orderAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public boolean hasMore() {
                return hasNextPage;
            }

            @Override
            public void onLazyLoad() {
                // Advances the page before loading; the server's reply then sets pageNum to the
                // page it actually returned.
                pageNum++;
                loadOrders(orderStatus);
            }
        });
        recyclerView.setAdapter(orderAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        orderStatus = 4;
        Bundle bundle = getIntent().getExtras();
        // The "isShowAlreadySend" extra, when true, opens the status-5 tab; in every other case
        // the status-4 tab opens.
        if (bundle != null && bundle.containsKey("isShowAlreadySend") && bundle.getBoolean("isShowAlreadySend")) {
            orderStatus = 5;
        }
        // This also performs the first load, since selectTab ends by calling loadOrders.
        selectTab(orderStatus);
    }
}
