// Stand-in for Amazon GameCircle's Whispersync client
// (com.amazon.ags.api.whispersync.WhisperSyncClient): the cloud's copy of the game's files (those
// of the app's files directory) lives in static fields that a caller may fill; answers come on the
// main looper.
package com.amazon.ags.api.whispersync;

import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhisperSyncClient {
    /** The game's files as the cloud holds them, by name. */
    public static Map<String, byte[]> cloudData = new HashMap<>();
    /** True when the cloud's copy is newer than the device's. */
    public static boolean cloudIsNewer;
    /** The copy before the last upload, which a revert brings back; null when there is none. */
    public static Map<String, byte[]> previousData;
    /** The requests given, in order. */
    public static final List<SynchronizeMultiFileRequest> requests = new ArrayList<>();

    private static Map<String, byte[]> unpackable;

    /** Newer cloud data is offered for unpacking; else a progress request uploads the device's files. */
    public void synchronize(final SynchronizeMultiFileRequest request) {
        requests.add(request);
        final SynchronizeMultiFileCallback callback = request.getCallback();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cloudIsNewer) {
                unpackable = cloudData;
                callback.onNewGameData();
            } else if (!(request instanceof SynchronizeMultiFileProgressRequest)) {
                callback.onAlreadySynchronized();
            } else {
                try {
                    Map<String, byte[]> upload = new HashMap<>();
                    for (File file : filesDir().listFiles(File::isFile)) {
                        upload.put(file.getName(), Files.readAllBytes(file.toPath()));
                    }
                    previousData = cloudData;
                    cloudData = upload;
                    callback.onGameUploadSuccess();
                } catch (IOException e) {
                    callback.onSynchronizeFailure(ErrorCode.IO_ERROR);
                }
            }
        });
    }

    public void synchronizeProgress(SynchronizeMultiFileProgressRequest request) {
        synchronize(request);
    }

    public void requestRevert(final RevertMultiFileCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (previousData == null) {
                callback.onRevertFailure(ErrorCode.NO_DATA);
            } else {
                cloudData = previousData;
                previousData = null;
                unpackable = cloudData;
                callback.onRevertedGameData();
            }
        });
    }

    /** Writes the offered cloud files into the app's files directory. */
    public void unpackNewMultiFileGameData() throws IOException {
        if (unpackable == null) {
            throw new IOException("no new game data");
        }
        for (Map.Entry<String, byte[]> file : unpackable.entrySet()) {
            Files.write(new File(filesDir(), file.getKey()).toPath(), file.getValue());
        }
        unpackable = null;
        cloudIsNewer = false;
    }

    private static File filesDir() {
        return AmazonGamesClient.context.getFilesDir();
    }
}
