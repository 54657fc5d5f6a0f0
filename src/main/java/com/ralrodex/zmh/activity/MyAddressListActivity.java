/*
 * Shows the user's saved addresses in a pull-to-refresh list that is loaded page by page from the
 * server. Depending on how it is launched, it either returns a chosen address to the caller or
 * lets the user delete entries. onCreate reads the launch extras to pick choose mode or manage
 * mode, wires the adapter to addressList and starts the first load; loadAddresses fills
 * addressList from server pages and deleteAddress removes from it. Both paths push the current
 * list to XApplication's address cache after changing it, and page 1 also stores the raw response
 * in shared preferences. Every list request goes through loadAddresses, whose loading check keeps
 * at most one pending at a time.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;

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

import n4.AddressListAdapter;
import t4.LoadMoreListener;

import org.json.JSONArray;
import org.json.JSONObject;

import model.AddressItem;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.SharedPrefsUtils;
import app.util.DebugLog;

public class MyAddressListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<AddressItem> addressList;
    private AddressListAdapter addressAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while the header's right button has put the adapter into manage mode; it is only
     * toggled on the non-choose screen.
     */
    private boolean manageMode;
    /**
     * Set from the "isChooseAddress" extra; when true, a tap sends a position back to the caller
     * instead of deleting.
     */
    private boolean chooseMode;
    private String cacheKey;

    /**
     * Asks the server to delete the address by its id. The row is removed locally only after a
     * success code, so a failed or rejected delete leaves the list and the cache as they were.
     */
    public void deleteAddress(AddressItem item) {
        Map<String, String> params = new HashMap<>();
        params.put("id", item.getId());
        ServerApi.getInstance().sendRequest(ApiPaths.addressDeletePath, params, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                try {
                    if (response.optInt("code") == ServerApi.SUCCESS_CODE) {
                        addressList.remove(item);
                        addressAdapter.notifyDataSetChanged();
                        // Keeps the application's cached list in step with what is on screen after
                        // the removal.
                        XApplication.getInstance().cacheAddresses(addressList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests page pageNum with up to 100 addresses. While a request is pending, the loading flag
     * makes every call return at once, so refresh, load-more and activity results cannot stack
     * requests.
     */
    public void loadAddresses() {
        if (loading) return;
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("pn", String.valueOf(pageNum));
        params.put("pageSize", "100");
        ServerApi.getInstance().sendRequest(ApiPaths.addressListPath, params, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                // Cleared before parsing, so any answer, including one that fails to parse, lets
                // the next load start and stops the refresh spinner.
                loading = false;
                refreshLayout.setRefreshing(false);
                try {
                    int code = response.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        // optJSONObject returns null when "data" is missing; the next dereference
                        // then throws, and the catch below leaves the list unchanged.
                        JSONObject json = response.optJSONObject("data");
                        // The server's page number replaces the local one. For example, a scroll
                        // raises pageNum from 1 to 2 and the reply reports page 2 with 30 items;
                        // those 30 are appended after the first 100, giving 130 rows.
                        pageNum = json.optInt("pageNum");
                        hasNextPage = json.optBoolean("hasNextPage");

                        // 加载地址列表
                        JSONArray array = json.optJSONArray("list");
                        // An empty later page returns before the list is touched, so the rows
                        // already shown stay on screen; an empty first page empties the list.
                        if (array.length() == 0 && pageNum > 1) {
                            return;
                        }
                        List<AddressItem> newList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            newList.add(AddressItem.fromJson(array.getJSONObject(i)));
                        }
                        // The first page replaces the list; later pages are appended.
                        if (pageNum == 1) {
                            addressList.clear();
                            // The raw page-1 response is handed to SharedPrefsUtils on a separate
                            // thread, so the write does not hold up this callback.
                            new Thread() {
                                @Override
                                public void run() {
                                    SharedPrefsUtils.putValue("userAddressCache", "addressCacheKey", response.toString());
                                }
                            }.start();
                        }

                        // Because the optional clear comes first, page 1 leaves only its own rows,
                        // while later pages add to what is already there.
                        addressList.addAll(newList);
                        addressAdapter.notifyDataSetChanged();
                        // 更新缓存的列表
                        XApplication.getInstance().cacheAddresses(addressList);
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
            }

            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result from a launched activity, whatever its request code, reloads from
        // page 1 so that changes made there show up.
        if (resultCode == RESULT_OK) {
            pageNum = 1;
            loadAddresses();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        final HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        Bundle bundle = getIntent().getExtras();
        // The extra's value decides choose mode. Without the key, the screen becomes an address
        // manager with a delete/cancel toggle in the header.
        if (bundle != null && bundle.containsKey("isChooseAddress")) {
            chooseMode = bundle.getBoolean("isChooseAddress");
            headerView.setTitle(R.string.choose_address);
        } else {
            headerView.setTitle(R.string.address_manage);

            headerView.setHeaderListener(new HeaderView.HeaderListener() {
                @Override
                public void onHeaderClick(boolean isLeft) {
                    // Only the right button toggles the mode. The text names the next
                    // action: entering manage mode shows "cancel", leaving it shows "delete".
                    if (!isLeft) {
                        headerView.setRightText(manageMode ? R.string.delete : R.string.cancel);
                        manageMode = !manageMode;
                        addressAdapter.setManageMode(manageMode);
                        addressAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Initial right-button text, matching the toggle above before its first tap.
            headerView.setRightText(R.string.delete);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1, which makes the reply replace the list
                // instead of appending to it.
                pageNum = 1;
                loadAddresses();
            }
        });
        // addressList is created here and shared with the adapter, so the later clear, add and
        // remove calls on it are what the adapter draws after each notify.
        addressAdapter = new AddressListAdapter(this, addressList = new ArrayList<AddressItem>(), cacheKey);
        if (chooseMode) {
            addressAdapter.setChooseListener(new AddressListAdapter.AddressChooseListener() {
                @Override
                public void onChoose(AddressItem item, int position) {
                    if (chooseMode) {
                        // 回传所选地址的位置
                        Intent intent = getIntent();
                        intent.putExtra("chooseIndex", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else {
            addressAdapter.setClickListener(new AddressListAdapter.AddressClickListener() {
                @Override
                public void onClick(AddressItem item, int position) {
                    // On the non-choose screen, a row click goes straight to the server delete.
                    deleteAddress(item);
                }
            });
        }
        // isLoading and hasMore report the shared flags, so the adapter can see when a page is
        // pending or the server has reported no next page.
        addressAdapter.setLoadMoreListener(new LoadMoreListener() {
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
                pageNum++;
                loadAddresses();
            }
        });
        recyclerView.setAdapter(addressAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        // The first load comes after the adapter exists, because the reply writes into addressList
        // and notifies addressAdapter.
        loadAddresses();
    }
}
