// Stand-in for Amazon GameCircle's Whispersync revert callback
// (com.amazon.ags.api.whispersync.RevertMultiFileCallback).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface RevertMultiFileCallback {
    void onRevertedGameData();

    void onRevertFailure(ErrorCode errorCode);

    void onPlayerCancelled();
}
