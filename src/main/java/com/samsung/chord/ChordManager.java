package com.samsung.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.chord.emulator.EmulatorTranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ChordManager class is the main class of the Chord API
 * <p />
 * This class provides control Chord network functions such as establishment of the peer-to-peer network.
 * This class provides following features :<br />
 * <ul>
 * <li>establishment of the peer-to-peer network</li>
 * <li>join/leave a channel</li>
 * <li>transfer data</li>
 * <li>share file in a channel</li>
 * </ul>
 * <p />
 * 
 */
public class ChordManager {
    /**
     * This value is indicates that it is invalid parameter
     */
    public static final int ERROR_INVALID_PARAM = 2;

    /**
     * This value is indicates errors
     */
    public static final int ERROR_FAILED = 1;

    /**
     * This value is indicates that it is invalid state
     */
    public static final int ERROR_INVALID_STATE = 3;

    /**
     * This value is indicates that it is invalid interface
     */
    public static final int ERROR_INVALID_INTERFACE = 4;

    /**
     * This value is indicates that No Error Occurred
     */
    public static final int ERROR_NONE = 0;

    /**
     * This value is indicates WiFi Device
     */
    public static final int INTERFACE_TYPE_WIFI = 0;

    /**
     * This value is indicates WiFiP2P Device
     */
    public static final int INTERFACE_TYPE_WIFIP2P = 1;

    /**
     * This value is indicates WiFiAP Device
     */
    public static final int INTERFACE_TYPE_WIFIAP = 2;

    /**
     * This is hard-coded public channel name.
     */
    public static final String PUBLIC_CHANNEL = "Chord";

    public interface INetworkListener {
        /**
         * callback of onConnected
         * @param interfaceType 
         */
        void onConnected(int interfaceType);

        /**
         * callback of onDisconnected
         * @param interfaceType 
         */
        void onDisconnected(int interfaceType);
    }

    /**
     * Process-wide singleton, replaced whenever getInstance is given a context that is not equal
     * to the stored one.
     */
    private static ChordManager instance = null;

    private ChordAgent agent = null;
    private Context context = null;
    private Handler handler = null;
    private String tempDirectory = null;
    private IChordManagerListener listener = null;
    // 0 idle, 1 starting, 2 started, 3 stopping, 4 recovering
    private int state = 0;
    private InterfaceManager interfaceManager = null;
    private int activeInterface = -1;
    private String name = null;
    private String ip = null;
    private List<IChordChannel> joinedChannels = new ArrayList<IChordChannel>();
    /**
     * Node names seen on the public channel. This list is filled from 3101 and 3102 events and
     * handed to the public channel object.
     */
    private List<String> publicChannelNodeNames = new ArrayList<String>();
    private INetworkListener networkListener = null;
    private long keepAliveTimeout = 0;
    private boolean keepAliveTimeoutSet = false;

    private  ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onConnectivityChanged(int interfaceType, int status) {
            // 3400 is posted only when both a network listener and a handler exist. Index changes
            // still reach the agent without them.
            if (networkListener != null && handler != null) {
                Message msg = handler.obtainMessage(3400, 
                        interfaceType, status);
                handler.sendMessage(msg);
            }
            // Only changes on the interface Chord was started on reach the agent. stop() and a
            // failed start reset activeInterface to -1.
            if (activeInterface == interfaceType) {
                Log.d("chord_api", "ChordManager : onChangedConnectivity : interface["
                        + interfaceManager.getInterfaceName(interfaceType) + "] status[" + status + "]");
                agent.setConnectivityState(status);
            }
        }
    };

    private ChordManager(Context context) {
        this.context = context;
        this.agent = new ChordAgent();
        this.interfaceManager = new InterfaceManager(this.context);
    }

    /**
     * Runs on the handler's looper and drives the state machine (0 idle, 1 starting, 2 started, 3
     * stopping, 4 recovering).
     */
    private void dispatchMessage(Message msg) {
        int resume;

        switch (msg.what) {
        case 3000: // core listening
            // stop() was called while starting and deferred its work. Because the state is now 3,
            // calling stop() again takes its second branch and stops and releases the core.
            if (3 == state) {
                stop();
                break;
            }

            name = (String)msg.obj;
            resume = 0;
            // The core came back after a drop. Channels return to state 0, the IP is read again,
            // and onStarted reports resume as 1.
            if (4 == state) {
                ip = interfaceManager.getIpAddress(activeInterface); // update IP
                for (IChordChannel channel : joinedChannels) {
                    ((JoinedChannel)channel).setState(0);
                }
                resume = 1;
            }

            state = 2;
            if (listener != null) {
                listener.onStarted(name, resume);
            }
            break;

        case 3001: // core stopped
            // The core stopped before it ever listened. onError must run before stop(), because
            // stop() clears the listener. Setting 4 first makes stop() call ChordStop and
            // ChordRelease.
            if (1 == state) {
                state = 4;
                if (listener != null) {
                    listener.onError(1000);
                }
                stop();
                agent.ChordRelease();
                break;
            }

            // The core dropped while running. joinChannel and leaveChannel are still accepted in
            // state 4. Channel states and the IP are updated only when a listener is set.
            state = 4;
            if (listener != null) {
                for (IChordChannel channel : joinedChannels) {
                    ((JoinedChannel)channel).setState(1);
                }

                ip = null; // clear IP
                listener.onNetworkDisconnected();
            }
            break;

            // NOT_RECOVERABLE and TERMINATED
        case 3004:
        case 3002:
            // With the state already 0, stop() below skips ChordStop and ChordRelease, so the
            // release is called explicitly after it. 3004 maps to error 1000 and 3002 maps to
            // 1001.
            state = 0;

            int errorCode = 0;
            if (3004 == msg.what) {
                errorCode = 1000;
            } else {
                errorCode = 1001;
            }

            if (listener != null) {
                listener.onError(errorCode);
            }

            // clean-up anyway
            stop();
            agent.ChordRelease();
            break;

        case 3100: // channel error
            Object tag = msg.obj;
            IChordChannel channel = getJoinedChannel((String)tag);
            if (channel != null) {
                ((JoinedChannel)channel).handleEvent(msg.what, tag);
            }
            break;

        case 3101:
        case 3102:
        case 3200:
        case 3300:
        case 3302:
        case 3305:
        case 3306:
        case 3301:
        case 3304:
            // Every payload for these codes must implement ChannelNameProvider; 3101 and 3102 must
            // carry a ChannelNodePair.
            ChannelNameProvider provider = (ChannelNameProvider)(msg.obj);
            String cname = provider.getChannelName();

            // update joinednodes of Chord
            if (cname.equals(PUBLIC_CHANNEL)) {
                if (3101 == msg.what) {
                    String nodeName = ((ChannelNodePair)(msg.obj)).nodeName;
                    // A node that joins twice is listed once.
                    if (publicChannelNodeNames.contains(nodeName) == false) {
                        publicChannelNodeNames.add(nodeName);
                    }
                } else if (3102 == msg.what) {
                    String nodeName = ((ChannelNodePair)(msg.obj)).nodeName;
                    publicChannelNodeNames.remove(nodeName);
                }
            }

            // Events for a channel that is not joined locally are dropped.
            JoinedChannel ch = (JoinedChannel)getJoinedChannel(cname);
            if (ch != null) {
                ch.handleEvent(msg.what, msg.obj);
            }
            break;

        case 3400: // network changed
            if (networkListener != null) {
                // Status 0 means connected; any other value is reported as disconnected.
                if (msg.arg2 == 0) {
                    networkListener.onConnected(msg.arg1);
                } else {
                    networkListener.onDisconnected(msg.arg1);
                }
            }
            break;

        default:
            break;
        }
    }

    private boolean isContextMatch(Context context) {
        return this.context.equals(context);
    }

    /**
     * Get the singleton instance of ChordManager.
     * <p />
     * 
     * @param context The application context
     * Set the handler with setHandleEventLooper() API before using the instance.
     * 
     * 
     * @return Instance of Chord Manager
     */
    public static ChordManager getInstance(Context context) {
        // A new manager does not inherit the old one's state, channels or handler, and the old one
        // is not stopped.
        if (instance == null || !instance.isContextMatch(context)) {
            instance = new ChordManager(context);
        }

        return instance;
    }

    /**
     * Get the interface type which is valid
     * 
     * @see #INTERFACE_TYPE_WIFI
     * @see #INTERFACE_TYPE_WIFIAP
     * @see #INTERFACE_TYPE_WIFIP2P
     * 
     * @return availableInterfaceTypes
     */
    public List<Integer> getAvailableInterfaceTypes() {
        List<Integer> ifaceList = new ArrayList<Integer>();
        if (interfaceManager == null) {
            Log.w("chord_api", "ChordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
        } else {
            // Types are listed in the order AP, WiFi, P2P, not in constant order.
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIAP)) {
                ifaceList.add(INTERFACE_TYPE_WIFIAP);
            }
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFI)) {
                ifaceList.add(INTERFACE_TYPE_WIFI);
            }
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIP2P)) {
                ifaceList.add(INTERFACE_TYPE_WIFIP2P);
            }
        }

        return ifaceList;
    }

    /**
     * Returns the IP address of the node, which is currently connected.
     * <p />
     * This is same local IP of the interface which used in the Chord.
     * 
     * @see #start(int, IChordManagerListener)
     * @return ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * Returns the channel which is already joined.
     *
     * @see #joinChannel(String, IChordChannelListener)
     * 	
     * @param channelName
     * @return joinedChannel
     */
    public IChordChannel getJoinedChannel(String channelName) {
        if (joinedChannels.isEmpty() == true) {
            return null;
        }

        for (IChordChannel channel : joinedChannels) {
            if (channel.isName(channelName)) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Returns all of the joined channels.
     * <p />
     * 
     * @see #joinChannel(String, IChordChannelListener)
     * 
     * @return Unmodifiable joinedChannels
     */
    public List<IChordChannel> getJoinedChannelList() {
        // A read-only view: it reflects later joins and leaves, and it throws if modified.
        return Collections.unmodifiableList(joinedChannels);
    }

    /**
     * Returns the node name to identify local.
     * 
     * @see #start(int, IChordManagerListener)
     * @return name
     */
    public String getName() {
        return name;
    }



    /**
     * Joins a channel.
     * <p />
     * A user has to join a channel, then send or receive data on that channel.
     * 
     * @see #leaveChannel(String)
     * @see IChordChannelListener
     * 
     * @param channelName
     * @param listener
     * @return channel
     */
    public IChordChannel joinChannel(String channelName, IChordChannelListener listener) {
        Log.d("chord_api", "ChordManager : joinChannel : " + channelName);
        IChordChannel channel = null;

        // Joining is allowed only when started (2) or recovering (4).
        if (2 != state
                && 4 != state) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_STATE - "+state);
        } else if (listener == null) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - listener is required ");
        } else if (channelName == null || channelName.isEmpty()) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - invalid channel name");
        } else {
            channel = getJoinedChannel(channelName);

            if (channel != null) {
                JoinedChannel ch = (JoinedChannel)channel;

                // If the channel is joined (0) or waiting to rejoin (1), the same object is
                // returned with the new listener. In any other state, it is replaced by a new
                // object below.
                if (ch.getState() == 0) {
                    Log.w("chord_api", "joinChannel : Already joined!");
                    ch.setListener(listener);

                    return channel;
                } else if (1 == ch.getState()) {
                    Log.d("chord_api", "joinChannel : re-joined!");
                    ch.setListener(listener);

                    return channel;
                } else {
                    joinedChannels.remove(channel);
                }
            }

            channel = new JoinedChannel(agent, channelName, listener);

            // A channel created while recovering starts in state 1, matching the channels set to 1
            // when the core stopped.
            if (4 == state) {
                ((JoinedChannel)channel).setState(1);
            }

            joinedChannels.add(channel);

            // The public channel is never joined natively. Its membership comes only from 3101 and
            // 3102 events on that channel name.
            if (channelName.equals(PUBLIC_CHANNEL)) {
                ((JoinedChannel)channel).setNodeNames(publicChannelNodeNames);
            } else {
                int res = agent.joinChannel(channelName, 0);
                if (res != 0) {
                    Log.e("chord_api",
                            "ChordManager : joinChannel : ERROR_FAILED - internal error "+res);
                    // On native failure the channel is removed again and null is returned.
                    joinedChannels.remove(channel);
                    channel = null;
                }
            }
        }

        return channel;
    }

    /**
     * Leaves a channel.
     *
     * @see #joinChannel(String, IChordChannelListener)
     * 
     * @param channelName
     */
    public void leaveChannel(String channelName) {
        if (2 != state
                && 4 != state) {
            Log.e("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_STATE - "+state);
        } else {
            IChordChannel channel = getJoinedChannel(channelName);
            if (channel == null) {
                Log.w("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @"+channelName);
            } else {
                ((JoinedChannel)channel).setState(2);
                joinedChannels.remove(channel);

                if (channelName.equals(PUBLIC_CHANNEL) == false) {
                    int res = agent.leaveChannelEx(channelName);
                    if (res != 0) {
                        Log.e("chord_api", "ChordManager : leaveChannel : ERROR_FAILED - internal error "+res);
                    }
                }
            }
        }
    }

    /**
    * Sets the looper on which Chord events are handled.
    *
    * @see #start(int, IChordManagerListener)
    * @param looper the looper to create a handler
    */
    public void setHandleEventLooper(Looper looper) {
        if (looper == null) {
            Log.w("chord_api", "ChordManager : setHandleEventLooper : ERROR_INVALID_PARAM");
            return;
        }

        // The agent keeps the handler it was given in start(). A looper set after start()
        // therefore does not change where native events are posted.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ChordManager.this.dispatchMessage(msg);
            }
        };
    }

    /**
     * If listener for network change, user must call setNetworkListener() before Chord start
     * 
     * @see #start(int, IChordManagerListener)
     * @param listener for network changed event.
     * @return registered
     */
    public boolean setNetworkListener(INetworkListener listener) {
        boolean ret = false;
        // Without a handler no listener is kept, and the method returns false.
        if (handler == null) {
            networkListener = null;
        } else {
            networkListener = listener;
            if (networkListener != null) {
                interfaceManager.setConnectivityListener(connectivityListener);
            } else {
                //cancel only that no one used it
                if (state == 0) {
                    interfaceManager.setConnectivityListener(null);
                }
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Set timeout to Node Expire.
     * 
     * @param timeout
     */
    public void setNodeKeepAliveTimeout(long timeout) {
        keepAliveTimeoutSet = true;
        keepAliveTimeout = timeout;

        // The timeout is sent to the agent at once only while starting or started. In states 0, 3
        // and 4 it is just stored; start() applies it later.
        if (2 == state
                || 1 == state) {
            agent.setLivenessTimeout(timeout);
        }
    }

    /**
     * Sets the temp directory where the file chunks are stored to transfer.
     * <p />
     * Call this method before transferring files.
     * The directory you have to make by yourself. 
     * Without external storage, the internal cache directory
     * can be used.
     * 
     * @param directory
     */
    public void setTempDirectory(String directory) {
        this.tempDirectory = directory;

        // The value is stored even when it is null or empty; start() then only warns.
        if (this.tempDirectory == null || this.tempDirectory.isEmpty()) {
            Log.w("chord_api", "ChordManager : setTempDirectory : ERROR_INVALID_PARAM");
        } else {
            File tempDir = new File(this.tempDirectory);
            if (tempDir.exists() == false
                    && tempDir.mkdirs() == false) {
                Log.e("chord_api", "ChordManager : setTempDirectory : fail to create dir");
            }
        }
    }

    /**
     * Starts Chord
     * <p />
     * After this methods, the peer-to-peer network is established.
     * If its started, parephal devices can search you and connect.
     * They are chord's node.
     *
     * @see #stop()
     * 
     * @param interfaceType
     * @param listener
     * @return result
     */
    public int start(int interfaceType, IChordManagerListener listener) {
        int res = ERROR_FAILED;

        if (state != 0) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_STATE - "+state);
            res = ERROR_INVALID_STATE;
        } else if (!interfaceManager.isInterfaceAvailable(interfaceType)) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_INTERFACE");
            res = ERROR_INVALID_INTERFACE;
        } else if (listener == null) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_PARAM - listener is required ");
            res = ERROR_INVALID_PARAM;
        } else {
            if (this.tempDirectory == null || this.tempDirectory.isEmpty()) {
                Log.w("chord_api", "ChordManager : start : Please call setTempDirectory before start!");
            }

            // The temp directory may be null or empty here; start() has only warned about it.
            res = agent.ChordInit(this.tempDirectory);
            if (res != 0) {
                Log.e("chord_api", "ChordManager : start : ERROR_FAILED - internal error "+res);
                res = ERROR_FAILED;
            } else {
                // to be able to deliver error event.
                this.listener = listener;
                activeInterface = interfaceType;
                interfaceManager.setConnectivityListener(connectivityListener);

                // Without a looper from the caller, events are handled on the main looper.
                if (handler == null) {
                    setHandleEventLooper(context.getMainLooper());
                }
                agent.setHandler(handler); //call this after setting looper

                agent.setUdpDiscover(true);
                agent.setNodeExpiry(true);

                String interfaceName = interfaceManager.getInterfaceName(activeInterface);
                Log.d("chord_api", "ChordManager : start : interface("+interfaceName+")");
                ip = interfaceManager.getIpAddress(activeInterface);

                agent.setUsingInterface(interfaceName + ":*");

                if (keepAliveTimeoutSet) {
                    Log.d("chord_api", "ChordManager : start : KeepAliveTimeout("+keepAliveTimeout+")");
                    agent.setLivenessTimeout(keepAliveTimeout);
                }

                // On failure, everything set above is undone and the state stays 0, so start() can
                // be called again.
                if (agent.ChordStart() == false) {
                    Log.e("chord_api", "start : ERROR_FAILED - internal error (fail to start)");

                    this.listener = null;
                    activeInterface = -1;
                    ip = null;
                    interfaceManager.setConnectivityListener(null);
                    agent.setHandler(null);
                    agent.ChordRelease();
                    res = ERROR_FAILED;
                } else {
                    // The state stays 1 until the 3000 message arrives.
                    state = 1;
                    if (interfaceManager.isEmulator() == true) {
                        Log.d("chord_api", "Call Emulator_translator while running in AVD");
                        new EmulatorTranslator(context).start();
                    }
                    res = ERROR_NONE;
                }
            }
        }

        return res;
    }

    /**
     * Stops Chord
     * <p />
     * use this methods after using Chord.
     * If it stopped, peer-to-peer network is released.
     * 
     * @see #start(int, IChordManagerListener)
     */
    public void stop() {
        // The listener is cleared first, so no listener callback follows stop().
        listener = null;
        activeInterface = -1;
        // The connectivity listener is kept while a network listener still needs 3400 events.
        if (networkListener == null) {
            interfaceManager.setConnectivityListener(null);
        }
        ip = null;

        if (joinedChannels.isEmpty() == false) {
            for (IChordChannel channel : joinedChannels) {
                ((JoinedChannel)channel).setState(2);
            }
        }
        joinedChannels.clear();
        publicChannelNodeNames.clear();

        name = null; // clear

        // still starting: finish stopping once the core reports it is listening
        if (1 == state) {
            state = 3;
        } else {
            // With the handler detached, later native events are dropped. Native stop and release
            // run only if Chord was not already idle.
            agent.setHandler(null);
            if (state != 0) {
                agent.ChordStop();
                agent.ChordRelease();
            }
            state = 0;
        }
    }
}
