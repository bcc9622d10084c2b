package com.nordanix.plugins.ainapppurchase.googlev3;

/**
 * Receives the outcome of a QueryStoreItemsTask, on the task's thread.
 */
public interface StoreItemsResultHandler {
    void handleStoreItemsResult(StoreItemsResult result);
}
