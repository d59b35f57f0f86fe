package com.calralix.cloud.mb;

/**
 * Receives the result of a CommonConnectionTask on the main thread.
 */
abstract class CommonConnectionCallback {
    abstract void onResult(int statusCode, String res, byte[] data, NCMBException e, CommonConnectionTask task);
}
