package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.application.XApplication;

import y4.ApiEndpoints;

import z4.Logger;

/**
 * 关注
 */
public class FollowFragment extends DynamicFragment {
    /**
     * Set only by an exact FollowFragment, so a subclass cannot replace the follow page reached
     * through getInstance2.
     */
    private static FollowFragment instance2;

    public static FollowFragment getInstance2() {
        return instance2;
    }

    @Override
    public String getApiPath() {
        return ApiEndpoints.FOLLOW_LIST;
    }

    @Override
    public void loadData() {
        // Skips loading while the user's own info is still loading; the follow list is then not
        // fetched on this call.
        if (XApplication.getApp().isSelfInfoLoading()) {
            Logger.info("->self info requesting follow");
            return;
        }
        super.loadData();
    }

    /**
     * Logged out: clears the list and stops the spinner without a request. Logged in: restarts
     * from page 1.
     */
    public void refresh2() {
        if (!XApplication.getApp().isLogin()) {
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
        // Comparing simple names keeps subclasses from registering themselves as the follow page.
        if (getClass().getSimpleName().equals(FollowFragment.class.getSimpleName())) {
            instance2 = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh2();
            }
        });
        // Hidden until refresh2 decides; a logged-out user gets it set visible right away.
        emptyText.setVisibility(View.INVISIBLE);
        refresh2();

        return rootView;
    }
}
