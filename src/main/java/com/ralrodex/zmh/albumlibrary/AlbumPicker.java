package com.ralrodex.zmh.albumlibrary;

import android.app.Activity;
import android.content.Intent;

import com.ralrodex.zmh.albumlibrary.engine.LoadEngine;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;

/**
 * Opens the picker, on pictures and videos unless setup() or setOnlyVideo() narrows it: fill the
 * spec, then startForResult. The result comes back with RESULT_OK
 * and the picked URIs under ImageSelectActivity.EXTRA_SELECTED_URIS (see IntentExtras).
 */
public final class AlbumPicker {

    /** The spec of the picker last started; ImageSelectActivity reads it. */
    static SelectionSpec currentSpec;

    private final Activity activity;
    /**
     * Each builder owns a fresh spec. The defaults are those of SelectionSpec: both media types,
     * up to 9 picks, 4 columns.
     */
    private final SelectionSpec spec = new SelectionSpec();

    private AlbumPicker(Activity activity) {
        this.activity = activity;
    }

    public static AlbumPicker with(Activity activity) {
        return new AlbumPicker(activity);
    }

    /** Pictures only. */
    public AlbumPicker setup() {
        spec.mediaType = 1;
        return this;
    }

    /** Videos only. */
    public AlbumPicker setOnlyVideo() {
        spec.mediaType = 2;
        return this;
    }

    public AlbumPicker setMaxCount(int maxCount) {
        spec.maxCount = maxCount;
        return this;
    }

    public AlbumPicker setImageEngine(LoadEngine engine) {
        spec.loadEngine = engine;
        return this;
    }

    /** Whether one tap on a picture picks it and closes the picker. */
    public AlbumPicker setFlag(boolean originalAllowed) {
        spec.originalAllowed = originalAllowed;
        return this;
    }

    /** Whether the grid offers taking a photo. */
    public AlbumPicker setCapture(boolean capture) {
        spec.captureEnabled = capture;
        return this;
    }

    public AlbumPicker setSpanCount(int spanCount) {
        spec.spanCount = spanCount;
        return this;
    }

    public void startForResult(int requestCode) {
        // The spec passes through a static field, not the intent. Only the latest started picker's
        // spec is seen, and after the process is recreated it is null and the picker closes at
        // once.
        currentSpec = spec;
        activity.startActivityForResult(new Intent(activity, ImageSelectActivity.class), requestCode);
    }
}
