/*
 * Loads thumbnails with Picasso under one shared tag, which lets the grid's scroll listener pause
 * and resume just these requests together.
 */
package com.ralrodex.zmh.albumlibrary.engine;

import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralrodex.zmh.R;
import com.squareup.picasso.Picasso;

/**
 * Thumbnails through Picasso; loading pauses while the grid is flung.
 */
public class PicassoEngine implements LoadEngine {

    private static final String TAG = PicassoEngine.class.getName();

    @Override
    public void loadImage(String uri, ImageView imageView) {
        // fit() waits until the view is measured and resizes the image to it, and centerCrop fills
        // the view by cropping the overflow.
        Picasso.with(imageView.getContext()).load(uri).fit().centerCrop().tag(TAG).into(imageView);
    }

    @Override
    public void loadCameraIcon(ImageView imageView) {
        imageView.setImageResource(R.drawable.icon_camera);
    }

    @Override
    public void loadActionIcon(ImageView imageView) {
        imageView.setImageResource(R.drawable.icon_record_video);
    }

    @Override
    public void bindGridView(final GridView gridView) {
        // Replaces any scroll listener the grid had. Loads pause only during a fling and resume on
        // idle or on a touch scroll.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Picasso picasso = Picasso.with(view.getContext());
                if (scrollState == SCROLL_STATE_FLING) {
                    picasso.pauseTag(TAG);
                } else {
                    picasso.resumeTag(TAG);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
