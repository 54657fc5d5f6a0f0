/*
 * Responds to a swipe-refresh gesture by asking MainActivity to start location updates, instead of
 * reloading data itself.
 */
package com.ralrodex.zmh.activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final MainActivity activity;

    RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        this.activity.startLocationUpdates();
    }
}
