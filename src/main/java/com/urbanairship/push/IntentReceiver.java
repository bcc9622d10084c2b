/*
 * Handles the push service's three broadcasts. A received push is stored with GluEmbeddedPush and
 * forwarded through GluGServeCallback. A finished registration records the APID. An opened
 * notification marks the game as launched from a notification and starts its activity. sm_enabled
 * gates only received pushes, and it keeps its initial true until Register or setEnabledDisabled
 * runs.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.GServeDebug;
import com.nordanix.android.GluEmbeddedPush;
import com.nordanix.android.GluGServeCallback;
import com.nordanix.android.magnet.GluUtil;

/**
 * Joins the push service to GluEmbeddedPush: the service broadcasts a received push, a finished
 * registration and an opened notification here. Pushes are dropped while push is disabled.
 */
public class IntentReceiver extends BroadcastReceiver
{
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_EXTRA = "com.urbanairship.push.EXTRA";

	static public String sm_key = null;
	static public String sm_secret = null;
	static public boolean sm_enabled = true;

	/**
	 * Keeps the application key and secret, then loads the user's push setting and applies it.
	 */
	static public void Register(String key, String secret) {
		sm_key = key;
		sm_secret = secret;
		GluEmbeddedPush.InitPushNotification();
		setEnabledDisabled();
	}

	/**
	 * Copies the current flag; onReceive reads only this copy, so it must be called again after
	 * GluEmbeddedPush.ENABLED changes.
	 */
	static public void setEnabledDisabled() {
		sm_enabled = GluEmbeddedPush.ENABLED;
		GServeDebug.log("Push enabled=" + sm_enabled);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		GServeDebug.log("IntentReceiver action=" + action);
		if (ACTION_PUSH_RECEIVED.equals(action) && sm_enabled)
		{
			GluEmbeddedPush.setPendingData(intent.getStringExtra(EXTRA_ALERT), intent.getStringExtra(EXTRA_EXTRA));
			GluGServeCallback.SendPushNotification();
		}
		else if (ACTION_REGISTRATION_FINISHED.equals(action))
		{
			GluEmbeddedPush.setUserAPID(intent.getStringExtra(EXTRA_APID));
		}
		else if (ACTION_NOTIFICATION_OPENED.equals(action))
		{
			GluEmbeddedPush.setNotificationLaunchedGame(true);
			// A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed for
			// startActivity to launch from it.
			context.startActivity(new Intent(context, GluUtil.getActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
