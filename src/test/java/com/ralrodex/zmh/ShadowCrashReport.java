package com.ralrodex.zmh;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps Bugly out of the tests and the start command: it would reach its servers, and exit the
 * JVM on an uncaught exception in any thread.
 */
@Implements(CrashReport.class)
public class ShadowCrashReport {

    /**
     * Empty, so the app's start sets up no crash reporting and nothing is sent anywhere.
     */
    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
