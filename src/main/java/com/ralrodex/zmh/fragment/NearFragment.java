/*
 * Loads a paged list of nearby items (dataType 3, 50 per page, sent with the longitude and
 * latitude held by XApplication) into the list, adapter and refresh layout inherited from
 * ScoreRankFragment. A load can start from the lazy-load hook, from a pull to refresh, or from the
 * location callback registered with NewMainActivity. When coarse location permission is granted,
 * the fragment asks the activity for a location, and that callback reloads from page 1. Without
 * the permission it loads at once with whatever coordinates the application already holds. The
 * inherited loading flag drops any call made while a request is in flight, and all three response
 * paths clear it and stop the refresh spinner.
 */
package com.ralrodex.zmh.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import t4.ListLayoutMode;

import v4.RankItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class NearFragment extends ScoreRankFragment {
    /**
     * Set in onCreate only when the runtime class is exactly NearFragment, so a subclass instance
     * never replaces it; getInstance returns null until then.
     */
    private static NearFragment instance;

    public static NearFragment getInstance() {
        return instance;
    }

    public static NearFragment newInstance() {
        NearFragment fragment = new NearFragment();
        return fragment;
    }

    /**
     * Sends one request for the current pageNum, which the caller sets beforehand; showProgress
     * also shows the activity's loading dialog and hides it again on every outcome.
     */
    private void loadNearList(final boolean showProgress) {
        if (loading) {
            return;
        }
        // Set before the request goes out; onError, onNetworkProblem and onEvent each clear it, so
        // a failed request does not block later loads.
        loading = true;
        if (showProgress) {
            ((BaseActivity) getActivity()).showLoading(null);
        }
        Map<String, String> params = new HashMap<>();
        params.put("dataType", "3");
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        // Coordinates are read when the request is built, so a load started from the location
        // callback uses the freshly obtained position.
        params.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
        params.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
        ServerApi.getInstance().sendRequest(ApiPaths.merchantsListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                refreshLayout.setRefreshing(false);
                // The response can arrive after the fragment has left its activity, so the dialog
                // is dismissed only while getActivity is non-null.
                if (showProgress && getActivity() != null) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String errMsg) {
                refreshLayout.setRefreshing(false);
                if (showProgress && getActivity() != null) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", errMsg);
            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                refreshLayout.setRefreshing(false);
                loading = false;
                if (showProgress && getActivity() != null) {
                    ((BaseActivity) getActivity()).dismissLoading();
                }
                try {
                    int code = json.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        JSONObject data = json.optJSONObject("data");
                        // pageNum is overwritten with the page the server reports, and the pageNum
                        // checks below use that value rather than the requested one.
                        pageNum = data.optInt("pageNum");
                        hasMore = data.optBoolean("hasNextPage");
                        JSONArray array = data.optJSONArray("list");
                        // An empty later page returns before the list is touched; an empty first
                        // page, a refresh that finds nothing, empties it.
                        if (array.length() == 0 && pageNum > 1) {
                            return;
                        }
                        List<RankItem> moreItems = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            RankItem item = RankItem.fromJson(array.getJSONObject(i));
                            moreItems.add(item);
                        }
                        // For example, a refresh sets pageNum to 1; a reply with pageNum 1 and 50
                        // rows clears items and refills it with those 50, while a later reply with
                        // pageNum 2 appends to them.
                        if (pageNum == 1) {
                            items.clear();

                            // The runnable is posted, so it runs only after this callback
                            // finishes, that is after items.addAll and notifyDataSetChanged below,
                            // and then waits 100 ms more.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DebugLog.logDebugFormat("NearFragment visible:%b", getUserVisibleHint());
                                    // Playback starts only if the fragment is still visible to the
                                    // user when the delayed check runs.
                                    if (getUserVisibleHint()) {
                                        AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
                                    }
                                }
                            }, 100);
                        }

                        items.addAll(moreItems);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        loadNearList(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comparing simple class names keeps subclasses from taking over the static instance.
        if (getClass().getSimpleName().equals(NearFragment.class.getSimpleName())) {
            instance = this;
        }
        skipAutoLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This list is always shown in LIST mode, whatever mode the inherited adapter had.
        adapter.setLayoutMode(ListLayoutMode.LIST);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1 and clears the adapter's selection before
                // any request.
                pageNum = 1;
                if (adapter != null) {
                    adapter.resetSelection();
                }

                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                // With permission, the list is reloaded by the location callback registered below
                // instead of directly; refreshLocation on the application runs in both branches.
                if (ContextCompat.checkSelfPermission(NearFragment.this.getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    NewMainActivity.getInstance().requestLocation(false);
                } else {
                    pageNum = 1;
                    hasMore = true;
                    loadNearList(false);
                }
                XApplication.getInstance().refreshLocation();
            }
        });

        NewMainActivity.getInstance().addLocationCallback(new NewMainActivity.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                // The success flag is ignored: a failed location lookup still reloads page 1 with
                // the progress dialog, using the stored coordinates.
                pageNum = 1;
                hasMore = true;
                loadNearList(true);
            }
        });

        // With location permission the list is loaded from the location callback
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            NewMainActivity.getInstance().requestLocation(false);
        } else {
            // Without permission nothing will trigger the location callback, so the first page is
            // requested now.
            loadNearList(false);
        }
        return view;
    }
}
