package com.samsung.chord;

/**
 * Events of the Chord core, delivered on the looper given to ChordManager.
 */
public interface IChordManagerListener {
    /**
     * reason is 0 on a fresh start and 1 when the core came back after a drop.
     */
    void onStarted(String nodeName, int reason);

    void onNetworkDisconnected();

    /**
     * 1000: start failed or the core hit a service error; 1001: the service terminated.
     */
    void onError(int error);
}
