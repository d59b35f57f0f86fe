package com.valvirio.android_googleplay.dq1_gp;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's assets as the screens read them: a missing file gives null instead of an exception.
 */
public class SLAssets {
    private final AssetManager manager;

    public SLAssets(AssetManager manager) {
        this.manager = manager;
    }

    public InputStream open(String name) {
        try {
            return manager.open(name);
        } catch (IOException e) {
            return null;
        }
    }
}
