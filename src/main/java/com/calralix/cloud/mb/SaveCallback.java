package com.calralix.cloud.mb;

/**
 * Receives the end of a save.
 */
public abstract class SaveCallback extends NCMBCallback<Void> {
    /**
     * @param e null when the save succeeded, else the error
     */
    public abstract void done(NCMBException e);

    @Override
    final void complete(Void result, NCMBException e) {
        done(e);
    }
}
