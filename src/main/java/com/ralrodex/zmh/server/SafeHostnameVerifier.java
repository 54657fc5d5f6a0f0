/*
 * Accepts an HTTPS host only when it belongs to one of four allowed domains and the platform's
 * default verifier also accepts it for the session; ServerApi installs this class as the default
 * verifier.
 */
package com.ralrodex.zmh.server;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.util.DebugLog;

final class SafeHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession ses) {
        boolean isValid = host != null && (matchesDomain(host, ServerApi.HOST)
                || matchesDomain(host, "crash.163.com") || matchesDomain(host, ServerApi.QQ_HOST)
                || matchesDomain(host, "lbs.map.qq.com"))
                && PLATFORM_VERIFIER.verify(host, ses);
        DebugLog.logDebugFormat("Host name:%s isValid:%b", host, isValid);
        return isValid;
    }

    private static boolean matchesDomain(String host, String domain) {
        String h = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        return h.equals(d) || h.endsWith("." + d);
    }
}
