/*
 * Lists the current user's sign-in records. refreshRecords clears the list and shows the empty
 * text when logged out, and otherwise calls loadRecords. loadRecords posts pageNum and a page size
 * of 50 to the sign record path, guarded by the inherited loading flag. On the success code it
 * takes the server's pageNum and hasNextPage from the data object, then replaces the records on
 * page 1 and appends on later pages. View creation and pull-to-refresh both set page 1 and
 * refresh, onLazyLoad loads the current page, and pausing stops video playback in the list.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.SignRecordAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.DynamicInfo;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

/***
 * 我的签到记录
 */
public class MySignRecordFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private SignRecordAdapter adapter;
    private List<DynamicInfo> records;
    /**
     * Assigned the most recently created instance in onCreate.
     */
    private static MySignRecordFragment instance;
    private TextView emptyText;

    private void loadRecords() {
        // Skips while a request is in flight; every callback clears the flag, the success path
        // doing so before parsing, so a bad response cannot leave loading stuck.
        if (loading) {
            return;
        }

        loading = true;
        Map<String, String> args = new HashMap<String, String>();
        args.put("pageNum", String.valueOf(pageNum));
        args.put("pageSize", String.valueOf(50));
        ServerApi.getInstance().sendRequest(ApiPaths.signRecordListPath, args, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onNetworkProblem(String error) {
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onEvent(JSONObject response) {
                loading = false;
                refreshLayout.setRefreshing(false);
                DebugLog.logDebugFormat("response:%s", response.toString());
                try {
                    int code = response.optInt("code");
                    // Any code other than the success code leaves the list and the empty text
                    // unchanged.
                    if (code != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    // A missing data object makes optJSONObject return null, and the exception
                    // that follows lands in the catch with the list unchanged; the same holds for
                    // a missing list array.
                    JSONObject data = response.optJSONObject("data");
                    pageNum = data.optInt("pageNum");
                    hasMore = data.optBoolean("hasNextPage");
                    JSONArray array = data.optJSONArray("list");
                    // The empty text is shown only when the server reports page 0; a response of
                    // page 1 with no items returns here and leaves the list and the empty text as
                    // they were.
                    if (array.length() == 0) {
                        if (pageNum == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    // Any non-empty page hides the empty text; page 1 then replaces the records
                    // and later pages append, so a full page 2 after a full page 1 leaves 100
                    // records.
                    emptyText.setVisibility(View.GONE);
                    List<DynamicInfo> newRecords = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        newRecords.add(DynamicInfo.fromJson(array.getJSONObject(i)));
                    }

                    if (pageNum == 1) {
                        records.clear();
                    }
                    records.addAll(newRecords);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        loadRecords();
    }

    /**
     * Logged out: clears the list and shows the empty text without any request. Logged in: loads
     * whatever pageNum holds, which both callers here set to 1 first.
     */
    public void refreshRecords() {
        if (!XApplication.getInstance().isLoggedIn()) {
            records.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            loadRecords();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_list_activity, container, false);
        HeaderView headerView = (HeaderView) rootView.findViewById(R.id.headerView);
        headerView.setTitle(getString(R.string.my_sign_record));
        headerView.setLeftViewVisisble(false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        emptyText = rootView.findViewById(R.id.noDataText);
        emptyText.setText("你还没有签过到哦");

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets to the first page so the request asks for page 1, whose response replaces
                // the records instead of appending.
                pageNum = 1;
                refreshRecords();
            }
        });

        records = new ArrayList<>();
        adapter = new SignRecordAdapter((BaseActivity) getActivity(), records);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mgr = new LinearLayoutManager(getContext());
        mgr.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setHasFixedSize(true);

        // The first load happens here at view creation; onLazyLoad can request the current page
        // again later.
        pageNum = 1;
        refreshRecords();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any video playing in the list when the fragment pauses.
        AppUtils.stopVideoPlayback(recyclerView);
    }
}
