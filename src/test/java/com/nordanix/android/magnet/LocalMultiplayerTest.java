/*
 * Exercises GluMagnet's local multiplayer entry points end to end against a second Chord node in
 * the same process. Each test calls start, drives game frames with frame(), and checks two sides:
 * the native callbacks logged under the GameNative tag (game() and assertGame), and the packets
 * and join or leave events the Peer records in got. Public packets are tilde-separated key=value
 * pairs, so assertHeard compares pair sets in any order. Timed behaviour such as the five-second
 * restart is driven by advancing the main looper with later(), or by interrupting the packet
 * sender thread.
 */
package com.nordanix.android.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The local multiplayer jobs, each from GluMagnet's entry points, with a second device on Chord. */
public class LocalMultiplayerTest extends TwoDevices {
    @Test
    public void startReportsAvailabilityAndJoinsThePublicChannel() throws Exception {
        // The channel size of 2 goes to init, and the returned node name is the local user's id in
        // every later expectation.
        String me = start(2);
        assertEquals("pub_1_0_0_0", ServiceConstants.PUBLIC_MAGNET_CHANNEL);
        assertGame("magnetAvailability(true)");
        // The trailing 1 marks the local user, as self() builds it; the peer reports in
        // peersAreDiscoveredAndReported end in 0.
        assertGame("userInfoCallback(" + me + ", 0, Player, null, 0, 1)");
        assertNotNull(GluMagnet.getMagnetManager().getJoinedChannel("pub_1_0_0_0"));

        // The peer joins after start, so the magnet's packets reach it only after a frame:
        // onUpdate queues the Chord sends and idle delivers them.
        Peer peer = peer().joinPublic();
        frame();
        peer.assertHeard("UserState=0");
        // Besides the broadcast state, the newcomer gets a packet aimed at its node with
        // PacketTargetUser that carries the nick.
        peer.assertHeard("PacketTargetUser=" + peer.node, "MyNick=Player");
    }

    @Test
    public void peersAreDiscoveredAndReported() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        // One say() carries every packet as an element of one byte[][] on the public channel; the
        // last packet packs three pairs with tildes, so state 2 and tag duel land on the room
        // CHANNEL-<node>.
        peer.say("UserState=1", "MyNick=Bob", "MySuspendState=1", "MyMetadata=lvl=3~gun", "ChannelJoined=CHANNEL-" + peer.node,
                "ChannelState=2~ChannelChannelId=CHANNEL-" + peer.node + "~ChannelTag=duel");
        frame();

        GluMagnet.requestPeerInfo();
        // The fields are node, state 1, nick Bob, room, suspended 1, and 0 because this is not the
        // local user.
        assertGame("userInfoCallback(" + peer.node + ", 1, Bob, CHANNEL-" + peer.node + ", 1, 0)");
        // The local user is reported last, with no room yet.
        assertEquals(self(null), game().get(game().size() - 1));
        GluMagnet.requestChannelInfo();
        assertGame("channelInfoCallback(CHANNEL-" + peer.node + ", duel, 2, 0, 1)");
        GluMagnet.getUserMetadata(peer.node.toCharArray());
        assertGame("getUserMetadataCallback(lvl=3~gun)");
        GluMagnet.getUserMetadata(me.toCharArray());
        assertGame("getUserMetadataCallback(null)");
    }

    @Test
    public void createsARoom() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        // A return of 1 means the create was accepted; after destroy the same call gives 0.
        assertEquals(1, GluMagnet.createChannel("duel".toCharArray()));
        frame();
        // The room id is CHANNEL- followed by the own node name, unless a peer already uses it
        // (see MagnetRulesTest).
        String room = "CHANNEL-" + me;
        assertGame(self(room));
        peer.assertHeard("ChannelJoined=" + room);
        peer.assertHeard("ChannelState=2", "ChannelChannelId=" + room, "ChannelTag=duel");
        peer.join(room);
        // got holds Chord joins as +node@channel, so the magnet is a Chord member of the room, not
        // just announcing it.
        assertTrue(peer.got.contains("+" + me + "@" + room));
    }

    @Test
    public void joinsARoomByPeerVote() throws Exception {
        String me = start(2);
        Peer host = peer().joinPublic();
        String room = "CHANNEL-" + host.node;
        host.join(room).say("ChannelJoined=" + room, "ChannelState=2~ChannelChannelId=" + room + "~ChannelTag=duel");
        frame();

        GluMagnet.joinChannel(room.toCharArray());
        frame();
        // Asking to join sends ChannelWantToJoin, and the room is announced locked while the vote
        // runs.
        host.assertHeard("ChannelWantToJoin=" + room);
        host.assertHeard("ChannelLocked=" + room);
        // A ChannelJoinNo aimed at this node fails the join; the second attempt that follows shows
        // a refusal does not block a retry.
        host.say("ChannelJoinNo=" + room + "~ChannelTargetUser=" + me);
        frame();
        assertGame("joinFailedCallback(" + room + ")");

        GluMagnet.joinChannel(room.toCharArray());
        frame();
        host.say("ChannelJoinYes=" + room + "~ChannelTargetUser=" + me);
        frame();
        assertGame(self(room));
        // Only after the yes does the magnet join the Chord channel, announce itself there and
        // unlock the room.
        host.assertHeard("ChannelJoined=" + room);
        host.assertHeard("ChannelUnlocked=" + room);
        assertTrue(host.got.contains("+" + me + "@" + room));
        assertGame("channelEmptyCallback()"); // the room is full: reported through the empty callback
    }

    @Test
    public void leavesARoomAndSeesAPeerLeave() throws Exception {
        // With a size of 3, creator and one peer do not fill the room, so the empty callback seen
        // for a full room in joinsARoomByPeerVote stays silent until the peer leaves.
        String me = start(3);
        String room = "CHANNEL-" + me;
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        Peer peer = peer().joinPublic().join(room);
        peer.say("ChannelJoined=" + room);
        frame();
        assertFalse(game().contains("channelEmptyCallback()"));

        // The peer leaves at the Chord level only, with no ChannelLeft packet; idle delivers the
        // node-left event before the frame.
        peer.chord.leaveChannel(room);
        idle();
        frame();
        assertGame("channelEmptyCallback()");

        peer.join(room);
        peer.say("ChannelJoined=" + room);
        frame();
        GluMagnet.leaveChannel(room.toCharArray());
        frame();
        peer.assertHeard("ChannelLeft=" + room);
        assertTrue(peer.got.contains("-" + me + "@" + room));
        // leaveChannel clears the local user's room, and the peer sees both the ChannelLeft packet
        // and the Chord leave.
        assertNull(GluStateManager.CURRENT_USER.channel);
    }

    @Test
    public void opensAndClosesTheRoom() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        // Closing announces the room with state 3; reopening announces state 2 again with the same
        // id and tag.
        GluMagnet.onChannelClosedToPublic();
        frame();
        peer.assertHeard("ChannelState=3", "ChannelChannelId=CHANNEL-" + me, "ChannelTag=duel");
        // Clearing got keeps the next assertHeard from matching the state 2 announcement that
        // createChannel already sent.
        peer.got.clear();
        GluMagnet.onChannelOpenToPublic();
        frame();
        peer.assertHeard("ChannelState=2", "ChannelChannelId=CHANNEL-" + me, "ChannelTag=duel");
    }

    @Test
    public void carriesGameDataInTheRoom() throws Exception {
        String me = start(2);
        String room = "CHANNEL-" + me;
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        // The peer joins only the room, not the public channel, so it receives only room traffic.
        Peer peer = peer().join(room);
        GluMagnet.sendPacket("fire".getBytes());
        idle();
        assertTrue(peer.got.contains("fire"));
        peer.send(room, "hit");
        // Raw room data reaches the game as onIncomingRawPacket with the text and the sender's
        // node, with no frame in between.
        assertGame("onIncomingRawPacket(hit, " + peer.node + ")");

        peer.got.clear();
        // packetSizeTest sends from its own thread, found by senderThread.
        GluMagnet.packetSizeTest();
        Thread sender = senderThread();
        // Interrupting over and over while joining for 5 ms at a time drives the thread to its end
        // quickly.
        while (sender.isAlive()) {
            sender.interrupt(); // cuts its 500 ms sleeps short
            sender.join(5);
        }
        idle();
        List<Integer> sizes = new ArrayList<>();
        for (String packet : peer.got) {
            sizes.add(packet.length());
        }
        // The expected 45 packets run from 0x0F characters in the first to 0x40001 in the last,
        // measured on the decoded strings.
        assertEquals(45, sizes.size());
        assertEquals(Integer.valueOf(0x0F), sizes.get(0));
        assertEquals(Integer.valueOf(0x40001), sizes.get(44));
    }

    /**
     * Looks through all live threads for one whose class is nested in GluMagnet, returns the first
     * match, and fails the test if none is running.
     */
    private static Thread senderThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == GluMagnet.class) {
                return t;
            }
        }
        throw new AssertionError("no packet size test running");
    }

    @Test
    public void sendsOwnStateNickAndMetadata() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        frame();
        peer.got.clear();
        GluMagnet.onEnterMenus();
        GluMagnet.onEnterSinglePlayer();
        GluMagnet.onEnterOnlineMP();
        GluMagnet.onUserBusy();
        GluMagnet.onSeekingPlayersForLocalMP();
        GluMagnet.onStartedLocalMP();
        GluMagnet.onQuitGame();
        GluMagnet.onAppSuspend();
        GluMagnet.setNick("Ann".toCharArray());
        GluMagnet.setMyMetadata("lvl=3".toCharArray());
        frame();
        // Each of the first seven lifecycle calls sends one UserState value in call order,
        // onAppSuspend sends MySuspendState=1 instead, and nick and metadata follow; comparing the
        // whole list shows nothing else went out.
        List<String> expected = List.of("UserState=1", "UserState=3", "UserState=4", "UserState=6", "UserState=7", "UserState=8",
                "UserState=2", "MySuspendState=1", "MyNick=Ann", "MyMetadata=lvl=3");
        assertEquals(expected, peer.got);
        // The self report now shows state 2 from onQuitGame, nick Ann and suspended 1.
        assertGame("userInfoCallback(" + me + ", 2, Ann, null, 1, 1)");
        GluMagnet.onAppResume();
        frame();
        peer.assertHeard("MySuspendState=0");
    }

    @Test
    public void destroyLeavesTheRoomAndRestartsFiveSecondsLater() throws Exception {
        String me = start(2);
        String room = "CHANNEL-" + me;
        Peer peer = peer().joinPublic();
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        // destroy(true) leaves the room and the public channel, clears the room, and createChannel
        // is refused with 0 while stopped.
        GluMagnet.destroy(true);
        frame();
        peer.assertHeard("ChannelLeft=" + room);
        assertTrue(peer.got.contains("-" + me + "@" + ServiceConstants.PUBLIC_MAGNET_CHANNEL));
        assertNull(GluStateManager.CURRENT_USER.channel);
        assertEquals(0, GluMagnet.createChannel("duel".toCharArray()));

        int reports = game().size();
        // After five seconds the magnet reports itself available and rejoins the public channel
        // under whatever name getMyName then gives.
        later(5000);
        frame();
        assertTrue(game().subList(reports, game().size()).contains("magnetAvailability(true)"));
        assertTrue(peer.got.contains("+" + GluMagnet.getMyName() + "@" + ServiceConstants.PUBLIC_MAGNET_CHANNEL));
    }

    @Test
    public void destroyStopsForGood() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        // Plain destroy brings nothing back: ten seconds later the name is still null.
        GluMagnet.destroy();
        frame();
        assertTrue(peer.got.contains("-" + me + "@" + ServiceConstants.PUBLIC_MAGNET_CHANNEL));
        later(10000);
        frame();
        assertNull(GluMagnet.getMyName());

        me = start(2);
        peer.got.clear();
        GluMagnet.destroyBeforeExit();
        idle();
        peer.assertHeard("UserState=0"); // this frame's packets go out before the stop
        // The public-channel leave is the last event the peer records, so everything sent in that
        // frame arrived first.
        assertEquals("-" + me + "@" + ServiceConstants.PUBLIC_MAGNET_CHANNEL, peer.got.get(peer.got.size() - 1));
    }

    @Test
    public void networkLossStopsAndRestartsTheMagnet() throws Exception {
        start(2);
        wifi(false, true); // the network listener, then the core's stop, report it
        assertEquals(2, game().stream().filter("magnetAvailability(false)"::equals).count());
        frame();
        assertNull(GluMagnet.getMyName());

        int reports = game().size();
        // Once Wi-Fi is back and five seconds pass, the magnet reports itself available and has a
        // node name again.
        wifi(true, true);
        later(5000);
        frame();
        assertTrue(game().subList(reports, game().size()).contains("magnetAvailability(true)"));
        assertNotNull(GluMagnet.getMyName());
    }

    @Test
    public void quitsProperlyAndTellsGroupPlay() throws Exception {
        start(2);
        // Starting the Unity activity gives GluMagnet a current activity for its broadcasts and
        // for finishing.
        Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        GluMagnet.onPause();
        // onPause sends two broadcasts, the underscored action and then the spaced one, with the
        // game name passed to init as GAME_NAME.
        assertEquals("GROUPPLAY_GAMER_LEFT", sent.get(sent.size() - 2).getAction());
        assertEquals("GROUPPLAY GAMER LEFT", sent.get(sent.size() - 1).getAction());
        assertEquals("Game", sent.get(sent.size() - 1).getStringExtra("GAME_NAME"));
        GluMagnet.onResume();
        assertEquals("GROUPPLAY GAMER JOINED", sent.get(sent.size() - 1).getAction());

        // The quit runs through the main looper; idling sends the left broadcast and finishes the
        // activity.
        GluMagnet.quitGameProperly();
        idle();
        assertEquals("GROUPPLAY GAMER LEFT", sent.get(sent.size() - 1).getAction());
        assertTrue(UnityPlayer.currentActivity.isFinishing());
    }

    @Test
    public void runsDiagnosticsAndReadsDeviceFacts() throws Exception {
        // No start is needed; the expected callback is a 25-byte array and the letters A to X.
        GluMagnet.jniTest(new byte[] {1, 2}, new char[] {'a', 'b'}, 2);
        assertGame("jniTestCallback(byte[25], ABCDEFGHIJKLMNOPQRSTUVWX)");
        assertFalse(Debug.DEBUG);
        // Under the default build isJDevice is 0; it becomes 1 only after the model and
        // manufacturer are set and determineKeyDevices runs again.
        assertEquals(0, GluMagnet.isJDevice());

        ShadowBuild.setModel("GT-I9505");
        ShadowBuild.setManufacturer("samsung");
        Device.determineKeyDevices();
        assertEquals(1, GluMagnet.isJDevice());
        assertTrue(Device.SAMSUNG);
        // The package id and major version expected here come from the app the test runs in, and a
        // device id is always filled.
        Device.retrieveDeviceInformation();
        assertEquals("com.nordanix.gunbros2", Device.m_packageID);
        assertEquals("1", Device.m_versionMajor);
        assertNotNull(Device.m_deviceID);
    }
}
