/*
 * Forwards every media store change notification to its callback, with onChange dispatched through
 * the handler given at construction.
 */
package com.ralrodex.zmh.albumlibrary.util;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * @describle 媒体库观察者
 */

class MediaChangeObserver extends ContentObserver {

    final MediaChangeCallback callback;

    MediaChangeObserver(MediaChangeCallback callback, Handler handler) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        callback.onMediaChanged();
    }
}
