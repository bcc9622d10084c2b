/*
 * Acts as a bridge between native game code and the Java services. notificationEvent either
 * toggles and persists the offline notification manager or forwards the event to its instance.
 * pushEvent maps push event codes onto GluEmbeddedPush and returns either string bytes or a
 * one-byte result. socialNetworkEvent sends requests to the Facebook or OpenFeint bridge, and the
 * native methods carry messages and social results back the other way.
 */
package com.nordanix.android;

import com.unity3d.player.UnityPlayer;

public class GluGServeCallback {
	public static final int NATIVE_SOCIAL_EVENT_ERROR_CODE = 1;
	public static final int NATIVE_SOCIAL_EVENT_ERROR_DESCRIPTION = 2;
	public static final int NATIVE_SOCIAL_EVENT_ERROR_REASON = 3;
	public static final int NATIVE_SOCIAL_EVENT_LOGIN_STATUS = 4;
	public static final int NATIVE_SOCIAL_EVENT_DIALOG_STATUS = 5;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_UID = 6;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_SID = 7;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_USERNAME = 8;
	public static final int NATIVE_SOCIAL_EVENT_LOAD_FRIENDS = 9;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME = 10;
	public static final int NATIVE_SOCIAL_EVENT_LOADPIC_DONE = 11;
	public static final int NATIVE_SOCIAL_EVENT_LOGOUT_STATUS = 12;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_SCORE = 13;
	public static final int NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT = 14;

	public static final int SOCIAL_EVENT_LOGIN = 1;
	public static final int SOCIAL_EVENT_LOGOUT = 2;
	public static final int SOCIAL_EVENT_REQUEST_USER_INFO = 3;
	public static final int SOCIAL_EVENT_SEND_FEED = 4;
	public static final int SOCIAL_EVENT_SEND_INVITE = 5;
	public static final int SOCIAL_EVENT_REQUEST_LOAD_FRIENDS = 6;
	public static final int SOCIAL_EVENT_SET_APP_ID = 7;
	public static final int SOCIAL_EVENT_REQUEST_FRIEND_PICS = 8;
	public static final int SOCIAL_EVENT_FREE_ALL_FRIEND_PICS = 9;
	
	public static final int SOCIAL_EVENT_QUEUE_FEED_PROMPT = 10;
	public static final int SOCIAL_EVENT_QUEUE_FEED_HEADER = 11;
	public static final int SOCIAL_EVENT_QUEUE_FEED_BODY = 12;
	public static final int SOCIAL_EVENT_SUBMIT_QUEUED_FEED = 13;

	public static final int SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE = 14;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_UID = 15;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_LINK = 16;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK = 17;
	public static final int SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL = 18;
	public static final int SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED = 19;
	public static final int SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID = 20;
	public static final int SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE = 21;
	public static final int SOCIAL_EVENT_SET_SECRET_ID = 22;
	public static final int SOCIAL_EVENT_SESSION_VALID = 23;

	public static final int SOCIAL_EVENT_QUEUE_FEED_CAPTION = 24;
	public static final int SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS = 25;
	public static final int SOCIAL_EVENT_DISPLAY_LEADERBOARDS = 26;
	public static final int SOCIAL_EVENT_REPORT_SCORE = 27;
	public static final int SOCIAL_EVENT_ACHIEVEMENT_PROGRESS = 28;
	public static final int SOCIAL_EVENT_DISPLAY_FRIENDREGUEST = 29;

	/**
	 * Positions of the fields in one friend record: UID at 0 and name at 1, two fields per friend.
	 */
	public static final int SOCIAL_FRIENDS_UID_INDEX            = 0;
	public static final int SOCIAL_FRIENDS_NAME_INDEX           = 1;
	public static final int SOCIAL_NUM_FRIENDS_INDEXES          = 2;
	
	/**
	 * Network type values that socialNetworkEvent tests and the javaToNative wrappers pass on.
	 */
	public static final int ANDROID_SOCIAL_TYPE_FACEBOOK = 1;
	public static final int ANDROID_SOCIAL_TYPE_OPENFEINT = 2;

	public static int notificationEvent(int event, long p1, long p2, char[] message, char[] payload) 
	{
		int returnValue = 0;
		// 11 disables offline notifications, 10 enables them; anything else goes to the manager
		if(event == OfflineNotificationManager.NOTIFICATION_EVENT_SET_DISABLED) 
		{
			// The flag is cleared before saving so that the stored value is the new one, and only
			// then is the service unloaded.
			OfflineNotificationManager.m_onmEnabled = 0;
			OfflineNotificationManager.saveONMEnabled();
			OfflineNotificationManager.unloadONMService();
		}
		else if (event == OfflineNotificationManager.NOTIFICATION_EVENT_SET_ENABLED) 
		{
			// On enable, the service is loaded before the setting is saved.
			OfflineNotificationManager.m_onmEnabled = 1;
			OfflineNotificationManager.loadONMService(UnityPlayer.currentActivity);
			OfflineNotificationManager.saveONMEnabled();
		}
		else if (OfflineNotificationManager.instance == null) 
		{
			// With no manager instance, every other event is only logged and returns 0.
			GServeDebug.log("Notification mgr null.");
		}
		else 
		{
			returnValue = OfflineNotificationManager.instance.handleEvent(event, p1, p2, message, payload);
		}
		return returnValue;
	}

	public static byte[] pushEvent(int event, int subType, byte[] extra) {
		// Only the two query branches assign this value.
		int result = 0;
		if (event == GluEmbeddedPush.PUSH_EVENT_SETUP_KEY) 
		{
			// The bytes are decoded with the platform default charset, and a null array throws
			// before anything is stored.
			GluEmbeddedPush.SetupKey(new String(extra));
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_SETUP_SECRET) 
		{
			GluEmbeddedPush.SetupSecret(new String(extra));
		}		
		else if (event == GluEmbeddedPush.PUSH_EVENT_REGISTER) 
		{
			GluEmbeddedPush.Register();
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_GET_EVENT_STRING) 
		{
			// These two branches return the string bytes directly, which is null when nothing is
			// pending.
			return GluEmbeddedPush.getCurrentAlert();
		} 
		else if (event == GluEmbeddedPush.PUSH_EVENT_GET_EXTRA_STRING) 
		{
			return GluEmbeddedPush.getCurrentPayload();
		} 
		else if (event == GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_REFUSED) 
		{
			// 1 means the user has disabled pushes.
			result = (GluEmbeddedPush.isPushDisabled()) ? 1 : 0;
		} 
		else if (event == GluEmbeddedPush.PUSH_EVENT_USER_REQUESTED_PUSH) 
		{
			// subType works as the flag here: 1 enables pushes and any other value disables them.
			GluEmbeddedPush.togglePushSetting(subType);			
		}
		else if (event == GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_PENDING) 
		{
			result = GluEmbeddedPush.isPushPending();
		} 
		else if (event == GluEmbeddedPush.PUSH_EVENT_CONSUME_CURRENT_EVENT) 
		{
			GluEmbeddedPush.consumeEvent();
		}
		// Only the refused and pending queries can make result nonzero. Key, secret, register,
		// toggle and consume events always return null.
		return (result == 0) ? null : new byte[] { (byte)result };
	}

    public static void SendPushNotification() {
        // Message ID 0 is used for push and 1 for local notifications, each sent with value 0.
        javaToNativeSendMessage(0, 0);
    }
    public static void SendLocalNotification()
    {
        javaToNativeSendMessage(1, 0);
    }
	
	public static native void javaToNativeSendMessage(int messageID, int value);
	/**
	 * The overloads without friend data pass null for it.
	 */
	public static void javaToNativeFacebook(int event, int maskOrIndex, byte[] valueData) {
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, event, maskOrIndex, valueData, null);
	}
	public static void javaToNativeFacebook(int event, int maskOrIndex, byte[] valueData, char[][] friendData ) {
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, event, maskOrIndex, valueData, friendData);
	}

	
	public static void javaToNativeOpenFeint(int event, int maskOrIndex, byte[] valueData) {
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, event, maskOrIndex, valueData, null);
	}	
	public static void javaToNativeOpenFeint(int event, int maskOrIndex, byte[] valueData, char[][] friendData ) {
		javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, event, maskOrIndex, valueData, friendData);
	}

	public static native void javaToNativeSocialNetwork(int networkType, int event, int maskOrIndex, byte[] valueData, char[][] friendData );
	public static native int isGamePaused();

	/**
	 * Facebook and OpenFeint are dispatched, each bridge created before its first event. Any other
	 * network type returns 0 without calling anything.
	 */
	public static int socialNetworkEvent(int networkType, int event, int maskOrIndex, byte[] byteData, char[] charData)
	{
		int result = 0;
		if(networkType == ANDROID_SOCIAL_TYPE_FACEBOOK) 
		{
			if (GluFBConnect.instance == null) new GluFBConnect();
			result = GluFBConnect.facebookEvent(event, maskOrIndex, byteData, charData);
		}
		else if(networkType == ANDROID_SOCIAL_TYPE_OPENFEINT) 
		{
			if (GluOpenFeint.instance == null) new GluOpenFeint();
			result = GluOpenFeint.openFeintEvent(event, maskOrIndex, byteData, charData);
		}
		return result;
	}

}
