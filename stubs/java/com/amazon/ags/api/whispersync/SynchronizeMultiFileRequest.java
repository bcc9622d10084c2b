// Stand-in for Amazon GameCircle's Whispersync request
// (com.amazon.ags.api.whispersync.SynchronizeMultiFileRequest).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

public class SynchronizeMultiFileRequest {
    private final SynchronizeMultiFileCallback callback;
    private ConflictStrategy conflictStrategy;

    public SynchronizeMultiFileRequest(SynchronizeMultiFileCallback callback) {
        this.callback = callback;
    }

    public SynchronizeMultiFileCallback getCallback() {
        return callback;
    }

    public ConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }
}
