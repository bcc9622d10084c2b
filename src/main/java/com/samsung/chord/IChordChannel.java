package com.samsung.chord;

/**
 * A channel joined through ChordManager.joinChannel.
 */
public interface IChordChannel {
    String getName();

    boolean isName(String channelName);

    /**
     * Sends the payload to every other node on this channel; true when the core accepted it.
     */
    boolean sendDataToAll(String payloadType, byte[][] payload);
}
