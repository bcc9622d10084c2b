// Stand-in for Amazon GameCircle's Whispersync progress request, which uploads the game's data
// (com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest).
package com.amazon.ags.api.whispersync;

public class SynchronizeMultiFileProgressRequest extends SynchronizeMultiFileRequest {
    private String description;

    public SynchronizeMultiFileProgressRequest(SynchronizeMultiFileCallback callback) {
        super(callback);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
