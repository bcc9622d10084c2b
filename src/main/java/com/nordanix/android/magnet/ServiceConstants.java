package com.nordanix.android.magnet;

import com.samsung.chord.ChordManager;

/**
 * Constants shared by the MAGNET service.
 */
public class ServiceConstants
{
	/**
	 * Largest long value, so no millisecond time can exceed it.
	 */
	static final public long END_OF_TIME = Long.MAX_VALUE;

	/**
	 * These boolean flags are compile-time constants, so other classes inline them when compiled.
	 * Changing one needs those classes recompiled, and branches guarded by a false flag are left
	 * out.
	 */
	public static final boolean PLUGIN_DISABLED = false;

	/**
	 * Enables standard log statements
	 */
	public static final boolean SPAM = true;

	/**
	 * Whether to "merge" packets to the public channel, combining them if more
	 * than one "looks ready".
	 */
	static final public boolean COMBINE_PUBLIC_CHANNEL_PACKETS = false;

	/**
	 * A string that is placed before MAGNET channel IDs.
	 */
	static final public String CHANNEL_ID_PREFIX = "CHANNEL-";

	/**
	 * Timeout used when joining a channel.
	 */
	static final public long CHANNEL_JOIN_TIMEOUT = 5000;

	/**
	 * Delay used before retrying.
	 */
	static final public int RETRY_DELAY = 5000;

	/**
	 * Whether or not to use the delay-reporting join-channel method
	 */
	static final public boolean USE_DELAY_REPORTING_JOIN_CHANNEL = false;

	/**
	 * Base name for the public channel
	 */
	static final public String base_PUBLIC_MAGNET_CHANNEL = "pub";

	/**
	 * The name of the MAGNET public channel
	 */
	static public String PUBLIC_MAGNET_CHANNEL = base_PUBLIC_MAGNET_CHANNEL;

	static public final boolean USE_SEND_DATA_TO_ALL = true;

	/**
	 * Protocol key, value seperator
	 */
	public static final String PROTOCOL_KV_SEPARATOR = "=";
	/**
	 * Protocol property separator
	 */
	public static final String PROTOCOL_PROPERTY_SEPARATOR = "~";
	/**
	 * Prefix for broadcast packet with nick
	 */
	public static final String PROTOCOL_BROADCAST_NICK = "MyNick";
	/**
	 * Prefix for packet to target user
	 */
	public static final String PROTOCOL_PACKET_TARGET_USER = "PacketTargetUser";
	/**
	 * Prefix for join channel yes message
	 */
	public static final String PROTOCOL_CHANNEL_JOIN_YES = "ChannelJoinYes";
	/**
	 * Prefix for join channel no message
	 */
	public static final String PROTOCOL_CHANNEL_JOIN_NO = "ChannelJoinNo";
	/**
	 * Prefix that identifies the target user
	 */
	public static final String PROTOCOL_CHANNEL_TARGET_USER = "ChannelTargetUser";
	/**
	 * Prefix that identifies user ids
	 */
	public static final String PROTOCOL_CHANNEL_USER_ID = "ChannelUserId";
	/**
	 * Prefix that identifies channel tags
	 */
	public static final String PROTOCOL_CHANNEL_TAG = "ChannelTag";
	/**
	 * Prefix that identifies requests to join
	 */
	public static final String PROTOCOL_CHANNEL_WANT_TO_JOIN = "ChannelWantToJoin";
	/**
	 * Prefix that identifies leaving the channel
	 */
	public static final String PROTOCOL_CHANNEL_LEFT = "ChannelLeft";
	/**
	 * Prefix that identifies user metadata
	 */
	public static final String PROTOCOL_MY_METADATA = "MyMetadata";
	/**
	 * Prefix that identifies user suspended state
	 */
	public static final String PROTOCOL_USER_SUSPENDED = "MySuspendState";
	/**
	 * Prefix that identifies a host's room state
	 */
	public static final String PROTOCOL_CHANNEL_STATE = "ChannelState";
	/**
	 * Prefix that identifies the room as unlocked
	 */
	public static final String PROTOCOL_CHANNEL_UNLOCKED = "ChannelUnlocked";
	/**
	 * Prefix that identifies the room as locked
	 */
	public static final String PROTOCOL_CHANNEL_LOCKED = "ChannelLocked";
	/**
	 * Prefix that identifies the channel id
	 */
	public static final String PROTOCOL_CHANNEL_CHANNEL_ID = "ChannelChannelId";
	/**
	 * Prefix that identifies the user with channel state
	 */
	public static final String PROTOCOL_CHANNEL_JOINED = "ChannelJoined";
	/**
	 * Prefix that identifies the user with user state
	 */
	public static final String PROTOCOL_USER_STATE = "UserState";
	/**
	 * Prefix that identifies the user with user state metadata
	 */
	public static final String PROTOCOL_USER_STATE_METADATA = "UserStateMeta";

	public static final boolean UNITY_HACK = true;

	/**
	 * Turns an error code into a name for logs and never returns null. ChordManager's ERROR_
	 * codes have names. Any other value, negatives included, gives "UNKNOWN (code)", e.g. -4
	 * gives "UNKNOWN (-4)".
	 */
	public static String errorCodeToString(int code)
	{
		// Each branch tests one exact value, so the order of the checks does not matter.
		if(code == ChordManager.ERROR_NONE)
			return "ERROR_NONE";
		else if(code == ChordManager.ERROR_FAILED)
			return "ERROR_FAILED";
		else if(code == ChordManager.ERROR_INVALID_INTERFACE)
			return "ERROR_INVALID_INTERFACE";
		else if(code == ChordManager.ERROR_INVALID_PARAM)
			return "ERROR_INVALID_PARAM";
		else if(code == ChordManager.ERROR_INVALID_STATE)
			return "ERROR_INVALID_STATE";
		else
			return "UNKNOWN (" + code + ")";
	}
}
