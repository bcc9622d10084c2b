/*
 * Reacts to broadcast intents by starting or stopping the offline notification service and by
 * flushing its queue. Boot restarts the service only when the stored setting is enabled, and
 * shutdown always unloads it. On screen-on, the queue is processed against the current time. The
 * toggle and game-quit actions re-read the enabled state, copy it into m_onmEnabled, save it, and
 * then load or unload the service to match. onReceive only delegates to the static method, so the
 * same handling can be called without a receiver instance.
 */
package com.nordanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluOfflineNotify extends BroadcastReceiver
{
	public static void processReceive(Context context, Intent intent)
	{
		GServeDebug.log("GluOfflineNotify.onReceive()");		
		// A null intent is logged and otherwise ignored.
		if(intent != null)
		{
			String action = intent.getAction();
			GServeDebug.log("GluOfflineNotify action=" + action);
			if(action.equals(Intent.ACTION_BOOT_COMPLETED))
			{
				GServeDebug.log("GluOfflineNotify.onReceive(BOOT_COMPLETED)");
				if(OfflineNotificationManager.getONMEnabled())
				{
					OfflineNotificationManager.loadONMService(context);
				}
			}
			else if(action.equals(Intent.ACTION_SHUTDOWN))
			{
				GServeDebug.log("GluOfflineNotify.onReceive(ACTION_SHUTDOWN)");
				OfflineNotificationManager.unloadONMService();
			}
			else if(action.equals(Intent.ACTION_SCREEN_ON))	//user turned ON the screen
			{
				GServeDebug.log("GluOfflineNotify.onReceive(SCREEN_ON)");
				// The queue is processed only if a manager instance already exists, and the
				// current wall-clock time is passed in.
				if(OfflineNotificationManager.instance != null)
				{
					OfflineNotificationManager.instance.processNotificationQueue(System.currentTimeMillis());
				}
			}
			else if(action.equals(OfflineNotificationManager.INTENT_ACTION_ONM_TOGGLED))
			{
				GServeDebug.log("GluOfflineNotify.onReceive(com.nordanix.android.ONM_TOGGLED_BY_USER)");
				if(OfflineNotificationManager.getONMEnabled())
				{
					// Writing the value back and saving it keeps the stored setting in step with
					// the service that is about to be loaded.
					OfflineNotificationManager.m_onmEnabled = 1;
					OfflineNotificationManager.saveONMEnabled();
					OfflineNotificationManager.loadONMService(context);
				}
				else
				{
					OfflineNotificationManager.m_onmEnabled = 0;
					OfflineNotificationManager.saveONMEnabled();
					OfflineNotificationManager.unloadONMService();
				}
			}
			else if(action.equals(OfflineNotificationManager.INTENT_ACTION_GAME_QUIT))
			{
				GServeDebug.log("OfflineNotificationManager.getONMEnabled(" + OfflineNotificationManager.getONMEnabled() + ")");
				// Handled the same way as the toggle action.
				if(OfflineNotificationManager.getONMEnabled())
				{
					OfflineNotificationManager.m_onmEnabled = 1;
					OfflineNotificationManager.saveONMEnabled();
					OfflineNotificationManager.loadONMService(context);
				}
				else
				{
					OfflineNotificationManager.m_onmEnabled = 0;
					OfflineNotificationManager.saveONMEnabled();
					OfflineNotificationManager.unloadONMService();
				}
			}
		}
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		processReceive(context, intent);
	}
}
