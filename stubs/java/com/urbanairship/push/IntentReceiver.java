// Stand-in for the push receiver in Urban Airship's package: called members only; it keeps the
// key and secret it was registered with.
package com.urbanairship.push;

public class IntentReceiver {
	public static String key;
	public static String secret;

	public static void Register(String k, String s) {
		key = k;
		secret = s;
	}

	public static void setEnabledDisabled() {
	}
}
