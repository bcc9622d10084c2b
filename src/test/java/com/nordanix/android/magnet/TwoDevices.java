package com.nordanix.android.magnet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The game's side is driven through GluMagnet's static entry points; each Peer is a second device:
 * its own ChordManager (made with another Context) on the in-process Chord network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TwoDevices {
    final List<Peer> peers = new ArrayList<>();

    @After
    public void stopAll() {
        GluMagnet.getMagnetManager().stop();
        for (Peer peer : peers) {
            peer.chord.stop();
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi as the device reports it: the Wi-Fi network connected and an address on it. */
    static void wifi(boolean connected, boolean broadcast) throws Exception {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        }
        shadowOf((WifiManager)app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        if (broadcast) {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    /** The game's own start, as its scripts call it, with Wi-Fi up. */
    static String start(int channelSize) throws Exception {
        wifi(true, false);
        GluMagnet.init("com.nordanix.gunbros2".toCharArray(), channelSize, 0, "Game".toCharArray());
        idle();
        return GluMagnet.getMyName();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** One frame of the game, then the Chord events it caused. */
    static void frame() {
        GluMagnet.onUpdate(16);
        idle();
    }

    /** What reached the game's native side, one call a line. */
    static List<String> game() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static void assertGame(String call) {
        assertTrue(call + " not in " + game(), game().contains(call));
    }

    static String self(String channel) {
        return "userInfoCallback(" + GluMagnet.getMyName() + ", " + GluStateManager.CURRENT_USER.state + ", "
                + GluStateManager.CURRENT_USER.nick + ", " + channel + ", " + (GluStateManager.CURRENT_USER.suspended ? 1 : 0) + ", 1)";
    }

    Peer peer() {
        Peer peer = new Peer();
        peers.add(peer);
        return peer;
    }

    /** A second device: records its Chord events, data as text, joins as "+node@ch", leaves as "-node@ch". */
    static class Peer {
        final ChordManager chord = ChordManager.getInstance(new ContextWrapper(app()));
        final List<String> got = new ArrayList<>();
        final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IChordChannelListener.class, IChordManagerListener.class}, (proxy, m, a) -> event(m, a));
        final String node;

        Peer() {
            chord.start(ChordManager.INTERFACE_TYPE_WIFI, (IChordManagerListener)listener);
            idle();
            node = chord.getName();
        }

        private Object event(Method m, Object[] a) throws Exception {
            if (m.getName().equals("onDataReceived")) {
                for (byte[] packet : (byte[][])a[3]) {
                    got.add(new String(packet));
                }
            } else if (m.getName().startsWith("onNode")) {
                got.add((m.getName().equals("onNodeJoined") ? "+" : "-") + a[0] + "@" + a[1]);
            }
            return m.getDeclaringClass() == Object.class ? m.invoke(this, a) : null;
        }

        Peer join(String channel) {
            chord.joinChannel(channel, (IChordChannelListener)listener);
            idle();
            return this;
        }

        Peer joinPublic() {
            return join(ServiceConstants.PUBLIC_MAGNET_CHANNEL);
        }

        /** Sends each packet as one element of the byte[][] that Chord carries, then lets it arrive. */
        void send(String channel, String... packets) {
            byte[][] data = new byte[packets.length][];
            for (int i = 0; i < packets.length; i++) {
                data[i] = packets[i].getBytes();
            }
            chord.getJoinedChannel(channel).sendDataToAll("generic", data);
            idle();
        }

        void say(String... packets) {
            send(ServiceConstants.PUBLIC_MAGNET_CHANNEL, packets);
        }

        /** Whether a k=v~k=v packet with just these pairs (in any order) came. */
        boolean heard(String... pairs) {
            for (String packet : got) {
                if (new HashSet<>(Arrays.asList(packet.split("~"))).equals(new HashSet<>(Arrays.asList(pairs)))) {
                    return true;
                }
            }
            return false;
        }

        void assertHeard(String... pairs) {
            assertTrue(Arrays.toString(pairs) + " not in " + got, heard(pairs));
        }
    }

}
