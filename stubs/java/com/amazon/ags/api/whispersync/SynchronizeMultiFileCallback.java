// Stand-in for Amazon GameCircle's Whispersync callback
// (com.amazon.ags.api.whispersync.SynchronizeMultiFileCallback).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface SynchronizeMultiFileCallback {
    void onSynchronizeFailure(ErrorCode errorCode);

    void onNewGameData();

    void onGameUploadSuccess();

    void onConflictDeferral();

    void onAlreadySynchronized();
}
