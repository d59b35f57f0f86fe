/*
 * Keeps an ordered list of callbacks and passes one result and error to each of them. Notification
 * loops over a copy, so callbacks may add or remove entries meanwhile, and those changes apply
 * from the next notification. A callback added twice runs twice.
 */
package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Notifies a set of registered callbacks.
 */
class NCMBMulticastDelegate<T> {
    private final List<NCMBCallback<T>> callbacks;
    public NCMBMulticastDelegate() {
        callbacks = new LinkedList<NCMBCallback<T>>();
    }
    
    public void addCallback(NCMBCallback<T> callback) {
        callbacks.add(callback);
    }
    
    public void notifyCallbacks(T result, NCMBException e) {
        // notify a snapshot of the registered callbacks
        for (NCMBCallback<T> callback : 
                new ArrayList<NCMBCallback<T>>(callbacks)) {
            callback.complete(result, e);
        }
    }
    
    public void removeCallback(NCMBCallback<T> callback) {
        callbacks.remove(callback);
    }
}
