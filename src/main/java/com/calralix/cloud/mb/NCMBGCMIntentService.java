/*
 * Handles GCM callbacks. Incoming push messages go to NCMBPush.handleMessage. The sender ID comes
 * from the "senderId" JSON file that NCMBInstallation.register writes into the private "NCMB"
 * directory. Registration success or failure goes to the pending RegistCheckCallback, if there is
 * one.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMBGCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        NCMBPush.handleMessage(context, intent);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // getDir creates the private directory if it is absent; a missing senderId file means
        // register has not run, so an exception is thrown.
        final File appDir = context.getDir("NCMB", Context.MODE_PRIVATE);
        final File senderIdFile = new File(appDir, "senderId");

        String senderId = null;
        if (!senderIdFile.exists()) {
            throw new IllegalStateException("senderId is not set on constructor");
        }
        // A missing "senderId" key, as when register stored an empty object for a null projectId,
        // raises JSONException; that and a NullPointerException here, such as from a null json,
        // both map to the same IllegalStateException.
        JSONObject json = NCMBObject.readJsonFile(senderIdFile);
        try {
            senderId = json.getString("senderId");
        } catch (JSONException e) {
            throw new IllegalStateException("senderId is not set on constructor");
        } catch (NullPointerException e) {
            throw new IllegalStateException("senderId is not set on constructor");
        }
        return new String[]{ senderId };
    }

    // registration failed
    @Override
    protected void onError(Context context, String errorId) {
        // Runs only while a registration is pending, and passes the GCM error ID as the error.
        if (NCMBInstallation.registCheckCallback != null) {
            NCMBInstallation.registCheckCallback.handleResult(null, errorId);
        }
    }

    // registration succeeded
    @Override
    protected void onRegistered(Context context, String registId) {
        // The registration ID becomes the installation's device token.
        if (NCMBInstallation.registCheckCallback != null) {
            NCMBInstallation.registCheckCallback.handleResult(registId, null);
        }
    }

    /**
     * Unregistration events are ignored.
     */
    @Override
    protected void onUnregistered(Context context, String registId) {}
}
