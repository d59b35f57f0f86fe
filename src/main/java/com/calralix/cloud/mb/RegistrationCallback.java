package com.calralix.cloud.mb;

/**
 * Receives the end of a push registration: the device token is then set on the installation.
 */
public abstract class RegistrationCallback extends NCMBCallback<Void> {
    /**
     * @param e null when the registration succeeded, else the error
     */
    public abstract void done(NCMBException e);

    @Override
    final void complete(Void result, NCMBException e) {
        done(e);
    }
}
