package com.nordanix.android.magnet;

public class GluJNI {
	public static native void channelCreationCallback(char[] name, int result);

	public static native void channelEmptyCallback();

	public static native void channelInfoCallback(char[] name, char[] owner, int userCount, int hasPassword, int maxUserCount);

	public static native void channelUserCountCallback(int userCount);

	public static native void getUserMetadataCallback(char[] metadata);

	/**
	 * Worked values: c holds 'A' through 'X' at indices 0 to 23, then NUL at index 24. b holds 0
	 * to 24, except index 10, which is forced to 0.
	 */
	public static void jniTest() {
		byte[] b = new byte[25];
		char[] c = new char[25];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)i;
			c[i] = (char)(i + 65); //begins at A
		}
		b[10] = (byte)'\0'; //still set to 0 (indicates a weird string but fine)
		c[24] = '\0';
		jniTestCallback(b, c);
	}

	public static native void jniTestCallback(byte[] byteArr, char[] charArr);

	public static native void joinFailedCallback(char[] name);

	private static native void magnetAvailability(boolean isOkay);

	public static native void magnetInvalid();

	public static native void onIncomingRawPacket(byte[] b, char[] who);

	/**
	 * This is called when chord availability changes (e.g. Wi-Fi becomes usable or unusable).
	 */
	public static void onMagnetAvailabilityChanged(boolean isOkay) {
		Debug.log("Availability changed, is now: " + (isOkay ? "available" : "unavailable"));
		GluMagnet.CURRENTLY_AVAILABLE = isOkay;
		//if this is switching to ok, then refresh node information
		if(isOkay) {
			GluMagnet.refreshUserNode();
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_LOGGED_IN, -1));
		}
		magnetAvailability(isOkay);
	}

	public static native void userInfoCallback(char[] name, int num, char[] disp, char[] version, int isMM, int apiVersion);
}
