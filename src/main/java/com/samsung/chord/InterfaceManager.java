/*
 * Decides which of three interface types has an IPv4 address, and once a listener is set,
 * re-checks all three on each connectivity broadcast and reports only the types whose state
 * flipped. Type 0 is read from the Wi-Fi system services; the other two are found by looking up a
 * fixed interface name. The available array holds the last state seen, and it is seeded when
 * watching starts, so the first broadcast reports only real changes.
 */
package com.samsung.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Tells which interface types (0 Wi-Fi, 1 Wi-Fi P2P, 2 Wi-Fi AP) are up, from the device's own
 * connectivity state, and reports their changes to the connectivity listener.
 */
class InterfaceManager {
    /**
     * Indexed by interface type, so any type passed in must be 0 to 2, or getInterfaceName and the
     * lookup below throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] INTERFACE_NAMES = { "wlan0", "p2p-wlan0-0", "wl0.1" };

    private final Context context;
    private ConnectivityListener listener = null;
    private final boolean[] available = new boolean[INTERFACE_NAMES.length];

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast polls every type instead of reading the intent, so one event can
            // report several changes; status 0 means the type is now up and 1 means it is now
            // down.
            for (int type = 0; type < INTERFACE_NAMES.length; type++) {
                boolean now = isInterfaceAvailable(type);
                if (now != available[type]) {
                    available[type] = now;
                    if (listener != null) {
                        listener.onConnectivityChanged(type, now ? 0 : 1);
                    }
                }
            }
        }
    };

    InterfaceManager(Context context) {
        this.context = context;
    }

    boolean isInterfaceAvailable(int type) {
        return getIpAddress(type) != null;
    }

    String getInterfaceName(int type) {
        return INTERFACE_NAMES[type];
    }

    String getIpAddress(int type) {
        if (type == ChordManager.INTERFACE_TYPE_WIFI) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info == null || !info.isConnected()) {
                return null;
            }
            int ip = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            if (ip == 0) {
                return null;
            }
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
        }
        try {
            // For the other types, the first IPv4 address of an interface that is up is used, so
            // an interface with only IPv6 addresses counts as down.
            NetworkInterface ni = NetworkInterface.getByName(INTERFACE_NAMES[type]);
            if (ni != null && ni.isUp()) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no such interface on this device
        }
        return null;
    }

    /**
     * A null listener stops watching.
     */
    void setConnectivityListener(ConnectivityListener listener) {
        // The receiver is registered only when going from no listener to one, and unregistered
        // only when going back to none; swapping one listener for another just replaces the field.
        if (listener != null && this.listener == null) {
            for (int type = 0; type < INTERFACE_NAMES.length; type++) {
                available[type] = isInterfaceAvailable(type);
            }
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (listener == null && this.listener != null) {
            context.unregisterReceiver(receiver);
        }
        this.listener = listener;
    }

    boolean isEmulator() {
        return "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }
}
