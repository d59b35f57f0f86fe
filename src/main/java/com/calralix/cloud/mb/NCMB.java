package com.calralix.cloud.mb;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's context and log.
 */
public class NCMB {
    /**
     * The application context: local files, settings and package info are read through it.
     */
    static Context context = null;

    /**
     * Initializes the SDK with the app's context; call it before any other class of this package.
     *
     * @param context any context of the app
     */
    public static void initialize(Context context) {
        NCMB.context = context.getApplicationContext();
    }

    static void ensureInitialized() {
        if (context == null) {
            throw new IllegalStateException("NCMB.initialize must be called first");
        }
    }

    static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
