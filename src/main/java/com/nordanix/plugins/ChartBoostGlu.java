/*
 * Wraps the Chartboost SDK for Unity. Init starts the SDK on the UI thread and opens a session,
 * and the other methods forward to the shared Chartboost objects. The static cb stays null until
 * Init's UI-thread step runs; each other method checks it first and only logs an error while it is
 * null.
 */
package com.nordanix.plugins;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

public class ChartBoostGlu
{
    /**
     * Non-null only after Init has received both credentials and its UI-thread step has run.
     */
    private static Chartboost cb = null;

	public static void Init(final String AppID, final String AppSecret)
	{
		AAds.Log("ChartBoostGlu.Init("+AppID+")");
		
		// Missing or empty credentials leave cb null, so later calls only log errors.
		if ((AppID == null) || AppID.equals("") || (AppSecret == null) || AppSecret.equals("")) {
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
			AAds.LogError("**********                WARNING                **********");
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
			AAds.LogError("ChartBoostGlu is disabled, because no AppID/AppSecret were passed in.");
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
			AAds.LogError("***********************************************************");
		}
		else
		{
			// Order matters: onCreate with the credentials, then onStart, then the session.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					cb = Chartboost.sharedChartboost();
					cb.onCreate(UnityPlayer.currentActivity, AppID, AppSecret, null);
					cb.onStart(UnityPlayer.currentActivity);
					StartSession();
				}
			});
		}
	}

	public static void OnDestroy()
	{
		AAds.Log("ChartBoostGlu.OnDestroy()");
		
		if (cb == null)
		{
			AAds.LogError("ChartBoostGlu.StartSession() called before Init()");
		}
		else
		{
			cb.onDestroy(UnityPlayer.currentActivity);
		}
	}
	
	public static void SendEvent(final String eventName)
	{
		AAds.Log("ChartBoostGlu.SendEvent("+eventName+")");
		
		if (cb == null)
		{
			AAds.LogError("ChartBoostGlu.StartSession() called before Init()");
		}
		else
		{
			// Events go through the shared analytics instance; cb is checked only as a sign that
			// Init ran.
			CBAnalytics analytics = CBAnalytics.sharedAnalytics();
			analytics.trackEvent(eventName);
		}
	}
	
	public static void StartSession()
	{
		AAds.Log("ChartBoostGlu.StartSession()");
		
		if (cb == null)
		{
			AAds.LogError("ChartBoostGlu.StartSession() called before Init()");
		}
		else
		{
			cb.startSession();
		}
	}
}
