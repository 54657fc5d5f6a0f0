package com.ralrodex.zmh.albumlibrary.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.provider.MediaStore;

/**
 * Told when the device's media change; also says whether a picture can be taken here.
 */
public interface MediaChangeCallback {

    void onMediaChanged();

    static boolean canCapture(Context context) {
        // FEATURE_CAMERA_ANY also counts front and external cameras.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Registers the callback for media changes; unregister the returned observer when done. */
    static ContentObserver observe(Context context, MediaChangeCallback callback) {
        ContentObserver observer = new MediaChangeObserver(callback, Handlers.mainHandler());
        // Descendant URIs are watched too, so a change to any single media item fires the
        // callback.
        context.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, observer);
        return observer;
    }
}
