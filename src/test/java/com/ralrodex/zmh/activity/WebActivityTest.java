/*
 * Checks that WebActivity, started with a URL under WebUrlKey and a title under WebTitleKey, loads
 * that URL into its WebView and puts the title in the header. It also checks that the progress bar
 * shows while a page loads and is gone once loading ends.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebActivityTest extends StandInTest {

    @Test
    public void showsThePageWithProgress() throws Exception {
        String url = server.baseUrl() + "static/treaty.html";
        Intent intent = new Intent().putExtra("WebUrlKey", url).putExtra("WebTitleKey", "用户协议");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView webView = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.header_title_txt)).getText().toString());
        // The shadow WebView only records the URL it was given, so the page is read straight from
        // the test server to prove it carries the expected heading.
        try (InputStream page = new URL(url).openStream()) {
            assertEquals(true, new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>用户协议</h1>"));
        }

        // No real load happens, so the client's callbacks are called by hand: started first, then
        // finished, matching the visible-then-gone checks.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, web.progressBar.getVisibility());
    }
}
