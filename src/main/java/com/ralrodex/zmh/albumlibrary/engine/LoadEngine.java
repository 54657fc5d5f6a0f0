/*
 * Picker image loading: thumbnails by URI, the camera and action tiles, and a hook on the grid
 * itself.
 */
package com.ralrodex.zmh.albumlibrary.engine;

import android.widget.GridView;
import android.widget.ImageView;

/**
 * Loads the picker's thumbnails.
 */
public interface LoadEngine {

    void loadImage(String uri, ImageView imageView);

    void loadCameraIcon(ImageView imageView);

    void loadActionIcon(ImageView imageView);

    void bindGridView(GridView gridView);
}
