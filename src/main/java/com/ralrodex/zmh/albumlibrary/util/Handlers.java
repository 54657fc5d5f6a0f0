/*
 * Each call creates a new Handler bound to the main looper.
 */
package com.ralrodex.zmh.albumlibrary.util;

import android.os.Handler;
import android.os.Looper;

public class Handlers {

    public static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
