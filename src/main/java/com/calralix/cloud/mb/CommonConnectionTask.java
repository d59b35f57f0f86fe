/*
 * Runs connection.connect on AsyncTask's background thread. Then, on the main thread, it hands the
 * callback the status code, the decoded answer, the raw bytes, any error, and the task itself.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;

/**
 * Sends a CommonConnection in the background and hands its result to the callback.
 */
class CommonConnectionTask extends AsyncTask<Void, Void, NCMBException> {
    private final CommonConnection connection;
    private final CommonConnectionCallback callback;

    CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback) {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    protected NCMBException doInBackground(Void... args) {
        return connection.connect();
    }

    @Override
    protected void onPostExecute(NCMBException e) {
        // Reads statusCode and data only after connect has returned.
        callback.onResult(connection.statusCode, connection.getResponse(), connection.data, e, this);
    }
}
