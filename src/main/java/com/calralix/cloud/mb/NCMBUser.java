package com.calralix.cloud.mb;

/**
 * The logged-in user of the backend.
 */
public class NCMBUser {
    /**
     * The session token of the logged-in user, sent with each request. Nothing in this app logs a
     * user in, so there is none.
     *
     * @return the session token, or null
     */
    static String getSessionToken() {
        return null;
    }
}
