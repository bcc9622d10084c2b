package com.nordanix.android.magnet;

/**
 * This is a class which is used to call back into JNI
 */
public class GluMagnetCallbacks {
	/**
	 * These codes are forwarded unchanged to native code as the "result" of
	 * channelCreationCallback.
	 */
	public static final int CHANNEL_CREATE_RESULT_SUCCESS = 1;
	public static final int CHANNEL_CREATE_RESULT_UNAVAILABLE = 2;
	public static final int CHANNEL_CREATE_RESULT_FAILURE_UNKNOWN = 3;
	
	/**
	 * This callback occurs whenever a channel is attempted to be created (or lost). This signals, for instance, that
	 * your public channel is actually usable. Use the result code to decide on action.
	 * @param name The name of the channel that was attempted to be created.
	 * @param result The resulting code of the operation.
	 */
	public static void channelCreationCallback(String name, int result) {
		Debug.log("channelCreationCallback(" + name + ", " + result + ")");
		// Native callbacks take char arrays, so every String is converted first; the name is
		// converted even when it is null.
		GluJNI.channelCreationCallback(GluUtil.stringToNativeCharArray(name), result);
	}

	/**
	 * This callback occurs when users leave the current channel and the channel is egligible for deletion.
	 */
	public static void channelEmptyCallback() {
		Debug.log("channelEmptyCallback()");
		GluJNI.channelEmptyCallback();
	}

	/**
	 * This callback occurs when the current channel becomes full (no more users can join).
	 */
	public static void channelFullCallback() {
		Debug.log("channelFullCallback()");
		GluJNI.channelEmptyCallback();
	}

	/**
	 * This callback occurs when the current channel information has been received (or updated).
	 * @param name The name of the channel.
	 * @param owner The owner of the channel.
	 * @param userCount The count of the users that are present.
	 * @param hasPassword The status of the password (whether the channel is locked).
	 * @param maxUserCount The maximum amount of users that the channel will support. If there can be an unlimited
	 * amount of users, this is -1.
	 */
	public static void channelInfoCallback(String name, String owner, int userCount,
			boolean hasPassword, int maxUserCount) {
		// A null owner is sent as "unknown". hasPassword crosses as 1 or 0, and -1 for
		// maxUserCount means unlimited.
		GluJNI.channelInfoCallback(GluUtil.stringToNativeCharArray(name), 
				GluUtil.stringToNativeCharArray(owner == null ? "unknown" : owner), userCount, hasPassword ? 1 : 0, maxUserCount);
	}
	/**
	 * This callback occurs whenever a user either joins or leaves the current channel.
	 * @param userCount Total amount of users in the current channel.
	 */
	public static void channelUserCountCallback(int userCount) {
		Debug.log("channelUserCountCallback(" + userCount + ")");
		GluJNI.channelUserCountCallback(userCount);
	}
	
	/**
	 * This callback occurs when the current attempt to join a channel (by name) has failed.
	 * @param channelName The name of the channel that failed to join (if this was a password join and it came back with
	 * a password-specific error message, it's treated as a normal join where error codes are handled)
	 */
	public static void joinFailedCallback(String channelName) {
		Debug.log("joinFailedCallback(" + channelName + ")");
		GluJNI.joinFailedCallback(GluUtil.stringToNativeCharArray(channelName));
	}

	/**
	 * This callback occurs whenever a packet is received via Chord and is ready to be processed.
	 * @param orig The raw packet.
	 * @param who The node of who sent the packet.
	 */
	public static void onIncomingRawPacket(byte[] orig, String who) {
		// orig.length is read only when spam logging is on; the native call always receives the
		// array as given.
		if(Debug.DEBUG_SPAM)
			Debug.log("onIncomingRawPacket(" + orig.length + ", " + who + ")");
		GluJNI.onIncomingRawPacket(orig, GluUtil.stringToNativeCharArray(who));
	}

	/**
	 * Only version may be null and then passes through as null; name and disp are always
	 * converted. isMM crosses as 1 or 0.
	 */
	public static void userInfoCallback(String name, int num, String disp, String version, boolean isMM, int apiVersion) {
		GluJNI.userInfoCallback(GluUtil.stringToNativeCharArray(name), num, GluUtil.stringToNativeCharArray(disp),
				version == null ? null : GluUtil.stringToNativeCharArray(version), isMM ? 1 : 0, apiVersion);
	}
}
