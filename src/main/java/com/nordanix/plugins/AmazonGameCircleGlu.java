/*
 * Bridges a Unity game to the Amazon GameCircle services: achievements, leaderboards, the player
 * profile and Whispersync cloud saves. Init must come first. It stores the Unity object name, then
 * on the UI thread starts the client with the chosen features and caches the achievements and
 * leaderboards clients in static fields that the other methods use. Each query starts an
 * asynchronous request and reports its result to the stored object through UnitySendMessage, with
 * the value as a string. Whispersync starts once the service reports ready; new or reverted cloud
 * data is unpacked and the game relaunched through an alarm.
 */
package com.nordanix.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileRequest;
import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.constants.whispersync.ConflictStrategy;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.EnumSet;

public class AmazonGameCircleGlu
{
    /**
     * Set to true on the first Init so later launches can tell the app has run before; kept in the
     * "asocial" preferences file.
     */
    private static final String SHAREDPREF_KEY_HAS_DATA = "HAS_DATA";
    /**
     * Last non-empty description given to Sync, reused when a later Sync gets none.
     */
    private static final String SHAREDPREF_KEY_PREVIOUS_SYNC_DESC = "PREVIOUS_SYNC_DESC";
    
    /**
     * Assigned on the UI thread inside Init; it is null until that step runs.
     */
    private static AmazonGames agsClient;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage reply; replies are dropped
     * while it is null.
     */
    private static String unityGameObject;
    /**
     * Taken from agsClient right after initialize, so achievement and leaderboard calls need
     * Init's UI-thread step to have run.
     */
    private static AchievementsClient acClient;
    private static LeaderboardsClient lbClient;
    /**
     * Set only in onServiceReady; the Whispersync methods check it for null before use.
     */
    private static WhisperSyncClient whisperSync;
    /**
     * Built in Init and shared by the first synchronize and every later Sync, so all sync outcomes
     * go through the same handlers.
     */
    private static SynchronizeMultiFileCallback whisperSyncCallback;

    /**
     * Sends the achievement's progress as a decimal string to onGetAchivementPercentileComplete;
     * on error it only logs, so Unity gets no reply.
     */
    public static void GetAchivementPercentileComplete(final String achievementID)
    {
    	ASocial.Log("AmazonGameCircle.GetAchivementPercentileComplete("+achievementID+")");
    	acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>()
    	{
			@Override
			public void onComplete(GetAchievementResponse response)
			{
				if (response.isError())
				{
					ASocial.LogError("AmazonGameCircle.GetAchivementPercentileComplete Error tyring to getAchievement " + achievementID);
				}
				else
				{
					ASocial.Log("AmazonGameCircle.GetAchivementPercentileComplete found achievement " + response.getAchievement().getTitle());
					if (UnityPlayer.currentActivity != null)
					{
						if (unityGameObject != null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onGetAchivementPercentileComplete", "" + response.getAchievement().getProgress());
						}
					}
				}
			}
    	});
    }
    
    /**
     * Sends the local player's rank for the named filter to onGetLBRankComplete; GetLBScore makes
     * the same request but sends the score value instead.
     */
    public static void GetLBRank(final String leaderboard, String filter)
    {
    	ASocial.Log("AmazonGameCircle.GetLBRank("+leaderboard+","+filter+")");
    	// getFilter returns null for a name it does not recognise, and that null is passed on as
    	// it is.
    	lbClient.getLocalPlayerScore(leaderboard, getFilter(filter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>()
    	{
			@Override
			public void onComplete(GetPlayerScoreResponse response)
			{
				if (response.isError())
				{
					ASocial.LogError("AmazonGameCircle.GetLBScore Error tyring to get Leaderboard " + leaderboard);
				}
				else if (UnityPlayer.currentActivity!=null)
				{
					if (unityGameObject!=null)
					{
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetLBRankComplete", "" + response.getRank());
					}
				}
			}
    	});
    }
    
    public static void GetLBScore(final String leaderboard, String filter)
    {
		ASocial.Log("AmazonGameCircle.GetLBScore("+leaderboard+","+filter+")");
		lbClient.getLocalPlayerScore(leaderboard, getFilter(filter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>()
		{
			@Override
			public void onComplete(GetPlayerScoreResponse response)
			{
				if (response.isError())
				{
					ASocial.LogError("AmazonGameCircle.GetLBScore Error tyring to get Leaderboard " + leaderboard);
				}
				else if (UnityPlayer.currentActivity!=null)
				{
					if (unityGameObject!=null)
					{
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetLBScoreComplete", "" + response.getScoreValue());
					}
				}
			}
		});
    }
    
    /**
     * Unlike the achievement queries, this replies on failure too, with an empty string, so Unity
     * hears back either way while the activity and object are set.
     */
    public static void GetPlayerName()
    {
   		ASocial.Log("AmazonGameCircle.GetPlayerName()");
   		
   		agsClient.getProfilesClient().getLocalPlayerProfile().setCallback(new AGResponseCallback<RequestPlayerProfileResponse>()
   		{
   			@Override
   			public void onComplete(RequestPlayerProfileResponse response)
   			{
   				if (response.isError()) //Failed!
   				{
   					ASocial.Log("AmazonGameCircle.GetPlayerName Failed!!!");
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onGetPlayerNameComplete", "");
						}
					}
   				}
   				else //Success!
   				{
   					Player player = response.getPlayer();
   					ASocial.Log("AmazonGameCircle.GetPlayerName Success! Player Alias = " + player.getAlias());
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onGetPlayerNameComplete", player.getAlias());
						}
					}
   				}
   			}
   		});
    }
    
    /**
     * supportedGCFeatures is a bit mask read in the UI-thread step. The HAS_DATA flag is read
     * before it is set, so hasData is false only on the first Init of an install, and that run's
     * first sync resolves conflicts toward the cloud.
     */
    public static void Init(final String unityGameObject, final int supportedGCFeatures)
    {
    	ASocial.Log("AmazonGameCircle.Init("+unityGameObject+","+supportedGCFeatures+")");
    	
    	SharedPreferences sharedPrefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
    	
    	final boolean hasData = sharedPrefs.getBoolean(SHAREDPREF_KEY_HAS_DATA, false);
    	if(!hasData)
    	{
    		SharedPreferences.Editor ed = sharedPrefs.edit();
    		ed.putBoolean(SHAREDPREF_KEY_HAS_DATA, true);
    		// commit writes synchronously, so the flag is stored before the client starts.
    		ed.commit();
    	}

    	AmazonGameCircleGlu.unityGameObject = unityGameObject;
    	// Outcomes other than new data are only logged.
    	whisperSyncCallback = new SynchronizeMultiFileCallback()
    	{	
			@Override
			public void onSynchronizeFailure(ErrorCode errorCode)
			{
				ASocial.Log("onSynchronizeFailure("+errorCode+")");
				
			}
			
			@Override
			public void onNewGameData()
			{
				ASocial.Log("onNewGameData()");
				try
				{
					if (whisperSync != null)
					{
						// Replaces the local save files with the downloaded ones, and the relaunch
						// makes the game load them from a fresh start. An IOException skips the
						// relaunch.
						whisperSync.unpackNewMultiFileGameData();
						RelaunchGame();
					}
					else
					{
						ASocial.Log("ERROR: WhisperSyncClient not initialized.");
					}
				}
				catch (IOException e)
				{
					if (ASocial.DEBUG)
					{
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onGameUploadSuccess()
			{
				ASocial.Log("onGameUploadSuccess()");
			}
			
			@Override
			public void onConflictDeferral()
			{
				ASocial.Log("onConflictDeferral()");
			}

			@Override
			public void onAlreadySynchronized()
			{
				ASocial.Log("onAlreadySynchronized()");
				
			}
		};
            	
		// Client setup runs on the UI thread, so it finishes after Init has returned.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run() {

				// Bit 2 enables achievements, bit 4 enables leaderboards; Whispersync is always on.
				EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync);
				// Example: 6 (bits 2 and 4) gives all three features, 4 gives Whispersync and
				// leaderboards, 2 gives Whispersync and achievements, and 0 or 1 keeps Whispersync
				// alone.
				if (((supportedGCFeatures & 2) == 2) && ((supportedGCFeatures & 4) == 4))
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
				}
				else if (((supportedGCFeatures & 2) != 2) && ((supportedGCFeatures & 4) == 4))
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Leaderboards);
				}
				else if (((supportedGCFeatures & 2) == 2) && ((supportedGCFeatures & 4) != 4))
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements);
				}
				
				agsClient = AmazonGamesClient.initialize(UnityPlayer.currentActivity.getApplication(), new AmazonGamesCallback() {

					@Override
					public void onServiceNotReady(AmazonGamesStatus status) 
					{
						// Each failure status is only logged; no message reaches Unity.
						switch (status)
						{
							case CANNOT_BIND:
								ASocial.Log("CANNOT_BIND");
								break;
							case CANNOT_AUTHORIZE:
								ASocial.Log("CANNOT_AUTHORIZE");
								break;
							case NOT_AUTHORIZED:
								ASocial.Log("NOT_AUTHORIZED");
								break;
							case NOT_AUTHENTICATED:
								ASocial.Log("NOT_AUTHENTICATED");
								break;
							default:
								break;
						}
					}

					@Override
					public void onServiceReady() {
						ASocial.Log("onServiceReady()");
						
						if (UnityPlayer.currentActivity!=null)
						{
							if (AmazonGameCircleGlu.unityGameObject!=null)
							{
								// Unity is told the service is ready before the first sync starts.
								UnityPlayer.UnitySendMessage(AmazonGameCircleGlu.unityGameObject, "onAmazonGamesClientServiceReady", "true");
							}
						}
						
						whisperSync = AmazonGamesClient.getInstance().getWhisperSyncClient();
						SynchronizeMultiFileRequest request = new SynchronizeMultiFileRequest(whisperSyncCallback);
						// On the first install run hasData is false, so conflicts are resolved in
						// favour of the cloud copy.
						if(!hasData)
						{
							request.setConflictStrategy(ConflictStrategy.AUTO_RESOLVE_TO_CLOUD);
						}
						if (whisperSync != null)
						{
							whisperSync.synchronize(request);
						}
						else
						{
							ASocial.Log("ERROR: WhisperSyncClient not initialized.");
						}
						
					}}, myGameFeatures);
				
				// These lines run as soon as initialize returns, without waiting for
				// onServiceReady.
				acClient = agsClient.getAchievementsClient();
				lbClient = agsClient.getLeaderboardsClient();
				// Default pop-up corner, the same one getPopUpLocation falls back to.
				agsClient.setPopUpLocation(PopUpLocation.BOTTOM_LEFT);

			}});
    }
    
    /**
     * Sends isHidden as "true" or "false" to onAchievementHiddenComplete; errors are only logged.
     */
    public static void IsAchievementHidden(final String achievementID)
    {
    	ASocial.Log("AmazonGameCircle.IsAchievementHidden("+achievementID+")");
    	acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>()
    	{
			@Override
			public void onComplete(GetAchievementResponse response)
			{
				if (response.isError())
				{
					ASocial.LogError("AmazonGameCircle.IsAchievementHidden Error tyring to getAchievement " + achievementID);
				}
				else
				{
					ASocial.Log("AmazonGameCircle.IsAchievementHidden found achievement " + response.getAchievement().getTitle());
					if (UnityPlayer.currentActivity != null)
					{
						if (unityGameObject != null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onAchievementHiddenComplete", "" + response.getAchievement().isHidden());
						}
					}
				}
			}
    	});
    }
    
    /**
     * Sends isUnlocked as "true" or "false" to onAchievementUnlockedComplete; errors are only
     * logged.
     */
    public static void IsAchievementUnlocked(final String achievementID)
    {
		ASocial.Log("AmazonGameCircle.IsAchievementUnlocked("+achievementID+")");
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>()
		{
			@Override
			public void onComplete(GetAchievementResponse response)
			{
				if (response.isError())
				{
					ASocial.LogError("AmazonGameCircle.IsAchievementUnlocked Error tyring to getAchievement " + achievementID);
				}
				else
				{
					ASocial.Log("AmazonGameCircle.IsAchievementUnlocked found achievement " + response.getAchievement().getTitle());
					if (UnityPlayer.currentActivity != null)
					{
						if (unityGameObject != null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onAchievementUnlockedComplete", "" + response.getAchievement().isUnlocked());
						}
					}
				}
			}
		});
    }
    
    /**
     * Restarts the app so it loads the freshly unpacked save data.
     */
    private static void RelaunchGame()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				Intent mainActivityIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(
						UnityPlayer.currentActivity.getPackageName());
				// Request code 0, immutable: Android 12 and later refuse a PendingIntent without a
				// mutability flag.
				final PendingIntent pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
				final AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP at now plus 2000 ms fires the launch intent two seconds after the
				// activity finishes, even if the device is asleep.
				manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pendingIntent);
				// Finishing the activity ends the current session, and the alarm starts a new one.
				UnityPlayer.currentActivity.finish();
			}
        });
    }
    
    /**
     * Does nothing until onServiceReady has set whisperSync. A successful revert takes the same
     * unpack-and-relaunch path as new cloud data; failure and cancellation are only logged.
     */
    public static void RequestRevert()
    {
    	ASocial.Log("AmazonGameCircle.RequestRevert()");
    	if (whisperSync != null)
    	{
	    	whisperSync.requestRevert(new RevertMultiFileCallback()
	    	{	
				@Override
				public void onRevertedGameData()
				{
					ASocial.Log("onRevertedGameData()");
					try
					{
						if (whisperSync != null)
						{
							whisperSync.unpackNewMultiFileGameData();
							RelaunchGame();
						}
						else
						{
							ASocial.Log("ERROR: WhisperSyncClient not initialized.");
						}
					}
					catch (IOException e)
					{
						if (ASocial.DEBUG)
						{
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onRevertFailure(ErrorCode errorCode)
				{
					ASocial.Log("onRevertFailure()");
				}
				
				@Override
				public void onPlayerCancelled()
				{
					ASocial.Log("onPlayerCancelled()");
				}
			});
    	}
    }
    
    /**
     * The result is only logged and Unity gets no reply; ResetAchievements does the same for all
     * achievements.
     */
    public static void ResetAchievement(final String achievementID)
    {
		ASocial.Log("AmazonGameCircle.ResetAchievement("+achievementID+")");    	
		acClient.resetAchievement(achievementID, UnityPlayer.currentActivity).setCallback(new AGResponseCallback<RequestResponse>()
		{
			@Override
			public void onComplete(RequestResponse resp)
			{
				if (resp.isError()) {
					ASocial.Log("AmazonGameCircle.ResetAchievement()- onComplete() - Achievement=" + achievementID +" reset Failed!!!");
				} else {
					ASocial.Log("AmazonGameCircle.ResetAchievement() - onComplete() - Achievement=" + achievementID +" reset successfully!!!");
				}
			}
		});
    }
    
    public static void ResetAchievements()
    {
    	ASocial.Log("AmazonGameCircle.ResetAchievements()");
    	acClient.resetAchievements(UnityPlayer.currentActivity).setCallback(new AGResponseCallback<RequestResponse>()
    	{
			@Override
			public void onComplete(RequestResponse resp)
			{
				if (resp.isError()) {
					ASocial.Log("AmazonGameCircle.ResetAchievements() - onComplete() Failed!!!");
				} else {
					ASocial.Log("AmazonGameCircle.ResetAchievements() - onComplete() Success!!!");
				}
			}
    	});
    }

    /**
     * Takes a code from 1 to 6; getPopUpLocation maps it and falls back for other values.
     */
    public static void SetPopUpLocation(int popuplocation)
    {
    	ASocial.Log("AmazonGameCircle.SetPopUpLocation("+popuplocation+")");
    	agsClient.setPopUpLocation(getPopUpLocation(popuplocation));
    }

    /**
     * Both overlays use the clients cached by Init.
     */
    public static void ShowAchievementsOverlay()
    {
    	ASocial.Log("AmazonGameCircle.ShowAchievementsOverlay()");
    	acClient.showAchievementsOverlay();
    }
    
    public static void ShowLeaderboardsOverlay()
    {
    	ASocial.Log("AmazonGameCircle.ShowLeaderboardsOverlay()");
    	lbClient.showLeaderboardsOverlay();
    }
    
    /**
     * Replies "true" or "false" to onSubmitScoreComplete.
     */
    public static void SubmitScore(final String leaderboard, final long score)
    {
    	ASocial.Log("AmazonGameCircle.SubmitScore("+leaderboard+","+score+")");
    	lbClient.submitScore(leaderboard, score).setCallback(new AGResponseCallback<SubmitScoreResponse>()
    	{
			@Override
			public void onComplete(SubmitScoreResponse response)
			{
				if (response.isError()) //Failed!
				{
					ASocial.Log("AmazonGameCircle.SubmitScore Failed!!!");
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onSubmitScoreComplete", "false");
						}
					}
				}
				else //Success!
				{
					ASocial.Log("AmazonGameCircle.SubmitScore Success!!!");
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onSubmitScoreComplete", "true");
						}
					}
				}
			}
    	});
    }
    
    /**
     * Uploads local progress through synchronizeProgress; it is skipped with no reply if the
     * service has not become ready.
     */
    public static void Sync(String description, String conflictStrategy)
    {
		ASocial.Log("AmazonGameCircle.Sync( "+description+", "+conflictStrategy+" )");
    	
        SharedPreferences sharedPrefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
        
        // A null or empty description reuses the last one saved, and a new one is stored for next
        // time. Example: Sync("Level 3", "") followed by Sync("", "") sends "Level 3" both times.
        if (description==null||description.equals(""))
        {
	        description = sharedPrefs.getString(SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, null);
        }
        else
        {
        	SharedPreferences.Editor ed = sharedPrefs.edit();
        	ed.putString(SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, description);
    		ed.commit();
        }
        
    	if (whisperSync != null && whisperSyncCallback != null)
    	{
    		SynchronizeMultiFileProgressRequest request = new SynchronizeMultiFileProgressRequest(whisperSyncCallback);
    		// With no description given and none stored, the request goes out without one.
    		if(description!=null)
    		{
    			request.setDescription(description);
    		}
    		if (conflictStrategy != null && !conflictStrategy.equals(""))
    		{
    			// The string must match a ConflictStrategy constant name exactly, such as
    			// AUTO_RESOLVE_TO_CLOUD, or valueOf throws IllegalArgumentException before any
    			// request is sent. A null or empty string keeps the request's default.
    			request.setConflictStrategy(ConflictStrategy.valueOf(conflictStrategy));
    		}
    		whisperSync.synchronizeProgress(request);
    	}
    }
    
    /**
     * percentComplete is passed on unchanged; the reply to onUpdateProgressComplete is "true" or
     * "false".
     */
    public static void UpdateProgress(String achievementID, float percentComplete)
    {
    	ASocial.Log("AmazonGameCircle.UpdateProgress("+achievementID+","+percentComplete+")");
    	acClient.updateProgress(achievementID, percentComplete, UnityPlayer.currentActivity).setCallback(new AGResponseCallback<UpdateProgressResponse>()
    	{
			@Override
			public void onComplete(UpdateProgressResponse resp)
			{
				if (resp.isError()) //Failed!
				{
					ASocial.Log("AmazonGameCircle.UpdateProgress Failed!!!");
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onUpdateProgressComplete", "false");
						}
					}
				}
				else //Success!
				{
					ASocial.Log("AmazonGameCircle.UpdateProgress Success!!!");
					if (UnityPlayer.currentActivity!=null)
					{
						if (unityGameObject!=null)
						{
							UnityPlayer.UnitySendMessage(unityGameObject, "onUpdateProgressComplete", "true");
						}
					}
				}
			}
    	});
    }
    
    /**
     * Maps one of four exact names to a LeaderboardFilter, and the null checks let the first match
     * win. Example: "GLOBAL_WEEK" gives GLOBAL_WEEK, while "global_week" or any other name gives
     * null. strFilter must not be null, since equals is called on it.
     */
    private static LeaderboardFilter getFilter(String strFilter) {
		ASocial.Log("AmazonGameCircle.getFilter(" + strFilter + ")");

		LeaderboardFilter filter = null;
		
		if ((filter == null)
				&& strFilter.equals("FRIENDS_ALL_TIME")) {
			filter = LeaderboardFilter.FRIENDS_ALL_TIME;
		}
		if ((filter == null)
				&& strFilter.equals("GLOBAL_ALL_TIME")) {
			filter = LeaderboardFilter.GLOBAL_ALL_TIME;
		}
		if ((filter == null)
				&& strFilter.equals("GLOBAL_DAY")) {
			filter = LeaderboardFilter.GLOBAL_DAY;
		}
		if ((filter == null)
				&& strFilter.equals("GLOBAL_WEEK")) {
			filter = LeaderboardFilter.GLOBAL_WEEK;
		}
		
		return filter;
	}
	
	/**
	 * Codes 1 to 3 are bottom centre, left and right, and 4 to 6 are top centre, left and right.
	 * Any other value, such as 0, gives BOTTOM_LEFT.
	 */
	private static PopUpLocation getPopUpLocation(int popuplocation) {
		PopUpLocation popUpLocation = null;
		switch (popuplocation) {
		case 1: 
			popUpLocation = PopUpLocation.BOTTOM_CENTER;
			break;
		
		case 2: 
			popUpLocation = PopUpLocation.BOTTOM_LEFT;
			break;
		case 3: 
			popUpLocation = PopUpLocation.BOTTOM_RIGHT;
			break;
		case 4: 
			popUpLocation = PopUpLocation.TOP_CENTER;
			break;
		case 5: 
			popUpLocation = PopUpLocation.TOP_LEFT;
			break;
		case 6: 
			popUpLocation = PopUpLocation.TOP_RIGHT;
			break;
		default:
			popUpLocation = PopUpLocation.BOTTOM_LEFT;
			break;
		}
		
		return popUpLocation;
	}
}
