/*
 * Fills MainActivity's paged coffee list from a server page response. It always stops the
 * swipe-refresh spinner, whether the request errors, hits a network problem or returns.
 */
package com.ralrodex.zmh.activity;

import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.MerchantInfo;
import app.util.DebugLog;

class OrderListCallback implements ServerApi.ResponseListener {
    final MainActivity activity;

    OrderListCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError() {
        this.activity.refreshLayout.setRefreshing(false);
        DebugLog.logDebug("error");
    }

    @Override
    public void onNetworkProblem(String reason) {
        this.activity.refreshLayout.setRefreshing(false);
        DebugLog.logDebugFormat("onNetworkProblem:%s", reason);
    }

    @Override
    public void onEvent(JSONObject responseObj) {
        DebugLog.logDebugFormat("response:%s", responseObj.toString());

        this.activity.refreshLayout.setRefreshing(false);
        try {
            int code = responseObj.optInt("code");
            if (code != ServerApi.SUCCESS_CODE) {
                return;
            }

            JSONObject dataObject = responseObj.optJSONObject("data");
            // pageNum 1 marks a fresh first page that replaces the list, while any other page is
            // appended. For example, page 2 with 10 items grows a 10-item list to 20.
            int pageIndex = dataObject.optInt("pageNum");
            JSONArray array = dataObject.optJSONArray("list");
            // An empty page returns before any clearing, so a refresh that yields no items keeps
            // the old entries on screen.
            if (array.length() == 0) {
                return;
            }

            List<MerchantInfo> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                MerchantInfo merchant = MerchantInfo.fromJson(object);
                list.add(merchant);
            }

            // Clearing happens only after every item has parsed, so a malformed item, or a missing
            // data object or list, ends in the catch with the list unchanged.
            if (pageIndex == 1) {
                this.activity.coffeeList.clear();
            }

            this.activity.coffeeList.addAll(list);
            this.activity.coffeeAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
