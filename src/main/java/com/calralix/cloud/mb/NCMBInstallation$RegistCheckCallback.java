/*
 * One-shot bridge between GCM results and the register caller. On success it stores the token on
 * the installation and then reports; otherwise it reports an error built from the errorId.
 */
package com.calralix.cloud.mb;

class RegistCheckCallback {
    final NCMBInstallation installation;
    RegistCheckCallback(NCMBInstallation installation) {
        this.installation = installation;
    }
    void handleResult(String deviceToken, String errorId) {
        if (NCMBInstallation.registrationCallback != null) {
            if (errorId != null) {
                NCMBInstallation.registrationCallback.complete(null, new NCMBException("", "gcm register error. errorId : " + errorId));
            } else {
                installation.setDeviceToken(deviceToken);
                NCMBInstallation.registrationCallback.complete(null, null);
            }
        }
        // Clearing both statics makes the callback fire at most once, so later GCM events are
        // ignored until register is called again.
        NCMBInstallation.registrationCallback = null;
        NCMBInstallation.registCheckCallback = null;
    }
}
