// Stand-in for Samsung's native Chord core (libchord) behind com.samsung.chord.ChordAgent: an
// in-process Chord network. Every started agent is a node ("node-1", "node-2", ...); joins,
// leaves and data reach the other members of a channel through the agent's own callbacks.
package natives;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.samsung.chord.ChordAgent", isInAndroidSdk = false)
public class ShadowChordAgent {
    private static final Map<String, List<ShadowChordAgent>> channels = new LinkedHashMap<>();
    private static int nodeCount = 0;

    @RealObject
    private Object agent;
    private String node;

    @Implementation
    protected int ChordInit(String tempDirectory) {
        return 0;
    }

    @Implementation
    protected boolean ChordStart() {
        node = "node-" + (++nodeCount);
        callback("onCoreListeningCB", ClassParameter.from(String.class, node));
        return true;
    }

    @Implementation
    protected boolean ChordStop() {
        for (String channel : new ArrayList<>(channels.keySet())) {
            leaveChannelEx(channel);
        }
        return true;
    }

    @Implementation
    protected boolean ChordRelease() {
        return ChordStop();
    }

    /**
     * The core stops when the interface it runs on goes down.
     */
    @Implementation
    protected void setConnectivityState(int state) {
        if (state != 0) {
            callback("onCoreStoppedCB");
        }
    }

    @Implementation
    protected int joinChannel(String channel, int option) {
        List<ShadowChordAgent> members = channels.computeIfAbsent(channel, c -> new ArrayList<>());
        if (!members.contains(this)) {
            for (ShadowChordAgent member : members) {
                member.joined(node, channel);
                joined(member.node, channel);
            }
            members.add(this);
        }
        return 0;
    }

    @Implementation
    protected int leaveChannelEx(String channel) {
        List<ShadowChordAgent> members = channels.get(channel);
        if (members != null && members.remove(this)) {
            for (ShadowChordAgent member : members) {
                member.callback("onLeaveEventCB", ClassParameter.from(String.class, node),
                        ClassParameter.from(String.class, channel), ClassParameter.from(int.class, 0));
            }
        }
        return 0;
    }

    /**
     * A null node sends to every other member of the channel; the sender never gets its own data.
     */
    @Implementation
    protected int sendData(String nodeName, String channel, String type, byte[][] data) {
        List<ShadowChordAgent> members = channels.get(channel);
        if (members == null || !members.contains(this)) {
            return 1;
        }
        for (ShadowChordAgent member : new ArrayList<>(members)) {
            if (member != this && (nodeName == null || nodeName.equals(member.node))) {
                byte[][] copy = new byte[data.length][];
                for (int i = 0; i < data.length; i++) {
                    copy[i] = data[i].clone();
                }
                member.callback("onDataReceivedCB", ClassParameter.from(String.class, node),
                        ClassParameter.from(String.class, channel), ClassParameter.from(String.class, type),
                        ClassParameter.from(byte[][].class, copy));
            }
        }
        return 0;
    }

    @Implementation
    protected String getDiscoveryIP() {
        // This is always the loopback address, where the real core reports the address of its own
        // network interface.
        return "127.0.0.1";
    }

    private void joined(String who, String channel) {
        callback("onJoinedEventCB", ClassParameter.from(String.class, who), ClassParameter.from(String.class, channel));
    }

    private void callback(String name, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(agent, name, args);
    }
}
