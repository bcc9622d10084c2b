/*
 * Wraps one channel name, its listener and its state for ChordManager, sends through the shared
 * ChordAgent, and turns core messages into listener calls. handleEvent takes a message number and
 * a payload whose class depends on that number: ChannelNodePair for 3101 and 3102,
 * DataReceivedEvent for 3200, and FileEvent for every other number. Message 3100 marks the channel
 * left even when no listener is set.
 */
package com.samsung.chord;

import android.util.Log;

import java.util.List;

/**
 * A channel as ChordManager keeps it. State 0 is joined, 1 waiting to rejoin after a core drop,
 * 2 left (replaced at the next join).
 */
class JoinedChannel implements IChordChannel {
    private final ChordAgent agent;
    private final String name;
    private IChordChannelListener listener;
    private int state = 0;
    private List<String> nodeNames = null;

    JoinedChannel(ChordAgent agent, String name, IChordChannelListener listener) {
        this.agent = agent;
        this.name = name;
        this.listener = listener;
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    void setListener(IChordChannelListener listener) {
        this.listener = listener;
    }

    /**
     * The live list of nodes on the "Chord" channel, which is never joined natively.
     */
    void setNodeNames(List<String> nodeNames) {
        this.nodeNames = nodeNames;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isName(String channelName) {
        return name.equals(channelName);
    }

    @Override
    public boolean sendDataToAll(String payloadType, byte[][] payload) {
        // Only a joined channel sends; in state 1 or 2 the call logs and returns false without
        // reaching the agent.
        if (state != 0) {
            Log.e("chord_api", "JoinedChannel : sendDataToAll : ERROR_INVALID_STATE - " + state);
            return false;
        }
        // A null node name sends to every node on the channel.
        return agent.sendData(null, name, payloadType, payload) == 0;
    }

    void handleEvent(int what, Object payload) {
        if (what == 3100) {
            Log.e("chord_api", "JoinedChannel : channel error @" + name);
            state = 2;
            return;
        }
        // With no listener, every event except 3100 is dropped; 3100 is handled above so that the
        // state change still happens.
        if (listener == null) {
            return;
        }
        switch (what) {
        case 3101:
            listener.onNodeJoined(((ChannelNodePair)payload).nodeName, name);
            break;
        case 3102:
            listener.onNodeLeft(((ChannelNodePair)payload).nodeName, name);
            break;
        case 3200:
            DataReceivedEvent data = (DataReceivedEvent)payload;
            listener.onDataReceived(data.node, name, data.type, data.data);
            break;
        // Callers must send only file numbers here, because anything else is cast to FileEvent;
        // 3303 and other unlisted numbers pass the cast and are then ignored.
        default:
            FileEvent f = (FileEvent)payload;
            switch (what) {
            case 3300:
                listener.onFileWillReceive(f.node, name, f.fileId, f.fileName, f.fileType, f.filePath, f.first);
                break;
            case 3301:
                listener.onFileChunkReceived(f.node, name, f.fileId, f.fileName, f.fileType, f.filePath, f.first, f.second);
                break;
            case 3302:
                listener.onFileReceived(f.node, name, f.fileId, f.fileName, f.fileType, f.filePath, f.first, f.info);
                break;
            case 3304:
                // Only chunk-sent uses all three numbers: first as fileSize, second as offset,
                // third as chunkSize.
                listener.onFileChunkSent(f.node, name, f.fileId, f.fileName, f.fileType, f.filePath, f.first, f.second, f.third);
                break;
            case 3305:
                listener.onFileSent(f.node, name, f.fileId, f.fileName, f.fileType, f.filePath);
                break;
            case 3306:
                listener.onFileFailed(f.node, name, f.fileId, f.fileName, f.filePath, f.error);
                break;
            }
        }
    }
}
