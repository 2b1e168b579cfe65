package com.zensavan;

import android.support.v4.content.LocalBroadcastManager;

import com.zensavan.maker_screentest.radiant_MainApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next: each test class calls reset() after a
 * test, so that receivers and the record service of an earlier test do not reach into the next.
 */
public final class AppState {
    public static void reset() {
        // Dropping the singleton drops every receiver earlier tests registered on it. The next
        // call builds a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        radiant_MainApplication.recordService = null;
        radiant_MainApplication.mediaProjection = null;
    }
}
