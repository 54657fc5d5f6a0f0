/*
 * Re-checks which videos in MainActivity's list are visible on every scroll step and once more
 * when scrolling stops.
 */
package com.ralrodex.zmh.activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class MainScrollListener extends RecyclerView.OnScrollListener {
    final MainActivity activity;

    MainScrollListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only the idle state triggers a check here; dragging and settling states rely on
        // onScrolled below.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            this.activity.checkVideoVisibility(recyclerView);
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        this.activity.checkVideoVisibility(recyclerView);
    }
}
