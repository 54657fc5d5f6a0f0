/*
 * Follow page that reuses DynamicFragment's list, view and paging but requests the follow dynamic
 * list path instead. A static instance lets other fragments stop or play its videos.
 * refreshFollowing is the reload entry: when logged out it clears the adapter and shows the empty
 * text, and when logged in it resets to page 1 and calls loadData. loadData itself holds back
 * while the user's own info is still being requested. onCreateView wires pull-to-refresh to
 * refreshFollowing and runs it once.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.application.XApplication;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

/**
 * 关注
 */
public class FollowFragment extends DynamicFragment {
    /**
     * Set only by an exact FollowFragment, so a subclass cannot replace the follow page reached
     * through getFollowInstance.
     */
    private static FollowFragment followInstance;

    /**
     * Null until an exact FollowFragment has run onCreate; after that it holds the most recently
     * created one.
     */
    public static FollowFragment getFollowInstance() {
        return followInstance;
    }

    @Override
    public String getApiPath() {
        return ApiPaths.followDynamicListPath;
    }

    @Override
    public void loadData() {
        // Returns without loading while the application is still fetching the user's own info, so
        // super.loadData is reached only outside that window.
        if (XApplication.getInstance().isSelfInfoRequesting()) {
            DebugLog.logDebug("->self info requesting follow");
            return;
        }
        super.loadData();
    }

    public void refreshFollowing() {
        if (!XApplication.getInstance().isLoggedIn()) {
            emptyText.setVisibility(View.VISIBLE);
            adapter.clearItems();
            refreshLayout.setRefreshing(false);
        } else {
            pageNum = 1;
            hasMore = true;
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getClass().getSimpleName().equals(FollowFragment.class.getSimpleName())) {
            followInstance = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Super builds the view first; the inherited refreshLayout and emptyText used below are
        // read only after it returns.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFollowing();
            }
        });
        // Hidden until refreshFollowing decides; a logged-out user gets it set visible right away.
        emptyText.setVisibility(View.INVISIBLE);
        refreshFollowing();

        return rootView;
    }
}
