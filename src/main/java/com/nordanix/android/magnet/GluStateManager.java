/*
 * Keeps this client's view of remote users and channels in static state and exchanges text packets
 * with peers to keep that view current. Callers feed it through onGeneralPacketReceived,
 * addPendingAction and onUserListFromServer, and onUpdate runs one pass over the queued work. Each
 * pass drains the incoming and pending queues by swapping in empty lists, applies incoming packets
 * to sm_userList and sm_channelList, reconciles users against a server-supplied list, and carries
 * out pending actions. Every packet queued during the pass is then sent in one batch. A channel
 * join goes through a vote: the joiner locks the channel and asks, members answer yes or no, and
 * the join completes once the yes votes equal the channel's user count.
 */
package com.nordanix.android.magnet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GluStateManager
{
    /**
     * Codes for PendingAction.action, matched one by one in onTrueUpdate. Only distinctness
     * matters, so the values do not need to be contiguous or ordered (7 precedes 6 here).
     */
    public static final int PENDING_ACTION_REQUEST_JOIN_CHANNEL = 0;
    public static final int PENDING_ACTION_LEAVE_CHANNEL = 1;
    public static final int PENDING_ACTION_USER_STATE_CHANGE = 2;
    public static final int PENDING_ACTION_CLOSE_CHANNEL = 3;
    public static final int PENDING_ACTION_OPEN_CHANNEL = 4;
    public static final int PENDING_ACTION_CREATE_CHANNEL = 5;
    public static final int PENDING_ACTION_JOIN_CHANNEL = 7;
    public static final int PENDING_ACTION_OTHER_USER_LEFT_CHANNEL = 6;
    public static final int PENDING_ACTION_BROADCAST_NICK = 8;
    public static final int PENDING_ACTION_SUSPEND = 9;
    public static final int PENDING_ACTION_LOGGED_IN = 10;
    public static final int PENDING_ACTION_SELF_QUIT = 11;
    public static final int PENDING_ACTION_BROADCAST_MY_METADATA = 12;

    /**
     * These two actions use sParam to carry a user node rather than a channel name.
     */
    public static final int PENDING_ACTION_USER_JOINED_MAGNET = 50;
    public static final int PENDING_ACTION_USER_LEFT_MAGNET = 51;

    /**
     * Interval in milliseconds between requests to the server for fresh user and channel lists.
     * The deltaMillis of each update counts it down.
     */
    private static final int USER_AND_CHANNEL_VERIFICATION_TIMER = 60000;

    /**
     * Sent as decimal text in "UserState" packets. An incoming value that is none of these
     * constants is ignored. QUIT_GAME makes the sender be removed, and LOGGED_IN makes the
     * receiver send that user everything through informNewUser.
     */
    public static final int USER_STATE_LOGGED_IN = 0;  // differentiate first-time joiners
    public static final int USER_STATE_MENUS = 1;
    public static final int USER_STATE_QUIT_GAME = 2;
    public static final int USER_STATE_SINGLE_PLAYER = 3;
    public static final int USER_STATE_ONLINE_MP = 4;
    public static final int USER_STATE_BUSY = 6;
    public static final int USER_STATE_SEEKING_PLAYERS = 7;
    public static final int USER_STATE_LOCAL_MP = 8;

    /**
     * Sent as decimal text in "ChannelState" packets and stored unchecked in ChannelInfo.state.
     */
    public static final int  CHANNEL_STATE_CREATED = 0;
    public static final int  CHANNEL_STATE_OPEN = 2;
    public static final int  CHANNEL_STATE_CLOSED = 3;

    // ------------------------------------------------------------------------

    public static class Packet
    {
        public String data = null;
        public String node = null;

        /**
         * Decodes the payload with the platform default charset, the same as new String(byte[],
         * int, int). The sender node is kept so that onTrueUpdate can attribute the packet to a
         * UserInfo.
         */
        public Packet(String from, byte[] data)
        {
            this.node = from;
            this.data = new String(data, 0, data.length);
        }
    }

    /**
     * A deferred request carried out on the next update. Which fields matter depends on action:
     * iParam for state and suspend codes, sParam for a channel name or user node, and sParam2 for
     * the user in OTHER_USER_LEFT_CHANNEL.
     */
    public static class PendingAction
    {
        /**
         * Fields not set by the chosen constructor keep these defaults, -1 or null.
         */
        public int action = -1;
        public int iParam = -1;
        public String sParam = null;
        public String sParam2 = null;

        public PendingAction(int action, String channel, String user)
        {
            this.action = action;
            this.sParam = channel;
            this.sParam2 = user;
        }

        public PendingAction(int action, String channel)
        {
            this.action = action;
            this.sParam = channel;
        }

        public PendingAction(int action, int param)
        {
            this.action = action;
            this.iParam = param;
        }
    }

    // ------------------------------------------------------------------------

    public static final UserInfo CURRENT_USER = new UserInfo("null", "Player");

    // ------------------------------------------------------------------------

    public static ArrayList<UserInfo> sm_userList = new ArrayList<UserInfo>();
    /**
     * Channels are matched by name in findChannel. The list is scanned linearly, and the first
     * match wins.
     */
    public static ArrayList<ChannelInfo> sm_channelList = new ArrayList<ChannelInfo>();
    /**
     * Filled by addPendingAction and handed off whole by getPendingActions, which swaps in a fresh
     * list so the update can iterate without holding the lock.
     */
    public static ArrayList<PendingAction> sm_pendingActions = new ArrayList<PendingAction>();
    /**
     * Written by onGeneralPacketReceived and drained by getIncomingPacketsToProcess. Both are
     * synchronized on the class, so a packet lands in either the batch being processed or the next
     * one, never both.
     */
    public static ArrayList<Packet> sm_incomingPackets = new ArrayList<Packet>();
    /**
     * Encoded packets waiting to be sent. The end of onTrueUpdate drains and sends them in one
     * batch.
     */
    public static ArrayList<byte[]> sm_outgoingPackets = new ArrayList<byte[]>();


    private static long sm_sendOutgoingPacketsAt = System.currentTimeMillis();
    /**
     * Counts down by deltaMillis and is reset to the full interval when it reaches zero. Any
     * overshoot is dropped. For example, with 16 ms updates it fires on the 3750th update.
     */
    private static int sm_userAndChannelVerificationTimer = USER_AND_CHANNEL_VERIFICATION_TIMER;
    /**
     * Set by onUserListFromServer and consumed once by the next update, which then clears it.
     */
    private static ArrayList<String> sm_userListFromServer = null;

    // ------------------------------------------------------------------------

    private static boolean sm_distinctProtocolTypeUsed = false;  // Just a paranoia thing...

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static synchronized void addPendingAction(PendingAction act)
    {
        // Actions run in insertion order during the next update. The method is synchronized
        // against the swap in getPendingActions.
        sm_pendingActions.add(act);
    }

    // executes when a remote user reports joining a channel
    public static void addUserToChannel(UserInfo user, String channelName)
    {
        // A user already recorded in this channel is not counted twice. Without this check,
        // repeated "ChannelJoined" packets would inflate the channel's user count.
        if((user.channel != null) && (user.channel.equals(channelName)))
        {
            Debug.log("WARNING: Attempted to add user to a channel twice. " + user.node + " / " + user.channel);
        }
        else
        {
            Debug.log("Adding other user " + user.node + " to channel " + channelName);
            user.setChannel(channelName);
            // Creates the channel entry if this is the first time it is heard of, so the count
            // always has a target.
            findChannel(user.channel, true).incUserCount();
        }
    }

    /**
     * Each incoming packet should carry exactly one kind of message. Every handler calls this, so
     * a second handler firing for the same packet is reported. The flag is cleared after each
     * packet and at the start and end of each update.
     */
    public static void assertDistinctProtocol()
    {
        if(sm_distinctProtocolTypeUsed)
        {
            GluMagnet.logUrgent("Multiple distinct protocols used in a single packet byte array!!");
        }
        sm_distinctProtocolTypeUsed = true;

    }

    /**
     * Updates the local state before broadcasting, so the local view matches what peers are told.
     * The packet carries the state, the channel name and the tag under the keys the receiving
     * "ChannelState" handler reads.
     */
    private static void doOutgoingChannelStateChange(ChannelInfo channel, int newState)
    {
        channel.state = newState;
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put("ChannelState", newState+"");
        h.put("ChannelChannelId", channel.name);
        h.put("ChannelTag", channel.tag);
        queueOutgoingPacket(h);
    }

    // ------------------------------------------------------------------------

    public static ChannelInfo findChannel(String name)
    {
        // Lookup only. It never creates an entry.
        return findChannel(name, false);
    }

    // PAY CAREFUL ATTENTION TO "addIfNotFound"!
    public static ChannelInfo findChannel(String name, boolean addIfNotFound)
    {
        ChannelInfo c = null;

        // A null name yields null even when addIfNotFound is true, so callers passing a
        // possibly-null name must still check the result.
        if(name != null)
        {
            for(ChannelInfo ch : sm_channelList)
            {
                if( name.equals(ch.name) )
                {
                    c = ch;
                    break;
                }
            }

            // A channel created here starts in CHANNEL_STATE_CREATED with no tag. A later
            // "ChannelState" packet fills the tag only if it is still null.
            if(addIfNotFound && c == null)
            {
                Debug.log("##############CHANNELADD############## " + "Creating new channel: " + name);
                c = new ChannelInfo(name, CHANNEL_STATE_CREATED, null);

                sm_channelList.add(c);
            }
        }
        else
        {
            Debug.log("Warning: findChannel(null), returning null. This can only rarely be intentional.");
        }

        return c;
    }

    // ------------------------------------------------------------------------

    public static UserInfo findUser(String node)
    {
        UserInfo u = null;
        for(UserInfo searchUser : sm_userList)
        {
            // node must be non-null, since it is the receiver of equals. The first user with a
            // matching node is returned, or null if there is none.
            if( node.equals(searchUser.node) )
            {
                u = searchUser;
                break;
            }
        }

        return u;
    }

    // ------------------------------------------------------------------------

    public static synchronized ArrayList<Packet> getIncomingPacketsToProcess()
    {
        // Hands the whole list to the caller and replaces it with an empty one under the class
        // lock. The caller can then iterate without locking while new packets keep arriving.
        ArrayList<Packet> oldPackets = sm_incomingPackets;
        sm_incomingPackets = new ArrayList<Packet>();
        return oldPackets;
    }

    // ------------------------------------------------------------------------

    public static synchronized ArrayList<byte[]> getOutgoingPacketsToProcess()
    {
        // Same swap as for incoming packets, so anything queued after this point goes out in the
        // following update.
        ArrayList<byte[]> oldPackets = sm_outgoingPackets;
        sm_outgoingPackets = new ArrayList<byte[]>();
        return oldPackets;
    }

    // ------------------------------------------------------------------------

    public static synchronized ArrayList<PendingAction> getPendingActions()
    {
        // Actions added while the returned batch runs, including those added by the batch itself,
        // wait for the next update.
        ArrayList<PendingAction> oldPendingActions = sm_pendingActions;
        sm_pendingActions = new ArrayList<PendingAction>();
        return oldPendingActions;
    }

    // ------------------------------------------------------------------------

    private static void hardChannelJoin(ChannelInfo channel)
    {
        // Defaults to the creator path: no vote, and the channel is announced as open.
        hardChannelJoin(channel, false);
    }

    // careful - this announces the join to all peers too!
    private static void hardChannelJoin(ChannelInfo channel, boolean peerVote)
    {
        // Joining another channel while already in one only logs a warning. Rejoining the current
        // channel returns before anything is changed or sent.
        if(CURRENT_USER.channel != null)
        {
            Debug.log("WARNING: Self is already in a channel.");

            if(CURRENT_USER.channel.equals( channel.name ))
            {
                Debug.log("ERROR: Attempted to hardChannelJoin in a channel you're already in!");
                return;
            }
        }

        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("ChannelJoined", channel.name);
        // Sets the local membership and count before the packets are flushed at the end of the
        // update, so this update already sees the join.
        CURRENT_USER.setChannel(channel.name);
        channel.incUserCount();

        queueOutgoingPacket(ht);

        // The creator path broadcasts the channel as OPEN. That also sets channel.state and gives
        // peers the channel name and tag.
        if(!peerVote)
        {
            outgoingChannelStateChange(channel, CHANNEL_STATE_OPEN);
        }

        // After a successful vote, peers are told to drop the lock that the join request placed on
        // the channel.
        if(peerVote)
        {
            ht = new Hashtable<String, String>();
            ht.put("ChannelUnlocked", channel.name);
            channel.setChannelLocked(false);
            queueOutgoingPacket(ht);
        }
    }

    // ------------------------------------------------------------------------

    private static void informNewUser(UserInfo user)
    {
        // The informed flag makes this run once per UserInfo instance. A user who is removed and
        // re-added gets a new instance and is informed again.
        if(!user.informed)
        {
            user.informed = true;

            String remotePlayer = user.node;
            // Each fact goes in its own packet addressed through PacketTargetUser. The receiver
            // allows only one message kind per packet, and other peers discard the packet because
            // of the target check.
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("PacketTargetUser", remotePlayer);
            ht.put("UserState", CURRENT_USER.state+"");
            queueOutgoingPacket(ht);

            ht = new Hashtable<String, String>();
            ht.put("PacketTargetUser", remotePlayer);
            ht.put("MyNick", CURRENT_USER.nick);
            queueOutgoingPacket(ht);

            ht = new Hashtable<String, String>();
            ht.put("PacketTargetUser", remotePlayer);
            ht.put("MySuspendState", CURRENT_USER.suspended ? "1": "0");
            queueOutgoingPacket(ht);

            // Channel details are sent only when this user is in a known channel. The lock notice
            // follows the state packet only if the channel is currently locked.
            ChannelInfo channel = (CURRENT_USER.channel == null) ? null : findChannel(CURRENT_USER.channel);

            if(channel != null)
            {
                ht = new Hashtable<String, String>();
                ht.put("PacketTargetUser", remotePlayer);
                ht.put("ChannelJoined", channel.name);
                queueOutgoingPacket(ht);

                ht = new Hashtable<String, String>();
                ht.put("PacketTargetUser", remotePlayer);
                ht.put("ChannelState", channel.state+"");
                ht.put("ChannelChannelId", channel.name);
                ht.put("ChannelTag", channel.tag);
                queueOutgoingPacket(ht);

                if(channel.isChannelLocked())
                {
                    ht = new Hashtable<String, String>();
                    ht.put("PacketTargetUser", remotePlayer);
                    ht.put("ChannelLocked", channel.name);
                    queueOutgoingPacket(ht);
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    public static synchronized void onGeneralPacketReceived(String fromNode, List<byte[]> packets)
    {
        for(byte[] ba : packets)
        {
            // Null or empty byte arrays are skipped. Every other array becomes one Packet
            // attributed to fromNode.
            if(ba == null || ba.length == 0)
            {
                Debug.log("WTF? ba is null or length zero...");
                continue;
            }

            // Synchronized with getIncomingPacketsToProcess, so the add cannot race with the list
            // swap.
            sm_incomingPackets.add(new Packet(fromNode, ba));
        }
    }

    /**
     * One full update pass, in this order: expire locks, count down the verification timer, apply
     * incoming packets, reconcile with the server user list, run pending actions, send the
     * outgoing batch, then finish a self-quit. Packets queued by the earlier steps are all sent in
     * the same batch.
     */
    private static void onTrueUpdate(final int deltaMillis)
    {
        onUpdateBegin();

        // Vote replies are addressed by ChannelTargetUser and compared against this name. The
        // PacketTargetUser filter and the self-packet check use CURRENT_USER.node instead.
        String localUserNode = GluMagnet.getMyName();

        for(ChannelInfo channel : sm_channelList)
        {
            // When a lock has expired on a channel this client is still trying to join,
            // joinFailedCallback is called and the channel is unlocked. tryingToJoin itself is
            // left as it is here.
            if(channel.hasLockExpired())
            {
                // A join still waiting for its votes ends with the lock, and fails.
                if(channel.tryingToJoin)
                {
                    GluMagnetCallbacks.joinFailedCallback(channel.name);
                }
                channel.setChannelLocked(false);
            }
        }

        // verify the current user list / channel list every 60 seconds
        sm_userAndChannelVerificationTimer -= deltaMillis;

        // Asks the server for fresh user and joined-channel lists. The user list later reconciled
        // below is whatever onUserListFromServer was last given.
        if(sm_userAndChannelVerificationTimer <= 0)
        {
            // Reset to the full interval rather than adding it, so with deltaMillis larger than
            // the remaining time the excess is lost.
            sm_userAndChannelVerificationTimer = USER_AND_CHANNEL_VERIFICATION_TIMER;

            GluMagnet.getAllUsersAsync();
            GluMagnet.getJoinedChannelsAsync();
        }

        // incoming packets...
        for(Packet p : getIncomingPacketsToProcess())
        {
            // Packets from this client's own node are dropped before any user entry is looked up
            // or created.
            if(p.node.equals(CURRENT_USER.node))
            {
                Debug.log("Discarding packet sent to self.");
                continue;
            }

            Hashtable<String, String> reply = new Hashtable<String, String>();
            String nodeName = p.node;
            // Any sender not yet known is added with the default nick "Player", even if its packet
            // turns out to be addressed to someone else.
            UserInfo user = findUser(nodeName);

            if(user == null)
            {
                Debug.log("##############USERADD############## " + "Adding a new user to the list: " + nodeName);
                user = new UserInfo(nodeName, "Player");
                sm_userList.add(user);
            }

            // Metadata packets carry raw data after the key instead of key/value pairs.
            Hashtable<String, String> ht;
            char[] metadata = null;

            // Metadata is handled before the "~" tokenizer so its text may contain "~" or "=". A
            // dummy entry makes the "MyMetadata" handler below fire.
            if(p.data.startsWith("MyMetadata"))
            {
                ht = new Hashtable<String, String>();
                ht.put("MyMetadata", "filler");
                // Skips the key plus one separator character. For example, "MyMetadata=abc" gives
                // "abc". A bare "MyMetadata" gives an empty array, and "MyMetadataX" also gives an
                // empty array because substring(11) of an 11-character string is "".
                metadata = (p.data.length() > "MyMetadata".length())
                           ? p.data.substring("MyMetadata".length() + 1).toCharArray()
                           : new char[0];
            }
            else
            {
                ht = packetToStringHash(p.data);
            }

            Debug.log("~~~~~~~~~PACKET~~~~~~~~~ FROM " + p.node + ", Received incoming packet: " + p.data);

            // Packets without PacketTargetUser are broadcasts. Packets with a target other than
            // this node are skipped whole, so none of the handlers below see them.
            if((ht.get("PacketTargetUser") != null) && (! ht.get("PacketTargetUser").equals(CURRENT_USER.node)))
            {
                // addressed to another user; ignore.
                continue;
            }

            // Each handler below checks for its key in the same parsed table, so the order of the
            // if blocks is the order in which a packet's keys are applied.
            if(ht.get("UserState") != null)
            {
                assertDistinctProtocol();
                int userState = GluUtil.safeStringToInt(ht.get("UserState"));

                // A known state is stored on the user. The LOGGED_IN case also sends this client's
                // state, nick, suspend flag and channel to the newcomer. Unlisted values, and
                // USER_STATE_QUIT_GAME here, leave user.state unchanged.
                if(userState == USER_STATE_LOGGED_IN ||
                   userState == USER_STATE_MENUS ||
                   userState == USER_STATE_SINGLE_PLAYER ||
                   userState == USER_STATE_ONLINE_MP ||
                   userState == USER_STATE_BUSY ||
                   userState == USER_STATE_SEEKING_PLAYERS ||
                   userState == USER_STATE_LOCAL_MP)
                {
                    user.state = userState;

                    if(userState == USER_STATE_LOGGED_IN)
                    {
                        informNewUser(user);
                    }
                }
                else if(userState == USER_STATE_QUIT_GAME)
                {
                    // always remove a user from your user list when they've quit the game,
                    // after taking them out of their channel.
                    removeUserFromChannel(user);
                    removeUser(user);
                }
            }

            // A channel announcement must name the channel. Without "ChannelChannelId" the rest of
            // the packet is skipped through continue.
            if(ht.get("ChannelState") != null)
            {
                assertDistinctProtocol();
                int channelState = GluUtil.safeStringToInt(ht.get("ChannelState"));

                String useName = ht.get("ChannelChannelId");  // master name
                String useTag = ht.get("ChannelTag"); // master tag

                if(useName == null)
                {
                    GluMagnet.logUrgent("Invalid channel packet that does not include channel ID!");
                    continue;
                }

                // An unknown channel is created with the announced state and tag. A known one
                // takes the new state, and its tag is set only if it had none, so a tag once known
                // is never replaced.
                ChannelInfo channel = findChannel(useName);

                if(channel == null)
                {
                    Debug.log("##############CHANNELADD############## " + "Creating new channel: " + useName);
                    channel = new ChannelInfo(useName, channelState, useTag);

                    sm_channelList.add(channel);
                }
                else
                {
                    channel.state = channelState;

                    if(channel.tag == null)
                    {
                        channel.tag = useTag;
                    }
                }
            }

            // gotta be able to broadcast "YES" if necessary
            if(ht.get("ChannelWantToJoin") != null)
            {
                assertDistinctProtocol();
                // Members vote only on requests for the channel they are in. Other clients ignore
                // the request.
                String channelName = ht.get("ChannelWantToJoin");

                // should only be reacting when this is your channel!
                if(CURRENT_USER.channel != null && CURRENT_USER.channel.equals(channelName))
                {
                    ChannelInfo channel = findChannel(channelName, true);

                    // YES while the locally counted members are below GluMagnet.MAX_CHANNEL_SIZE,
                    // NO otherwise. The answer is addressed to the requester through
                    // ChannelTargetUser and goes out once all of this packet's handlers have run.
                    if(channel.getUserCount() < GluMagnet.MAX_CHANNEL_SIZE)
                    {
                        reply.put("ChannelJoinYes", channelName);
                    }
                    else
                    {
                        reply.put("ChannelJoinNo", channelName);
                    }
                    reply.put("ChannelTargetUser", nodeName);
                }
            }

            if(ht.get("ChannelJoinYes") != null)
            {
                assertDistinctProtocol();
                String channelName = ht.get("ChannelJoinYes");

                // Only votes addressed to this client count, and only while a join request for
                // that channel is open.
                if(ht.get("ChannelTargetUser") != null && ht.get("ChannelTargetUser").equals(localUserNode))
                {
                    ChannelInfo channel = findChannel(channelName, true);

                    if(channel.tryingToJoin)
                    {
                        channel.myYesVoteCount++;

                        Debug.log("Received a YES vote from: " + nodeName + "   " + channel.myYesVoteCount + " total, " + channel.getUserCount() + " needed.");

                        // The join completes when the YES votes equal the local member count. For
                        // example, with 2 members the second YES triggers the join. Because
                        // hardChannelJoin increments the count, a duplicate later vote does not
                        // match again.
                        if(channel.myYesVoteCount == channel.getUserCount())
                        {
                            // Joins locally with peerVote=true, which broadcasts "ChannelJoined"
                            // and "ChannelUnlocked", and then asks GluMagnet to join the
                            // underlying channel.
                            hardChannelJoin( findChannel(channelName, true), true );

                            GluMagnet.forceJoinChannel(channelName);
                            channel.tryingToJoin = false;
                        }
                    }
                }
            }

            if(ht.get("ChannelJoinNo") != null)
            {
                Debug.log("Received a NO vote from: " + nodeName);

                assertDistinctProtocol();
                String channelName = ht.get("ChannelJoinNo");

                // Vote replies are filtered here by ChannelTargetUser, which is separate from the
                // PacketTargetUser filter above.
                if(ht.get("ChannelTargetUser") != null && ht.get("ChannelTargetUser").equals(localUserNode))
                {
                    ChannelInfo channel = findChannel(channelName, true);

                    // A single NO vote aborts the join, resets the vote count and releases the
                    // lock set when the join was requested.
                    channel.tryingToJoin = false;
                    channel.myYesVoteCount = 0;
                    channel.setChannelLocked(false);
                    // Broadcast so every peer drops the lock that the original join request set.
                    reply.put("ChannelUnlocked", channelName);
                    GluMagnetCallbacks.joinFailedCallback(channelName);
                }
            }

            // This user says that they joined a channel...
            if(ht.get("ChannelJoined") != null)
            {
                assertDistinctProtocol();
                String channelName = ht.get("ChannelJoined");

                // A user reporting a new channel is taken out of the old one first, so the old
                // channel's count goes down before the new one's goes up.
                if((user.channel != null) && (! user.channel.equals(channelName)))
                {
                    Debug.log("Removing user from their old channel. " + user.node + " from " + user.channel);
                    removeUserFromChannel(user);
                }

                // addUserToChannel ignores a report for the channel the user is already in, so
                // repeated announcements do not raise the count.
                addUserToChannel(user, channelName);
            }

            // This user says that they are leaving a channel...
            if(ht.get("ChannelLeft") != null)
            {
                assertDistinctProtocol();
                String channelName = ht.get("ChannelLeft");

                // A leave notice for a channel other than the user's current one is ignored.
                if((user.channel != null) && (user.channel.equals(channelName)))
                {
                    removeUserFromChannel(user);
                }
            }

            // Lock and unlock notices apply only to channels already known. They never create
            // entries.
            if(ht.get("ChannelLocked") != null)
            {
                assertDistinctProtocol();
                String channelName = ht.get("ChannelLocked");
                ChannelInfo channel = findChannel(channelName);

                if(channel != null)
                {
                    channel.setChannelLocked(true);
                }
                else
                {
                    Debug.log("Lock received for unknown channel: " + channelName);
                }
            }

            if(ht.get("ChannelUnlocked") != null)
            {
                assertDistinctProtocol();
                String channelName = ht.get("ChannelUnlocked");
                ChannelInfo channel = findChannel(channelName);

                if(channel != null)
                {
                    channel.setChannelLocked(false);
                }
                else
                {
                    Debug.log("Unlock received for unknown channel: " + channelName);
                }
            }

            // The nick is replaced as received, even with an empty string.
            if(ht.get("MyNick") != null)
            {
                assertDistinctProtocol();
                String oldNick = user.nick;
                user.nick = ht.get("MyNick");
                Debug.log("Nick change for " + user.node + ": " + user.nick + " (was " + oldNick + ")");
            }

            if(ht.get("MySuspendState") != null)
            {
                assertDistinctProtocol();
                int suspendState = GluUtil.safeStringToInt(ht.get("MySuspendState"));

                // Only "1" means suspended. Any other value clears the flag.
                user.suspended = (suspendState == 1);
            }

            // Stores the raw characters that were cut out before parsing. The array may be empty.
            if(ht.get("MyMetadata") != null)
            {
                assertDistinctProtocol();
                if(metadata == null)
                {
                    Debug.log("Metadata is null when trying to set, for user: " + user.nick + " / " + user.node);
                }

                user.metadata = metadata;
            }

            // Finally! Send out all of the packets we accumulated to respond to the incoming packet.
            if(reply.size() > 0)
            {
                // All replies built for this packet go out as one combined packet, such as a vote
                // with its ChannelTargetUser, or a NO result with ChannelUnlocked.
                queueOutgoingPacket(reply);
            }

            // Clears the one-message-per-packet check before the next packet.
            sm_distinctProtocolTypeUsed = false;
        }

        // ------------------------------------------------------------------------

        // Compare the user list from the server against our current user list.
        // Users that aren't in it are assumed to be gone, and users that only
        // the server knows about are added.
        if(sm_userListFromServer != null)
        {
            // Users the server does not list are dropped, after their channel's count is
            // decreased. Users only the server lists are added. For example, local {a,b} against
            // server {b,c,self} removes a and adds c.
            boolean foundTheLostSheep = false;

            // Make sure that all the users in your list are valid.
            for(UserInfo myCurrentUser : new ArrayList<UserInfo>(sm_userList))
            {
                // Iterates over a copy because removeUser changes sm_userList. Iterating the live
                // list while removing would throw ConcurrentModificationException.
                foundTheLostSheep = false;

                for(String userOnServer : sm_userListFromServer)
                {
                    if(userOnServer.equals(myCurrentUser.node))
                    {
                        foundTheLostSheep = true;
                        break;
                    }
                }
                
                if(!foundTheLostSheep)
                {
                    removeUserFromChannel(myCurrentUser);
                    removeUser(myCurrentUser);
                }
            }

            // Make sure that all users on the server are in your list.
            for(String userOnServer : sm_userListFromServer)
            {
                // The inner loop ends before any add, so adding to sm_userList here does not
                // disturb an ongoing iteration.
                foundTheLostSheep = false;

                for(UserInfo myCurrentUser : sm_userList)
                {
                    if(userOnServer.equals(myCurrentUser.node))
                    {
                        foundTheLostSheep = true;
                        break;
                    }
                }

                // This client's own node is never added as a remote user.
                if(!foundTheLostSheep && !userOnServer.equals(CURRENT_USER.node))
                {
                    Debug.log("##############USERADD############## NOTE: Previously undetected user " + userOnServer + " just added.");
                    UserInfo sheep = new UserInfo(userOnServer, "Player");
                    // Users found this way get state BUSY and nick "Player". Their informed flag
                    // is not set here, so informNewUser can still reach them later.
                    sheep.state = USER_STATE_BUSY;
                    sm_userList.add(sheep);
                }
            }

            // The server list is used once. Without a new list, reconciliation does not run again.
            sm_userListFromServer = null;
        }

        // ------------------------------------------------------------------------

        boolean selfQuit = false;

        // Each action may fill ht. A non-empty ht is queued as one packet after the branch, and
        // some branches queue an extra packet of their own first.
        for(PendingAction current : getPendingActions())
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();

            // A join request fails at once if the channel is unknown or already full. Otherwise
            // the channel is marked as being joined and locked locally, and two broadcasts go out:
            // the request and the lock.
            if(current.action == PENDING_ACTION_REQUEST_JOIN_CHANNEL)
            {
                ChannelInfo channel = findChannel(current.sParam);

                if(channel == null || channel.getUserCount() >= GluMagnet.MAX_CHANNEL_SIZE)
                {
                    GluMagnetCallbacks.joinFailedCallback(current.sParam);
                }
                else
                {
                    channel.tryingToJoin = true;
                    ht.put("ChannelWantToJoin", current.sParam);
                    queueOutgoingPacket(ht);

                    ht = new Hashtable<String, String>();
                    // The lock notice is a separate packet because receivers allow only one
                    // message kind per packet.
                    channel.setChannelLocked(true);
                    ht.put("ChannelLocked", current.sParam);
                }
            }
            else if(current.action == PENDING_ACTION_LEAVE_CHANNEL)
            {
                ChannelInfo channel = findChannel(current.sParam);

                // Leaving is honoured only for the channel this user is currently in. Membership
                // and count are cleared locally before "ChannelLeft" is broadcast.
                if(channel != null &&
                   CURRENT_USER.channel != null && channel.name.equals(CURRENT_USER.channel))
                {
                    CURRENT_USER.channel = null;
                    channel.decUserCount();
                    ht.put("ChannelLeft", channel.name);
                }
            }
            else if(current.action == PENDING_ACTION_USER_STATE_CHANGE)
            {
                // A state is broadcast only when it actually changes, so repeating the same state
                // sends nothing.
                if(CURRENT_USER.state != current.iParam)
                {
                    CURRENT_USER.state = current.iParam;
                    ht.put("UserState", CURRENT_USER.state+"");
                }
            }
            else if(current.action == PENDING_ACTION_CLOSE_CHANNEL)
            {
                // Open and close apply only to the user's current channel.
                // outgoingChannelStateChange updates the local state and broadcasts it.
                ChannelInfo channel = findChannel(current.sParam);

                if(channel != null &&
                   CURRENT_USER.channel != null && channel.name.equals(CURRENT_USER.channel))
                {
                    outgoingChannelStateChange(channel, CHANNEL_STATE_CLOSED);
                }
            }
            else if(current.action == PENDING_ACTION_OPEN_CHANNEL)
            {
                ChannelInfo channel = findChannel(current.sParam);

                if(channel != null &&
                   CURRENT_USER.channel != null && channel.name.equals(CURRENT_USER.channel))
                {
                    outgoingChannelStateChange(channel, CHANNEL_STATE_OPEN);
                }
            }
            else if(current.action == PENDING_ACTION_CREATE_CHANNEL)
            {
                String cname = null;

                // While GluMagnet is unavailable, the creation callback reports the UNAVAILABLE
                // result with a placeholder name and nothing is created. continue skips queueing
                // ht, which is still empty at this point.
                if(!GluMagnet.CURRENTLY_AVAILABLE)
                {
                    GluMagnetCallbacks.channelCreationCallback("doesnteventexistyet", GluMagnetCallbacks.CHANNEL_CREATE_RESULT_UNAVAILABLE);
                    Debug.log("Attempted to create channel while unavailable...");
                    continue;
                }

                // Channels are named after the creator's node, so one user normally owns at most
                // one such name.
                cname = "CHANNEL-" + CURRENT_USER.node;
                ChannelInfo existingChannel = findChannel(cname);

                if(existingChannel != null)
                {
                    Debug.log("WARNING: Attempting to create channel that already exists!");
                    // If the user is already in that channel, only log lines result. No join and
                    // no callback happen.
                    if(CURRENT_USER.channel != null && existingChannel.name.equals(CURRENT_USER.channel))
                    {
                        Debug.log("...that this user is also in already.");
                    }
                    else
                    {
                        Debug.log("...that the user is not in. Their old channel must be lingering. Creating a channel with a random ID.");
                        // A leftover channel with the same name forces a new name with a random
                        // number appended, for example "CHANNEL-n1" becoming "CHANNEL-n1" followed
                        // by digits.
                        cname = "CHANNEL-" + CURRENT_USER.node + GluUtil.getRandomInt(Integer.MAX_VALUE);
                        ChannelInfo newChannel = findChannel(cname, true);
                        newChannel.tag = current.sParam;

                        // The creator joins without a vote. The broadcasts announce the join and
                        // mark the channel OPEN, and GluMagnet then joins the underlying channel.
                        hardChannelJoin(newChannel);
                        GluMagnet.forceJoinChannel(cname);
                    }

                }
                else
                {
                    Debug.log("Creating channel with same name as this user's node: " + CURRENT_USER.node);
                    ChannelInfo newChannel = findChannel(cname, true);
                    newChannel.tag = current.sParam;

                    hardChannelJoin(newChannel);
                    GluMagnet.forceJoinChannel(cname);
                }
            }
            else if(current.action == PENDING_ACTION_JOIN_CHANNEL)
            {
                // Clears the vote bookkeeping for a finished join and broadcasts the join. The
                // unlock follows as a separate packet at the end of the branch.
                ChannelInfo channel = findChannel(current.sParam);

                if(channel != null)
                {
                    Debug.log("Notifying peers that I joined: " + current.sParam);
                    channel.tryingToJoin = false;
                    channel.myYesVoteCount = 0;

                    ht.put("ChannelJoined", channel.name);
                    queueOutgoingPacket(ht);

                    ht = new Hashtable<String, String>();

                    ht.put("ChannelUnlocked", channel.name);
                }
                else
                {
                    Debug.log("WTF? Channel went away after everyone let me in. :(   (" + current.sParam + ")");
                }
            }
            else if(current.action == PENDING_ACTION_OTHER_USER_LEFT_CHANNEL)
            {
                // Both the channel and the user must be known, and the user must actually be in
                // that channel, before the count is decreased.
                ChannelInfo channel = findChannel(current.sParam);
                UserInfo user = findUser(current.sParam2);

                // possible cause for crash if params are invalid (can't be null)
                if(channel != null && user != null)
                {
                    // Only make a user leave a channel they are actually in.
                    if((user.channel != null) && user.channel.equals(channel.name))
                    {
                        Debug.log("User " + current.sParam2 + " left channel " + current.sParam);
                        user.channel = null;
                        channel.decUserCount();
                    }
                    else
                    {
                        Debug.log("User " + current.sParam2 + " is not in channel " + current.sParam + ". (outdated info? this is normal)");
                    }
                }
                else
                {
                    Debug.log("Invalid or outdated user leave info: channel=" + current.sParam + " / user=" + current.sParam2);
                }
            }
            else if(current.action == PENDING_ACTION_BROADCAST_NICK)
            {
                Debug.log("Posting my nick: " + CURRENT_USER.nick);
                // Broadcasts the current nick with no further change.
                ht.put("MyNick", CURRENT_USER.nick);
            }
            else if(current.action == PENDING_ACTION_SUSPEND)
            {
                // iParam is sent unchanged, and only 1 marks this client as suspended locally.
                // Receivers apply the same rule.
                ht.put("MySuspendState", current.iParam+"");
                CURRENT_USER.setSuspended(current.iParam == 1);
            }
            else if(current.action == PENDING_ACTION_LOGGED_IN)
            {
                // Broadcasts the LOGGED_IN state without changing CURRENT_USER.state. Peers
                // receiving it run informNewUser and send this client their own state, nick and
                // channel.
                ht.put("UserState", USER_STATE_LOGGED_IN+"");
            }
            else if(current.action == PENDING_ACTION_USER_JOINED_MAGNET)
            {
                UserInfo user = findUser(current.sParam);

                // An already known user is left alone. A new one is added and sent this client's
                // details at once.
                if(user == null)
                {
                    Debug.log("##############USERADD############## " + "Adding a new user to the list (as pending action): " + current.sParam);
                    user = new UserInfo(current.sParam, "Player");
                    sm_userList.add(user);
                    informNewUser(user);
                }
            }
            else if(current.action == PENDING_ACTION_USER_LEFT_MAGNET)
            {
                // The user leaves their channel, so its count drops, and is then removed from the
                // list. An unknown node is ignored.
                UserInfo remove = findUser(current.sParam);

                if(remove != null)
                {
                    if(remove.channel != null)
                    {
                        Debug.log("Removing user " + current.sParam + " from channel " + remove.channel);
                        removeUserFromChannel(remove);
                    }

                    Debug.log("Removing user via pending action: " + current.sParam);
                    removeUser(remove);
                }
            }
            else if(current.action == PENDING_ACTION_SELF_QUIT)
            {
                // Only flagged here. The destroy happens after this update's packets are sent.
                selfQuit = true;
            }
            else if(current.action == PENDING_ACTION_BROADCAST_MY_METADATA)
            {
                if(CURRENT_USER.metadata == null)
                {
                    Debug.log("Tried to report my metadata, but it's null!");
                }
                else
                {
                    // The metadata chars go into a single-key table, so the packet reads
                    // "MyMetadata=" followed by them, which matches how receivers strip the key
                    // and one separator.
                    String metadata = new String(CURRENT_USER.metadata);
                    ht.put("MyMetadata", metadata);
                    Debug.log("Reporting my metadata, which is: " + metadata);
                    Debug.log("Keep in mind that metadata must be ASCII.");
                }
            }

            // Finally! Send out all of the packets we accumulated to respond to the pending action.
            if(ht.size() > 0)
            {
                queueOutgoingPacket(ht);
            }
        }

        // ------------------------------------------------------------------------
        // This is where the actual end of the update happens.

        // Accumulated outgoing packets...?
        ArrayList<byte[]> packets = getOutgoingPacketsToProcess();
        {
            // Everything queued since the previous swap is sent in one call, including packets
            // queued by other threads during this update.
            if(packets.size() > 0)
            {
                Debug.log(packets.size() +" packets to post...");
                GluMagnet.sendPublicChannelPacket(packets);
            }
        }
        // Clears the distinct-protocol flag, which an early continue may have left set.
        onUpdateEnd();

        // ------------------------------------------------------------------------

        if(selfQuit)
        {
            // Destroy only after the pending quit packets of this update have been sent,
            // so they don't linger in the outgoing packet queue.
            GluMagnet.completeDestroy();
        }

        // ------------------------------------------------------------------------
    }

    /**
     * Entry point for each tick, with deltaMillis as the time since the last call. Any Exception
     * is logged and stops the rest of that pass. Queues already swapped out are not revisited, and
     * the next call starts from the queues as they then stand.
     */
    public static void onUpdate(final int deltaMillis)
    {
        // safety against crashes
        try
        {
            onTrueUpdate(deltaMillis);
        }
        catch (Exception e)
        {
            Debug.log("!!!!!!!!!!!!!!!!!!!!!!!!ERROR!!!!!!!!!!!!!!!!!!!!!!!!!" +
                            ": Something went horribly wrong.");
            e.printStackTrace();
        }
    }
   
    /**
     * Starts each pass with the one-message-per-packet flag cleared.
     */
    public static void onUpdateBegin()
    {
        sm_distinctProtocolTypeUsed = false;
    }

    public static void onUpdateEnd()
    {
        sm_distinctProtocolTypeUsed = false;
    }
    
    /**
     * Only stores the list. The next update compares it with sm_userList and then discards it.
     */
    public static void onUserListFromServer(ArrayList<String> al)
    {
        sm_userListFromServer = al;
    }

    /**
     * Delegates entirely, so the channel's state is updated before the broadcast.
     */
    private static void outgoingChannelStateChange(ChannelInfo channel, int newState)
    {
        //channel.state is now handled in the function.
        doOutgoingChannelStateChange(channel, newState);
    }

    // ------------------------------------------------------------------------

    public static Hashtable<String, String> packetToStringHash(String s)
    {
        // Parses "k1=v1~k2=v2" into a table. For example, "ChannelState=2~ChannelTag=" gives
        // ChannelState to "2" and ChannelTag to "".
        try
        {
            Hashtable<String, String> storage = new Hashtable<String, String>();

            for(String pair : GluUtil.simpleTokenizer(s, "~"))
            {
                int equ = pair.indexOf("=");

                // A token without "=" (index -1) or with an empty key (index 0) stops parsing.
                // Pairs read before it are kept and the rest are dropped.
                if(equ <= 0)
                {
                    Debug.log("WARNING: Got invalid kv pair in packet... " + pair + "    /    " + s);
                    break;
                }

                String key = pair.substring(0, equ);
                // A trailing "=" gives an empty value rather than an exception.
                String value = ((equ + 1) >= pair.length()) ? "" : pair.substring(equ+1);

                storage.put(key, value);
            }

            return storage;
        }
        catch(Exception e)
        {
            // Any exception during parsing yields an empty table, which no handler reacts to.
            return new Hashtable<String, String>();
        }
    }

    // ------------------------------------------------------------------------

    public static synchronized void queueOutgoingPacket(String data)
    {
        // Synchronized with getOutgoingPacketsToProcess, so the packet lands in exactly one send
        // batch.
        sm_outgoingPackets.add( GluUtil.stringToByteArray(data) );
    }

    public static void queueOutgoingPacket(Hashtable<String, String> ht)
    {
        // An empty table sends nothing. This lets callers pass a table that no branch filled.
        if(ht.size() > 0)
        {
            String assembledString = "";
            boolean firstKey = true;

            // Pairs follow Hashtable key iteration order, which is unspecified. Receivers rely
            // only on the keys, not on their order.
            for(String key : ht.keySet())
            {
                if(firstKey)
                {
                    assembledString = key + "=" + ht.get(key);
                }
                else
                {
                    assembledString += "~" + key + "=" + ht.get(key);
                }

                firstKey = false;
            }

            Debug.log("~~~~~~~~~PACKET~~~~~~~~~ Queueing outgoing packet: " + assembledString);

            // Joined with "~" and "=" exactly as packetToStringHash splits them. A key or value
            // containing either character would therefore be misread, which is why metadata
            // bypasses this format on the receiving side.
            queueOutgoingPacket(assembledString);
        }
    }

    // ------------------------------------------------------------------------

    public static void removeChannel(ChannelInfo channelToRemove)
    {
        // Removes by identity, not by name. Only the first match is removed, and users still
        // naming this channel keep their channel field.
        boolean removeResult = false;

        Debug.log("Removing channel from list: " + channelToRemove.name);

        for(int y = 0; y < sm_channelList.size(); y++)
        {
            if(sm_channelList.get(y) == channelToRemove)
            {
                removeResult = true;
                sm_channelList.remove(y);
                break;
            }
        }

        Debug.log("Removal " + (removeResult ? "succeeded" : "failed"));
    }

    // ------------------------------------------------------------------------

    public static void removeUser(UserInfo user)
    {
        // Removes by identity. Only the first occurrence is removed, and a user not in the list
        // leaves it unchanged.
        Debug.log("Removing user from list: " + user.node);

        for(int y = 0; y < sm_userList.size(); y++)
        {
            if(sm_userList.get(y) == user)
            {
                sm_userList.remove(y);
                break;
            }
        }
    }

    // ------------------------------------------------------------------------

    // Detaches the user from their channel; the channel loses one member.
    public static void removeUserFromChannel(UserInfo user)
    {
        // If the named channel is not known, user.channel stays set and no count changes.
        if(user.channel != null)
        {
            ChannelInfo channel = findChannel(user.channel);

            if(channel != null)
            {
                user.channel = null;
                channel.decUserCount();
            }
        }
    }

    // ------------------------------------------------------------------------

    public static void reportChannelsImmediately()
    {
        // Reports every channel currently known, including closed or locked ones, through one
        // callback each.
        for(ChannelInfo ci : sm_channelList)
        {
            GluMagnetCallbacks.channelInfoCallback(ci.name, ci.tag, ci.state, ci.isChannelLocked(), ci.getUserCount());
        }
    }

    // ------------------------------------------------------------------------

    public static void reportSelfUserInfo()
    {
        // The final argument 1 marks this report as the local user. reportUsersImmediately passes
        // 0 for others.
        GluMagnetCallbacks.userInfoCallback(CURRENT_USER.node, CURRENT_USER.state, CURRENT_USER.nick, CURRENT_USER.channel, CURRENT_USER.suspended, 1);
    }

    // ------------------------------------------------------------------------

    public static void reportUsersImmediately()
    {
        // Reports remote users first and then the local user, so the last callback of a batch is
        // always the self report.
        for(UserInfo u : sm_userList)
        {
            GluMagnetCallbacks.userInfoCallback(u.node, u.state, u.nick, u.channel, u.suspended, 0);
        }

        reportSelfUserInfo();
    }

    // ------------------------------------------------------------------------

    public static void resetAllStatics()
    {
        // CURRENT_USER is final, so it is reset in place rather than replaced. Code holding a
        // reference to it sees the reset.
        CURRENT_USER.reset("node", "Player");
        // Fresh lists replace the old ones. Batches already handed out by the get* methods are not
        // affected.
        sm_userList = new ArrayList<UserInfo>();
        sm_channelList = new ArrayList<ChannelInfo>();
        sm_pendingActions = new ArrayList<PendingAction>();
        sm_incomingPackets = new ArrayList<Packet>();
        sm_outgoingPackets = new ArrayList<byte[]>();

        sm_sendOutgoingPacketsAt = System.currentTimeMillis();
        sm_userAndChannelVerificationTimer = USER_AND_CHANNEL_VERIFICATION_TIMER;
        sm_userListFromServer = null;

        sm_distinctProtocolTypeUsed = false;
    }

//---------------------------------------------------------------------------
};
