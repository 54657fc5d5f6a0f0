/*
 * Puts a bitmap fetched through ServerApi.loadImage into its ImageView; load errors are only
 * logged, so the view keeps what it showed before.
 */
package com.ralrodex.zmh.server;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.util.DebugLog;

class ImageLoadListener implements ImageLoader.ImageListener {

    final ServerApi api;
    final ImageView imageView;

    ImageLoadListener(ServerApi api, ImageView imageView) {
        this.api = api;
        this.imageView = imageView;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.logDebugFormat("Image Load Error:%s", error.getMessage());
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // Volley's ImageLoader first answers with no bitmap when the image is not cached, and the
        // null check skips that empty call.
        if (response.getBitmap() != null) {
            imageView.setImageBitmap(response.getBitmap());
        }
    }


}
