package com.calralix.cloud.mb;

/**
 * Receives the progress of an upload, on the thread that sends it.
 */
public abstract class ProgressCallback {
    /**
     * @param percent the part of the request sent so far, 0 to 100
     */
    public abstract void done(int percent);
}
