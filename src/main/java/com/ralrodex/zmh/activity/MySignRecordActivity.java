/*
 * Lists the user's sign-in records, fetched from the server in pages of 50 and appended to records
 * as the user scrolls. The activity itself is the adapter's load-more listener: onLazyLoad runs
 * the base class handling and then loadRecords, which sends the current pageNum. The loading flag
 * is cleared in all three callbacks, so a pending request blocks new ones only until it answers.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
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
import app.util.DebugLog;

public class MySignRecordActivity extends BaseActivity {
    private List<DynamicInfo> records;
    private SignRecordAdapter signRecordAdapter;

    /**
     * Unlike the address and order screens, this one sends the page under the "pageNum" key and
     * has no refresh spinner or loading dialog to reset.
     */
    private void loadRecords() {
        if (loading) return;
        loading = true;

        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        ServerApi.getInstance().sendRequest(ApiPaths.signRecordListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                // Cleared first, so the next page can be requested even if parsing below throws.
                loading = false;
                DebugLog.logDebugFormat("response:%s", response.toString());
                try {
                    int code = response.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        JSONObject json = response.optJSONObject("data");
                        pageNum = json.optInt("pageNum");
                        hasNextPage = json.optBoolean("hasNextPage");

                        // 加载签到记录列表
                        JSONArray array = json.optJSONArray("list");
                        // Any empty page, the first included, returns without changing records;
                        // hasNextPage has already been taken from the reply by this point.
                        if (array.length() == 0) {
                            return;
                        }
                        List<DynamicInfo> newList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            newList.add(DynamicInfo.fromJson(array.getJSONObject(i)));
                        }
                        // A first-page reply replaces the list, and later pages are appended; for
                        // example, 50 rows become 100 after page 2.
                        if (pageNum == 1) {
                            records.clear();
                        }
                        records.addAll(newList);
                        signRecordAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkProblem(String errorMessage) {
                loading = false;
            }

            @Override
            public void onError() {
                loading = false;
            }

        });
    }


    @Override
    public void onLazyLoad() {
        // loadRecords sends pageNum unchanged, so moving to the next page depends on
        // super.onLazyLoad().
        super.onLazyLoad();
        loadRecords();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_sign_record_activity);

        RecyclerView signRecordView = (RecyclerView) findViewById(R.id.signRecordView);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        signRecordView.setLayoutManager(manager);
        signRecordView.setHasFixedSize(true);

        // records is shared with the adapter, so adding to it and then notifying is what redraws
        // the list.
        signRecordAdapter = new SignRecordAdapter(this, records = new ArrayList<DynamicInfo>());
        signRecordAdapter.setLoadMoreListener(this);
        signRecordView.setAdapter(signRecordAdapter);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(getString(R.string.my_sign_record));

        // The first request comes after the adapter exists, because the reply writes into records
        // and notifies signRecordAdapter.
        loadRecords();
    }
}
