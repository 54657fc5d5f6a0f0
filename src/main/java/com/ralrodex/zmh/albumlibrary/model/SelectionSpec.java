/*
 * Plain mutable settings with defaults (nine picks, four grid columns, camera tile on, video
 * recording off) that AlbumPicker sets and the picker screens read.
 */
package com.ralrodex.zmh.albumlibrary.model;

import com.ralrodex.zmh.albumlibrary.engine.LoadEngine;

/**
 * What the picker may show and return, filled by AlbumPicker.
 */
public class SelectionSpec {

    /** MediaStore kinds to list: 1 images, 2 videos, 3 both. */
    public int mediaType = 3;
    /**
     * Shown as the limit on the done button.
     */
    public int maxCount = 9;
    /**
     * Applied to the picture grid with setNumColumns.
     */
    public int spanCount = 4;
    public long minFileSize;
    public boolean captureEnabled = true;
    public boolean recordVideoEnabled;
    public boolean originalAllowed;
    public LoadEngine loadEngine;

    public int getMaxCount() {
        return maxCount;
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public boolean isRecordVideoEnabled() {
        return recordVideoEnabled;
    }

    public boolean isOriginalAllowed() {
        return originalAllowed;
    }

    public LoadEngine getLoadEngine() {
        return loadEngine;
    }
}
