/*
 * Chrome client whose onReceivedTitle does nothing, so titles reported by loaded pages are
 * dropped; the activity reference it keeps is not used here.
 */
package com.ralrodex.zmh.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class IgnoreTitleChromeClient extends WebChromeClient {
    final WebActivity activity;

    IgnoreTitleChromeClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

    }
}
