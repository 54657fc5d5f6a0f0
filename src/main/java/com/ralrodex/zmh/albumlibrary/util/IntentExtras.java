/*
 * Reads the selected URI list stored under ImageSelectActivity.EXTRA_SELECTED_URIS from a result
 * intent; the result is null when that extra is absent.
 */
package com.ralrodex.zmh.albumlibrary.util;

import android.content.Intent;
import android.net.Uri;

import com.ralrodex.zmh.albumlibrary.ImageSelectActivity;

import java.util.List;

/**
 * Extra from the {@link com.ralrodex.zmh.albumlibrary.ImageSelectActivity}
 */

public class IntentExtras {

    public static List<Uri> getUriList(Intent intent) {
        return intent.getParcelableArrayListExtra(ImageSelectActivity.EXTRA_SELECTED_URIS);
    }

}
