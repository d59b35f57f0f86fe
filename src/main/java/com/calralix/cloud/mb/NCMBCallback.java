package com.calralix.cloud.mb;

/**
 * Callback that receives a result or an error.
 */
abstract class NCMBCallback<T> {
    /**
     * A null e means success; saves in this package pass a null result either way.
     */
    abstract void complete(T result, NCMBException e);
}
