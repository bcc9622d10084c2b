/*
 * Pins down the lower-level rules the magnet's features depend on: start retry timing, joins that
 * need every member's vote, dropping departed peers, lock expiry, packet parsing and targeting,
 * room name clashes, and queued work that survives a refused create. It reuses TwoDevices for
 * Wi-Fi control, frames and peer nodes, and calls GluStateManager directly where a rule lives
 * there.
 */
package com.nordanix.android.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the local multiplayer jobs rest on. */
public class MagnetRulesTest extends TwoDevices {
    @Test
    public void startRetriesEveryFiveSecondsUntilAnInterfaceIsUp() throws Exception {
        // Wi-Fi is down with no broadcast, so only the five-second retry can notice it coming
        // back: 4990 ms is not enough, 10 ms more is.
        wifi(false, false);
        GluMagnet.init("com.nordanix.gunbros2".toCharArray(), 2, 0, "Game".toCharArray());
        idle();
        assertFalse(game().contains("magnetAvailability(true)"));
        wifi(true, false);
        later(4990);
        frame();
        assertFalse(game().contains("magnetAvailability(true)"));
        later(10);
        frame();
        assertGame("magnetAvailability(true)");
    }

    @Test
    public void aJoinNeedsAYesFromEveryMember() throws Exception {
        String me = start(3);
        Peer a = peer().joinPublic(), b = peer().joinPublic();
        String room = "CHANNEL-" + a.node;
        a.join(room).say("ChannelJoined=" + room, "ChannelState=2~ChannelChannelId=" + room + "~ChannelTag=duel");
        b.join(room).say("ChannelJoined=" + room);
        a.say("ChannelJoinYes=" + room + "~ChannelTargetUser=" + me); // no join asked for yet
        frame();
        GluMagnet.joinChannel(room.toCharArray());
        frame();
        a.say("ChannelJoinYes=" + room + "~ChannelTargetUser=" + me);
        // A yes aimed at another node does not count toward this join.
        b.say("ChannelJoinYes=" + room + "~ChannelTargetUser=" + a.node);
        frame();
        // One yes from two members leaves the join pending.
        assertNull(GluStateManager.CURRENT_USER.channel);
        b.say("ChannelJoinYes=" + room + "~ChannelTargetUser=" + me);
        frame();
        assertEquals(room, GluStateManager.CURRENT_USER.channel);
    }

    @Test
    public void aPeerWhoQuitsOrIsGoneFromTheServerListLeavesTheirRoom() throws Exception {
        String me = start(3);
        Peer a = peer().joinPublic(), b = peer().joinPublic();
        String room = "CHANNEL-" + a.node;
        a.say("ChannelJoined=" + room, "ChannelState=2~ChannelChannelId=" + room + "~ChannelTag=duel");
        b.say("ChannelJoined=" + room);
        // UserState=2 is the value onQuitGame sends; it removes that member from the room, leaving
        // one.
        a.say("UserState=2");
        frame();
        assertEquals(1, GluStateManager.findChannel(room).getUserCount());
        // A server list without b drops b as well, and a room with no members left is removed.
        GluStateManager.onUserListFromServer(new ArrayList<>(List.of(me, a.node)));
        frame();
        assertNull(GluStateManager.findChannel(room));
    }

    @Test
    public void aRoomLockExpiresAfterFiveSeconds() throws Exception {
        start(2);
        Peer peer = peer().joinPublic();
        String room = "CHANNEL-" + peer.node;
        peer.say("ChannelState=2~ChannelChannelId=" + room + "~ChannelTag=duel", "ChannelJoined=" + room, "ChannelLocked=" + room);
        frame();
        // The fourth field of channelInfoCallback is the lock flag: still 1 at 4990 ms, back to 0
        // at 5000 ms.
        later(4990);
        frame();
        GluMagnet.requestChannelInfo();
        assertGame("channelInfoCallback(" + room + ", duel, 2, 1, 1)");
        later(10);
        frame();
        GluMagnet.requestChannelInfo();
        assertGame("channelInfoCallback(" + room + ", duel, 2, 0, 1)");

        GluMagnet.joinChannel(room.toCharArray()); // no vote comes: the join fails with the lock
        frame();
        // When no vote has come after five seconds, the join is reported as failed.
        later(5000);
        frame();
        assertGame("joinFailedCallback(" + room + ")");
    }

    @Test
    public void packetsParseAsKeyValuePairsAndTargetedOnesAreForTheirTarget() throws Exception {
        // Pieces without an equals sign are skipped, only the first equals sign splits, so a value
        // may contain more, an empty value is kept, and an empty key is dropped.
        assertEquals(Map.of("A", "1"), GluStateManager.packetToStringHash("A=1~bad~B=2"));
        assertEquals(Map.of("A", "", "B", "x=y"), GluStateManager.packetToStringHash("A=~B=x=y"));
        assertEquals(Map.of(), GluStateManager.packetToStringHash("=1"));

        String me = start(2);
        Peer peer = peer().joinPublic();
        // A packet aimed at another node is ignored as a whole, so the nick stays the default
        // Player.
        peer.say("MyNick=Eve~PacketTargetUser=someone-else");
        frame();
        GluMagnet.requestPeerInfo();
        assertGame("userInfoCallback(" + peer.node + ", 0, Player, null, 0, 0)");
        peer.say("MyNick=Eve~PacketTargetUser=" + me);
        frame();
        GluMagnet.requestPeerInfo();
        assertGame("userInfoCallback(" + peer.node + ", 0, Eve, null, 0, 0)");
    }

    @Test
    public void aRoomAlreadyNamedAfterTheNodeGetsARandomSuffix() throws Exception {
        String me = start(2);
        Peer peer = peer().joinPublic();
        // The peer claims the room name the magnet would pick, so createChannel appends digits to
        // it.
        peer.say("ChannelJoined=CHANNEL-" + me);
        frame();
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        String room = GluStateManager.CURRENT_USER.channel;
        assertTrue(room, room.matches("CHANNEL-" + me + "\\d+"));
        peer.assertHeard("ChannelJoined=" + room);
    }

    @Test
    public void aCreateWhileUnavailableDoesNotDropTheRestOfTheFrame() throws Exception {
        start(2);
        // After the network loss the create is refused through the creation callback with the
        // placeholder name and code 2.
        wifi(false, true);
        GluMagnet.createChannel("duel".toCharArray());
        frame();
        assertGame("channelCreationCallback(doesnteventexistyet, 2)");
        assertNull(GluMagnet.getMyName()); // the shutdown queued before the create still ran
    }
}
