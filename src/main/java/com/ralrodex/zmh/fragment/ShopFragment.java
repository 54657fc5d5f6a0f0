/*
 * Reuses the ranking list screen to show a paged list of shops near the device's current location,
 * optionally filtered by a shop type id passed as an argument. onCreate turns off the parent's
 * rank request, onCreateView switches the adapter to the shop layout and replaces the refresh
 * handler, and requestShopList fills the inherited items list. The loading flag and pageNum are
 * shared with the parent class, so a shop request cannot overlap another request. When a first
 * page arrives, videos in visible rows start after a short delay if the fragment is visible.
 */
package com.ralrodex.zmh.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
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
 * No distance argument is stored, so the inherited distance reads as 0, and because skipAutoLoad
 * is true here, the inherited setUserVisibleHint only stops playback.
 */
public class ShopFragment extends ScoreRankFragment {

    private String typeId;

    public static ShopFragment newInstanceForType(String typeId) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the parent request, this takes the location from the application object at call time
     * rather than from the arguments, so each page uses the latest known coordinates.
     */
    private void requestShopList(boolean showProgress) {

        DebugLog.logDebugFormat("requestShopList start isRequesting:%b typeId:%s", loading, typeId);
        if (loading) {
            return;
        }

        loading = true;
        // The blocking progress dialog appears only when showProgress is true, and each callback
        // dismisses it only under the same condition and while the fragment is attached to an
        // activity.
        if (showProgress) {
            ((BaseActivity)getActivity()).showLoading(null);
        }
        Map<String, String> params = new HashMap<>();
        params.put("dataType", "3");
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        params.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
        params.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
        // onCreate reads the id with an empty-string fallback, so after onCreate typeId is not
        // null and this parameter is sent even when it is empty.
        if (typeId != null) {
            params.put("typeId", typeId);
        }

        ServerApi.getInstance().sendRequest(ApiPaths.shopListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                if (showProgress && getActivity() != null) {
                    ((BaseActivity)getActivity()).dismissLoading();
                }
                loading = false;
                DebugLog.logDebugFormat("requestShopList onError isRequesting:%b typeId:%s", false, typeId);
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String errorInfo) {
                refreshLayout.setRefreshing(false);
                if (showProgress && getActivity() != null) {
                    ((BaseActivity)getActivity()).dismissLoading();
                }
                loading = false;
                DebugLog.logDebugFormat("requestShopList onNetworkProblem isRequesting:%b typeId:%s", false, typeId);
                DebugLog.logDebugFormat("onNetworkProblem:%s", errorInfo);
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("requestShopList onEvent isRequesting:%b typeId:%s", false, typeId);
                if (showProgress && getActivity() != null) {
                    ((BaseActivity)getActivity()).dismissLoading();
                }

                try {
                    // Unlike the parent, this does not check for a missing data object; one throws
                    // inside the try, is only printed, and leaves the list as it was.
                    if (response.optInt("code") != ServerApi.SUCCESS_CODE) {
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    pageNum = data.optInt("pageNum");
                    hasMore = data.optBoolean("hasNextPage");

                    JSONArray jsonArray = data.optJSONArray("list");
                    // The rank list's paging rule applies here too: an empty later page keeps the
                    // current rows, and an empty first page clears them.
                    if (jsonArray.length() == 0 && pageNum > 1) {
                        return;
                    }

                    List<RankItem> newItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        RankItem item = RankItem.fromJson(jsonArray.getJSONObject(i));
                        newItems.add(item);
                    }

                    if (pageNum == 1) {
                        items.clear();

                        // The 100 ms delay lets the adapter lay out the new first page before the
                        // visible rows are searched for video, and playback starts only if the
                        // fragment is still marked visible.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.logDebugFormat("ShopFragment visible:%b", getUserVisibleHint());
                                if (getUserVisibleHint()) {
                                    AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
                                }
                            }
                        }, 100);
                    }
                    items.addAll(newItems);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // The parent call skips its own request because skipAutoLoad is set, so only the shop list
        // is requested.
        requestShopList(false);
    }

    /**
     * Clears the adapter's rows and asks for page 1 again; the request is still dropped if another
     * one is pending.
     */
    public void reload() {
        pageNum = 1;
        adapter.clearItems();
        requestShopList(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeId = getArguments().getString("typeId", "");
        DebugLog.logDebugFormat("requestShopList onCreate isRequesting:%b typeId:%s", loading, typeId);
        // It is set after the parent onCreate, which resets it to false, so the parent never sends
        // its rank request for this fragment.
        skipAutoLoad = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With skipAutoLoad already true, the parent builds the list, adapter and scroll listener
        // but sends no request.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter.setLayoutMode(ListLayoutMode.SHOP);

        // Replaces the parent's refresh handler, which would otherwise call the rank request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;

                if (adapter != null) {
                    // The adapter's selection is cleared before the list is fetched again.
                    adapter.resetSelection();
                }

                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
                // With coarse location granted, the refresh only asks the main activity for a new
                // location and stops the spinner, so this handler does not reload the list;
                // without the permission, the list reloads at once.
                if (ContextCompat.checkSelfPermission(getContext(), perms[0]) == PackageManager.PERMISSION_GRANTED) {
                    NewMainActivity.getInstance().requestLocation(false);
                    refreshLayout.setRefreshing(false);
                } else {
                    reload();
                }

                // This runs in both branches, after the permission check.
                XApplication.getInstance().refreshLocation();
            }
        });

        // The first page loads as soon as the view exists; a later onLazyLoad call is dropped
        // while this request is pending.
        requestShopList(false);
        return view;
    }
}
