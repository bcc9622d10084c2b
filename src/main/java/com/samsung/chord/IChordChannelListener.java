/*
 * Callbacks a caller registers for one channel; JoinedChannel.handleEvent maps each core message
 * number to one method here, and in every call passes that channel's own name as fromChannel.
 */
package com.samsung.chord;

/**
 * Events of one joined channel, delivered on the looper given to ChordManager.
 */
public interface IChordChannelListener {
    void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);

    void onNodeJoined(String fromNode, String fromChannel);

    void onNodeLeft(String fromNode, String fromChannel);

    /**
     * JoinedChannel fills the file methods from a FileEvent by position: fileName from fileId,
     * hash from fileName, exchangeId from filePath, and the sizes and offsets from first, second
     * and third in that order.
     */
    void onFileWillReceive(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize);

    void onFileChunkReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset);

    void onFileReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, String tmpFilePath);

    void onFileChunkSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset, long chunkSize);

    void onFileSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId);

    /**
     * reason is the FileEvent's error value, passed on unchanged.
     */
    void onFileFailed(String node, String channel, String fileName, String hash, String exchangeId, int reason);
}
