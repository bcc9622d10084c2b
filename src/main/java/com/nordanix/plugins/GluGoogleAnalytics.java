/*
 * Forwards analytics events from a Unity Android game to Google Analytics through one static
 * instance and tracker that are shared by every call. StartSession must run first with a non-empty
 * tracker id to fill both fields. SendEvent then checks IsInitialized before each send and
 * silently drops the event if setup never happened.
 */
package com.nordanix.plugins;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

public class GluGoogleAnalytics
{
	/**
	 * Stays null until StartSession receives a non-empty tracker id, and is never reset
	 * afterwards.
	 */
	private static GoogleAnalytics 	mGaInstance;	// Google Analytics instance.
	private static Tracker 			mGaTracker;		// Tracker.

    /**
     * send an event to Google Analytics
     *
     * @param categoryId
     * @param actionId
     * @param labelId
     * @param value
     */
    static public void SendEvent(String categoryId, String actionId, String labelId, long value) 
    {        
		AStats.Log("GoogleAnalytics.SendEvent(" + categoryId + ", " + actionId + ", " + labelId + ", " + value + ") ");

    	// If setup is missing, the event is logged and dropped, and no exception reaches the
    	// caller.
    	if (IsInitialized())
		{
			// Build and send an Event.
			mGaTracker.sendEvent(categoryId, actionId, labelId, value);
		}
    }

	/**
	 * start google analytics session with the given tracker id
	 *
	 */
    static public void StartSession(String trackerId)
	{
		AStats.Log("GoogleAnalytics.StartSession(" + trackerId + ")");

		// early out, if no tracker is set.
		if (trackerId == null || trackerId.equals(""))
		{
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			AStats.LogError("**********                WARNING                **********");
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			AStats.LogError("GoogleAnalytics is disabled, because no TrackerID were passed in.");
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			AStats.LogError("***********************************************************");
			return;
		}

		// The Unity player's current activity is the context for the instance, and the debug flag
		// follows AStats.DEBUG.
		mGaInstance = GoogleAnalytics.getInstance(UnityPlayer.currentActivity);
		mGaInstance.setDebug(AStats.DEBUG);
		mGaTracker = mGaInstance.getTracker(trackerId);
		// Flags the tracker so its next hit opens a new session.
		mGaTracker.setStartSession(true);
	}

	static boolean IsInitialized()
	{
		// Both fields are assigned only in StartSession, so either one being null means no
		// successful setup yet.
		if (mGaInstance == null || mGaTracker == null)
		{
			AStats.LogError("********  GoogleAnalytics not initialized!!! **********");
			AStats.LogError("********  Please call GluGoogleAnalytics.Init() before using other methods **********");
			return false;
		}
		return true;
	}
}
