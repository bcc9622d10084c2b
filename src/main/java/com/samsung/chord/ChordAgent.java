/*
 * Binds Java to the native chord library, which the static block loads. Native methods start, stop
 * and configure the core, join or leave channels, send data and drive file transfers. The callback
 * methods wrap native events in android Messages with fixed codes (3000 listening, 3101/3102 join
 * and leave, 3200 data, 3300 to 3306 files) and post them to the handler given to setHandler.
 * While that handler is null, no callback posts anything, so it must be set before the core starts
 * reporting.
 */
package com.samsung.chord;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * This class is JNI interface.
 */
class ChordAgent {
    /**
     * Receives every posted event, and ChordManager's dispatchMessage routes each one by its what
     * code.
     */
    private Handler handler = null;

    static {
        // Runs once when the class loads, so the native methods are bound before any instance
        // exists.
        System.loadLibrary("chord");
    }
    
    /**
     * ChordManager treats any nonzero result as failure.
     */
    native int ChordInit(String tempDirectory);

    native int ChordInit(String tempDirectory, String configPath);
    native boolean ChordStart();
    native boolean ChordStop();
    native boolean ChordRelease();
	
    /**
     * Receives the status value from ChordManager's connectivity listener, but only for the
     * interface Chord is running on.
     */
    native void setConnectivityState(int state);
    /**
     * ChordManager passes the interface name followed by ":*".
     */
    native void setUsingInterface(String usingNw);
    native void setUdpDiscover(boolean onoff);
    native void setNodeExpiry(boolean onoff);
    native void setLivenessTimeout(long timeout);
    
    /**
     * ChordManager passes option 0 and treats a nonzero result as a failed join.
     */
    native int joinChannel(String channel, int option);
    native int leaveChannelEx(String channel);
    
    // Maps a native file transfer result to the error code reported to listeners
    int mapErrorCode(int result) {
        // Any result not listed below keeps 2000; for example 9999 maps to 2000, and 5007 maps to
        // 2004, the same as 5002.
        int error = 2000;
        switch (result) {
        case 5011:
            error = 2001;
            break;
        case 5012:
            error = 2002;
            break;
        case 5002:
            error = 2004;
            break;
        case 5003:
            error = 2003;
            break;
        case 5006:
            error = 2005;
            break;
        case 5007:
            error = 2004;
            break;
        }
        return error;
    }
    native String getNodeIpAddress(String nodeName, String nodeId);
    native int sendData(String nodeName, String hash, String type, byte[][] Data);
    native String[] getJoinedChannelList();
    native String[] getConnectedNodeList(String hash);
    native String getUsingInterfaceName();
    native String getDiscoveryIP();
    native int getDiscoveryPortNumber();
    native int getChordAgentState();
    native String shareFile(String node, String fid, String fname, String hash, long flength);
    native boolean cancelFile(String node, String fid);
    native boolean acceptFile(String node, String fid, long offset, int reqStatus, long length);
    native boolean rejectFile(String node, String fid);
    
    /**
     * Set the handler of ChordAgent.
     * 
     * @see Handler
     * @param h
     */
    public void setHandler(Handler h) {
        // ChordManager passes null when stopping, which makes later callbacks post nothing.
        handler = h;
    }

    native void onNodeJoinedSender(String node);

    /* callback functions */
    void onCoreListeningCB(String node) {
        Log.d("chord_jni", "#### onCoreListeningCB : V1.0");
        Log.d("chord_jni", "#### onCoreListeningCB : Name[" + node + "]");
        Log.d("chord_jni", "#### onCoreListeningCB : IP[" + getDiscoveryIP() + ":" + getDiscoveryPortNumber() + "]");
        if (handler != null) {
            // The node name travels in msg.obj, and ChordManager stores it as the local node name.
            Message msg = handler.obtainMessage(3000, node);
            handler.sendMessage(msg);
        }
    }

    void onCoreStoppedCB() {
        Log.d("chord_jni", "#### onCoreStoppedCB");
        if (handler != null) {
            // Carries no payload; ChordManager uses it to enter the recovering state, or to abort
            // when still starting.
            handler.sendEmptyMessage(3001);
        }
    }

    void onNotifyChannelErrorCB(String channel, int errorType) {
        Log.d("chord_jni", "#### onNotifyChannelErrorCB : channel(" + channel + ") reason(" + errorType + ")");
        // Only the channel name goes in obj, and errorType is logged but not forwarded.
        Message msg = new Message();
        msg.what = 3100;
        msg.obj = channel;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    void onNotifyServiceErrorCB(int errorType) {
        Log.d("chord_jni", "#### onNotifyServiceErrorCB (" + errorType + ")");
        if (handler != null) {
            // Only error types 1001 to 1004 become message 3004; any other type is only logged.
            switch (errorType) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                handler.sendEmptyMessage(3004);
                break;
            }
        }
    }

    void onServiceTerminatedCB() {
        Log.d("chord_jni", "#### onServiceTerminatedCB");
        if (handler != null) {
            // ChordManager reports this as error 1001 and then stops and releases the core.
            handler.sendEmptyMessage(3002);
        }
    }

    void onDataReceivedCB(String node, String ch, String type, byte[][] data) {
        Log.d("chord_jni", "#### onDataReceivedCB : channel(" + ch + ") node(" + node + ") type(" + type + ")");
        if (handler != null) {
            // ChordManager casts obj to ChannelNameProvider to find the target channel, so the
            // payload must expose the channel name.
            Message msg = handler.obtainMessage(3200, 
                    new DataReceivedEvent(ch, node, type, data));
            handler.sendMessage(msg);
        }
    }

    void onFileNotifiedCB(String node, String ch, String fid, String fname, 
            String ftype, String fpath, long chunksize, String finfo) {
        Log.d("chord_jni", "#### onFileNotifiedCB : channel(" + ch + ") node(" + node + ") type(" + ftype + ")");
        if (handler != null) {
            // The chunk size goes in the size slot, finfo is dropped, and -1 marks no error.
            Message msg = handler.obtainMessage(3300,
                    new FileEvent(ch, node, fid, fname, ftype, fpath, chunksize, 0, 0, -1, null));
            handler.sendMessage(msg);
        }
    }

    void onFileReceivedCB(String node, String ch, String fid, String fname, String ftype, String fpath, long fsize, String finfo) {
        Log.d("chord_jni", "#### onFileReceivedCB : channel(" + ch + ") node(" + node + ") type(" + ftype + ")");
        if (handler != null) {
            Message msg = handler.obtainMessage(3302,
                    new FileEvent(ch, node, fid, fname, ftype, fpath, fsize, 0, 0, -1, finfo));
            handler.sendMessage(msg);
        }
    }

    void onChunkReceivedCB(String node, String ch, String fid, String fname, String ftype, String fpath, long offset,
            long chunk_size) {
        if (handler != null) {
            // The offset goes before chunk_size here, while onChunkSentCB passes chunk_size first
            // and then offset.
            Message msg = handler.obtainMessage(3301,
                    new FileEvent(ch, node, fid, fname, ftype, fpath, offset, chunk_size, 0, -1, null));
            handler.sendMessage(msg);
        }
    }

    void onFileSentCB(String node, String ch, String fid, String fname, String ftype, String fpath, long fsize) {
        Log.d("chord_jni", "#### onFileSentCB : channel(" + ch + ") node(" + node + ")");
        if (handler != null) {
            Message msg = handler.obtainMessage(3305,
                    new FileEvent(ch, node, fid, fname, ftype, fpath, fsize, 0, 0, -1, null));
            handler.sendMessage(msg);
        }
    }

    void onChunkSentCB(String node, String ch, String fid, String fname, String ftype, String fpath, long chunk_size, long offset, long ACKoffset) {
        if (handler != null) {
            // The acknowledged offset fills the third numeric slot, which the other file events
            // leave at 0.
            Message msg = handler.obtainMessage(3304,
                    new FileEvent(ch, node, fid, fname, ftype, fpath, chunk_size, offset, ACKoffset, -1, null));
            handler.sendMessage(msg);
        }
    }

    void onFileFailedCB(String node, String ch, String fid, String fname, String fpath, int ftResult) {
        Log.d("chord_jni", "#### onFileFailedCB : channel(" + ch + ") node(" + node + ") reason(" + ftResult + ") originalName (" + fid + ")") ;
        if (handler != null) {
            // The file type is null and the sizes are zero, and the error slot holds the mapped
            // code, so a native result of 5011 arrives as 2001.
            Message msg = handler.obtainMessage(3306, 
                    new FileEvent(ch, node, fid, fname, null, fpath, 0, 0, 0, mapErrorCode(ftResult), null));
            handler.sendMessage(msg);
        }
    }

    void onJoinedEventCB(String node, String ch) {
        Log.d("chord_jni", "#### onJoinedEventCB : channel(" + ch + ") node(" + node + ")");
        if (handler != null) {
            // For the public channel, ChordManager reads nodeName to add the node to its member
            // list once.
            Message msg = handler.obtainMessage(3101, new ChannelNodePair(ch, node));
            handler.sendMessage(msg);
        }
    }

    void onLeaveEventCB(String node, String ch, int reason) {
        Log.d("chord_jni", "#### onLeaveEventCB : channel(" + ch + ") node(" + node + ") reason(" + reason + ")");
        if (handler != null) {
            // The reason is only logged, and the node leaves ChordManager's public member list.
            Message msg = handler.obtainMessage(3102, new ChannelNodePair(ch, node));
            handler.sendMessage(msg);
        }
    }

    /**
     * Only logs; nothing reaches the handler.
     */
    void onChordNoPeersCB() {
        Log.d("chord_jni", "#### onChordNoPeersCB");
    }

    void onChordPeersCB() {
        Log.d("chord_jni", "#### onChordPeersCB");
    }

    void onInvalidSDKCB() {
        Log.d("chord_jni", "#### onInvalidSDKCB");
    }

    void onActiveInterfaceCB(String Interface) {
        Log.d("chord_jni", "#### onActiveInterfaceCB : " + Interface);
    }
}
