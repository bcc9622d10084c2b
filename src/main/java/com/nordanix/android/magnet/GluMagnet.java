/*
 * Gives native and Unity code one static entry point to a Chord manager that runs a local
 * multiplayer session. init builds the public channel name, resets this class, GluStateManager and
 * GluMagnetListener, then passes its arguments to GluMagnetApplication.init. privateInit derives
 * the channel name, installs listeners and tries to start. Most public calls only log until both
 * sm_isInit and sm_hasStarted are true; after that they queue GluStateManager pending actions
 * instead of acting at once. onUpdate either retries a failed start or ticks the state manager and
 * rechecks channel membership. Shutdown is two-phase: destroy marks the teardown, then
 * completeDestroy stops the manager.
 */
package com.nordanix.android.magnet;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GluMagnet
{
	private static String sm_serviceId = null;
	/**
	 * Set by privateInit from the service id, with dots replaced and the length capped at 32.
	 */
	private static String sm_channelName = null;
	/**
	 * Joined lazily by createPublicChannel and cleared by completeDestroy, so the next send after
	 * a restart joins again.
	 */
	public static IChordChannel PUBLIC_CHANNEL = null;
	/**
	 * Non-null while the user is in a private game channel. forceJoinChannel refuses a second join
	 * while it is set, and leaveChannel sets it back to null.
	 */
	public static IChordChannel PRIVATE_CHANNEL = null;
	/**
	 * Replaced by actualChannelSize in privateInit; resetAllStatics puts the value 2 back.
	 */
	public static int MAX_CHANNEL_SIZE = 2;
	public static boolean CURRENTLY_AVAILABLE = false;
		
	/**
	 * True once privateInit has run, even if the first start failed. It is cleared by
	 * resetAllStatics, by completeDestroy without retry, and by a final destroy(false).
	 */
	private static boolean sm_isInit = false;
	
	private static ChordManager sm_magnetManager = null;
	private static GluMagnetListener sm_magnetListener = null;
	private static MPChannelListener sm_privateChannelListener = null;

	/**
	 * Wall-clock time in milliseconds at which onUpdate retries tryStart. Long.MAX_VALUE means
	 * never, because now >= Long.MAX_VALUE does not hold for any real clock value.
	 */
	private static long sm_retryStart = Long.MAX_VALUE; 
	private static boolean sm_hasStarted = false;
	/**
	 * Set by destroy(boolean) between the two shutdown phases; completeDestroy does nothing but
	 * log unless it is set.
	 */
	private static boolean sm_destroying = false;
	/**
	 * Tells completeDestroy whether to schedule a restart or to end retrying for good.
	 */
	private static boolean sm_shouldRetryAfterDestroy = false;
	
	/**
	 * Runs on every started onUpdate. It compares the manager's joined-channel list with the
	 * public channel name and with CURRENT_USER.channel. A missing public channel is only logged.
	 * A missing user channel, once past the grace period, is handled through leaveChannel.
	 */
	private static void checkUserChannelList() 
	{
		boolean hasPublicChannel = false;
		boolean hasUserChannel = false;

		List<IChordChannel> channelList = sm_magnetManager.getJoinedChannelList();
		String userChannel = GluStateManager.CURRENT_USER.channel;

        for (IChordChannel iChordChannel : channelList) {
            String channelName = iChordChannel.getName();

            if (channelName.equals(ServiceConstants.PUBLIC_MAGNET_CHANNEL)) {
                hasPublicChannel = true;
            } else{
                // A null user channel matches nothing, and the check after the loop skips that
                // case as well.
                if(userChannel != null) {
                    if (channelName.equals(userChannel)){
                        hasUserChannel = true;
                    }
                }
            }
        }

		if (!hasPublicChannel){
			log("Public channel not in this user's channel list. This may be a normal part of the API? TODO");
		}

		if (!hasUserChannel && userChannel != null) {
			long chStartTime = GluStateManager.CURRENT_USER.channelJoinTime;
			long now = System.currentTimeMillis();
			
			//Don't treat the channel as left within 5 seconds of joining it.
			if (now - chStartTime > 5000)
			{
				log("User seems to have left their channel somehow. Notifying peers, etc..");
				// leaveChannel acts only while PRIVATE_CHANNEL is set; otherwise this path only
				// logs.
				leaveChannel(userChannel);
			}
		}
	}

 	/**
 	 * Second shutdown phase, run after destroy(boolean) has set sm_destroying. It clears the
 	 * public channel, stops the manager and clears the started flag. With retry requested,
 	 * sm_isInit stays true and sm_retryStart becomes now + RETRY_DELAY, so onUpdate restarts the
 	 * manager once that time passes. Without retry, onUpdate does nothing afterwards.
 	 */
 	public static void completeDestroy()
	{
		if (sm_destroying)
		{
			PUBLIC_CHANNEL = null;
			sm_magnetManager.stop();
			
			if (sm_shouldRetryAfterDestroy)
			{
				sm_retryStart = System.currentTimeMillis() + ServiceConstants.RETRY_DELAY;
			}
			else
			{
				sm_retryStart = Long.MAX_VALUE;
				// With sm_isInit false, onUpdate skips both its retry and its update branches.
				sm_isInit = false;
			}
			
			sm_hasStarted = false;
			sm_destroying = false;
		}
		else
		{
			log("completeDestroy() called when not destroying!");
		}
	}

	/**
	 * Returns 1 when the create request was queued and 0 when the manager has not started. The
	 * channel itself is made later, when GluStateManager runs the pending action.
	 */
	public static int createChannel(char[] chanName)
	{
		int result = 0;

		if (!isInitAndStarted())
		{
			Debug.log("createChannel called before init.");
		}
		else
		{
			String channel = new String(chanName);
			Debug.log("Creating a channel with the tag: " + channel);
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_CREATE_CHANNEL, channel));
			result = 1;
		}

		return result;
	}

	/**
	 * privateInit and tryStart dereference sm_magnetManager without a null check, so this must run
	 * before them. resetAllStatics leaves the manager in place.
	 */
	public static void createMagnetManager(Context c)
	{
		sm_magnetManager = ChordManager.getInstance(c);
		sm_magnetManager.setTempDirectory("tmpM");
	}

	/**
	 * Does nothing while a public channel is already held. A null join result leaves the field
	 * null, so the next call tries the join again; sendPublicChannelPacket relies on that on each
	 * send.
	 */
	public static void createPublicChannel()
	{
		if (PUBLIC_CHANNEL == null)
		{
			PUBLIC_CHANNEL = sm_magnetManager.joinChannel(ServiceConstants.PUBLIC_MAGNET_CHANNEL, sm_magnetListener);
	
			if (PUBLIC_CHANNEL == null)
			{
				log("Failed to create public channel.");
			}
		}
	}

	public static void destroy()
	{
		destroy(false);
	}
	/**
	 * First shutdown phase. If the manager has not started, or a teardown is already running, only
	 * a non-retry request has an effect: it cancels retrying and clears sm_isInit. Otherwise it
	 * leaves the user's channel, queues a self-quit and marks the teardown. completeDestroy must
	 * be called after it.
	 */
	public static void destroy(boolean doRetryAfterDestroy)
	{
		if (!isInitAndStarted() || sm_destroying)
		{
			if (!doRetryAfterDestroy)
			{
				sm_retryStart = Long.MAX_VALUE;
				sm_isInit = false;
				log("Already destroyed, but got another destroy request to fully quit. Will cease retrying.");
			}
			else
			{
				log("Destroy called again. (not urgent since destroy() may need to be called in multiple places)");
			}
		} 
	  else
	  {
			if (GluStateManager.CURRENT_USER.channel != null)
			{
				leaveChannel(GluStateManager.CURRENT_USER.channel);
			}
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_SELF_QUIT, 0));
			sm_shouldRetryAfterDestroy = doRetryAfterDestroy;
			sm_destroying = true;
		}
	}

	/**
	 * Runs the whole shutdown at once. The onUpdate(1) call comes while the started flag is still
	 * set, so GluStateManager gets one tick with the queued self-quit before completeDestroy stops
	 * the manager. If destroy found nothing to tear down, completeDestroy only logs.
	 */
	public static void destroyBeforeExit()
	{
		destroy();
		onUpdate(1);
		completeDestroy();
	}
	
	/**
	 * Joins at once, with no pending action and no init check. On failure the new listener
	 * receives onFailure(0), and PRIVATE_CHANNEL stays null so a later join is still allowed.
	 */
	public static void forceJoinChannel(String name){
		
		if(PRIVATE_CHANNEL != null){
			log("Cannot join a channel, user is already in a channel!");
		}else{
			log("forceJoinChannel(" + name + ")");
			sm_privateChannelListener = 
				new MPChannelListener(name, false);
			PRIVATE_CHANNEL = sm_magnetManager.joinChannel(name,
					sm_privateChannelListener);
			
			if (PRIVATE_CHANNEL == null )
			{  // report the failed join to the listener
				sm_privateChannelListener.onFailure(0);
			}
		}
	}
 
	public static void getAllUsersAsync()
	{
		if (!isInitAndStarted()) {}
	}

	public static void getJoinedChannelsAsync()
	{
		if (!isInitAndStarted()) {}
	}
 
	public static ChordManager getMagnetManager()
	{
		return sm_magnetManager;
	}

	/**
	 * Gives the text "null" rather than a null reference when no manager exists.
	 */
	public static String getMyName()
	{
		if (sm_magnetManager == null)
		{
			return "null";
		} else {
			return sm_magnetManager.getName();
		}
	}
 
	/**
	 * Answers through GluJNI.getUserMetadataCallback rather than by return value. A null name and
	 * an unknown user both produce a callback with null.
	 */
	public static void getUserMetadata(char[] uName)
	{
		if (uName == null)
		{
			Debug.log("getUserMetadata(): user was null!");
			GluJNI.getUserMetadataCallback(null);
		}
		else
		{
			String name = new String(uName);
			UserInfo userInfo = GluStateManager.findUser(name);
			if (userInfo == null)
			{
				Debug.log("getUserMetadata(): user info was null! (" + new String(uName) + ")");
				GluJNI.getUserMetadataCallback(null);
			}
			else
			{
				Debug.log("getUserMetadata(): metadata exists.");
				GluJNI.getUserMetadataCallback(userInfo.metadata);
			}
		}
	}

	/**
	 * The public channel name includes all four version fields, so only builds with the same
	 * version meet on it. Stopping a previous manager is wrapped in a try block: any exception,
	 * including one raised when no manager exists yet, is printed and ignored. All three classes'
	 * statics are then reset before the hand-off.
	 */
	public static void init(char[] serviceId, int actualChannelSize, int isDebug, char[] appName)
	{
		ServiceConstants.PUBLIC_MAGNET_CHANNEL = "pub_" + Device.m_versionMajor + "_" + Device.m_versionMinor +
										"_" + Device.m_versionMicro + "_" + Device.m_versionNano;
		try {
			sm_magnetManager.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Always reset statics.
		resetAllStatics();
		GluStateManager.resetAllStatics();
		GluMagnetListener.resetAllStatics();
		
		// The debug flag is passed through only when Device.SAMSUNG is true; otherwise 0.
		GluMagnetApplication.init(serviceId, actualChannelSize, Device.SAMSUNG? isDebug : 0, appName);
	}

	/**
	 * The gate used by most public calls: privateInit has run and tryStart has succeeded.
	 */
	private static boolean isInitAndStarted()
	{
		return sm_isInit && sm_hasStarted;
	}

	/**
	 * Returns 1 or 0 instead of a boolean for the native caller.
	 */
	public static int isJDevice()
	{
		Debug.log("Device is: " + Build.MODEL);
		
		if (Device.PROJECT_J)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Reads `length` entries from both arrays, so each must hold at least that many. Debug.DEBUG
	 * is left false on return, whatever it was before.
	 */
	public static void jniTest(byte[] data, char[] message, int length){
		Debug.DEBUG = true;
		Debug.log("jniTest: entering java");
		for (int i = 0; i < length; ++i)
		{
			Debug.log("jniTest: " + data[i] + " / " + message[i]);
		}
		
		GluJNI.jniTest();

		Debug.log("jniTest: leaving java");
		Debug.DEBUG = false;
	}
	
	// Queues a join for the given channel
	public static void joinChannel(char[] channelName)
	{
		// Before a successful start the request is dropped, not deferred.
		if (!isInitAndStarted())
		{
			Debug.log("joinChannel called before init.");
		}
		else
		{
			String channel = new String(channelName);
			log("Joining a channel.");
			log("Channel=" + channel);
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_REQUEST_JOIN_CHANNEL, channel));
		}
	}

	/**
	 * Joins the public channel directly, then queues the logged-in state change for the state
	 * manager.
	 */
	public static void joinPublicChannelAfterStartup()
	{
		log("Creating public channel in response to startup.");
		createPublicChannel();
		GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_LOGGED_IN));
	}


	public static void leaveChannel(char[] channelID)
	{
		leaveChannel(new String(channelID));
	}
 
	/**
	 * The given name is not compared with PRIVATE_CHANNEL. Any name is passed to the manager while
	 * a private channel is held. The listener reference is dropped first, and a leave action is
	 * queued so the state manager can tell peers on a later update.
	 */
	public static void leaveChannel(String channel)
	{
		Debug.log("Leave channel queued. Will inform users via the previously provided callback.");
		Debug.log("Channel: " + channel);
		
		if (PRIVATE_CHANNEL == null)
		{
			Debug.log("But the user is not in a channel.");
		}
		else
		{
			sm_privateChannelListener = null;
			sm_magnetManager.leaveChannel(channel);
			PRIVATE_CHANNEL = null;

			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_LEAVE_CHANNEL, channel));
		}
	}
	private static void log(String message)
	{
		Debug.log(message);
	}
	private static void log(String message, Throwable t)
	{
		Debug.log(message, t);
	}

	/**
	 * Writes to the Android error log directly, so it is not affected by the Debug flag.
	 */
	public static void logUrgent(String message)
	{
		Log.e("GluMagnet", "MAGNET ERROR: " + message);
	}

	public static void nullMPChannelCallback()
	{
		sm_privateChannelListener = null;
	}

	/**
	 * Resume and suspend share one action type and differ only in the argument: 0 here and 1 in
	 * onAppSuspend.
	 */
	public static void onAppResume()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onAppResume called before init.");
		}
		else
		{
			Debug.log("State change: onAppResume");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_SUSPEND, 0));
		}
	}

	public static void onAppSuspend()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onAppSuspend called before init.");
		}
		else
		{
			Debug.log("State change: onAppSuspend");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_SUSPEND, 1));
		}
	}
        
	/**
	 * Acts on CURRENT_USER.channel rather than on PRIVATE_CHANNEL. With no channel it only logs.
	 */
	public static void onChannelClosedToPublic()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onChannelClosedToPublic called before init.");
		}
		else
		{
			String channel = GluStateManager.CURRENT_USER.channel;
			if (channel == null)
			{
				Debug.log("onChannelClosedToPublic() with no active channel.");
			}
			else
			{
				Debug.log("Queueing a channel closed event.");
				GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_CLOSE_CHANNEL, channel));
			}
		}
	}

	public static void onChannelOpenToPublic()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onChannelOpenToPublic called before init.");
		}
		else
		{
			String channel = GluStateManager.CURRENT_USER.channel;
			if (channel == null)
			{
				Debug.log("onChannelOpenToPublic() with no active channel.");
			}
			else
			{
				Debug.log("Queueing a channel opened event.");
				GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_OPEN_CHANNEL, channel));
			}
		}
	}
	
	/**
	 * Like the other state hooks, it drops the call before start and otherwise queues a
	 * USER_STATE_CHANGE action carrying the menus state.
	 */
	public static void onEnterMenus()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onEnterMenus called before init.");
		}
		else
		{
			Debug.log("State change: onEnterMenus");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_MENUS));
		}
	}

	public static void onEnterOnlineMP()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onEnterOnlineMP called before init.");
		}
		else
		{
			Debug.log("State change: onEnterOnlineMP");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_ONLINE_MP));
		}
	}

	public static void onEnterSinglePlayer()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onEnterSinglePlayer called before init.");
		}
		else
		{
			Debug.log("State change: onEnterSinglePlayer");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_SINGLE_PLAYER));
		}
	}
	
	/**
	 * Not gated on init; it only asks GluMagnetApplication to send its pause intent.
	 */
	public static void onPause() 
	{
		GluMagnetApplication.sendSharePlayPauseIntent();
	}

	public static void onQuitGame()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onQuitGame called before init.");
		}
		else
		{
			Debug.log("State change: onQuitGame");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_QUIT_GAME));
		}
	}

	public static void onResume() 	
	{
		GluMagnetApplication.sendSharePlayResumeIntent();
	}
	
	public static void onSeekingPlayersForLocalMP()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onSeekingPlayersForLocalMP called before init.");
		}
		else
		{
			Debug.log("State change: onSeekingPlayersForLocalMP");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_SEEKING_PLAYERS));
		}
	}

	public static void onStartedLocalMP()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onStartedLocalMP called before init.");
		}
		else
		{
			Debug.log("State change: onStartedLocalMP");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_LOCAL_MP));
		}
	}
	
	/**
	 * The driver that callers tick. Before init it does nothing. After init but before start, it
	 * retries once the clock reaches sm_retryStart; a failed tryStart pushes that time forward
	 * again. For example, a failure at 1000 ms makes every call before 1000 + RETRY_DELAY skip the
	 * retry. Once started, dt is forwarded to GluStateManager before membership is checked.
	 */
	public static void onUpdate(int dt)
	{
		if (sm_isInit)
		{
			if (!sm_hasStarted)
			{
				//Check to see if we should retry starting.
				
				long now = System.currentTimeMillis();
				if (now >= sm_retryStart)
				{
					log("Retrying magnet...");
					int returnCode = tryStart();
					if (returnCode == ChordManager.ERROR_NONE)
					{
						log("Retry has succeeded. Should probably wait a tick before doing anything...");
					}
				}
			}
			else
			{
				GluStateManager.onUpdate(dt);

				checkUserChannelList();	// make sure we are still in the right channels.
			}
		}
	}
	
	public static void onUserBusy()
	{
		if (!isInitAndStarted())
		{
			Debug.log("onUserBusy called before init.");
		}
		else
		{
			Debug.log("State change: onUserBusy");
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_USER_STATE_CHANGE, GluStateManager.USER_STATE_BUSY));
		}
	}
	
	/**
	 * A background thread sends 45 zero-filled packets: one byte below, at and above each power of
	 * two from 0x10 to 0x40000. Each send goes through sendPacket, so the manager must be started
	 * and in a private channel; otherwise each send fires channelEmptyCallback instead.
	 */
	public static void packetSizeTest() {
		log("Packet size test commencing. It will take about 30 seconds to complete.");

        sm_packetSizeTestThread = new Thread(){
			
			@Override
			public void run(){
					sendPrivatePacketOfSizeAndSleep(0x000F);
					sendPrivatePacketOfSizeAndSleep(0x0010);
					sendPrivatePacketOfSizeAndSleep(0x0011);
					
					sendPrivatePacketOfSizeAndSleep(0x001F);
					sendPrivatePacketOfSizeAndSleep(0x0020);
					sendPrivatePacketOfSizeAndSleep(0x0021);
					
					sendPrivatePacketOfSizeAndSleep(0x003F);
					sendPrivatePacketOfSizeAndSleep(0x0040);
					sendPrivatePacketOfSizeAndSleep(0x0041);
	
					sendPrivatePacketOfSizeAndSleep(0x007F);
					sendPrivatePacketOfSizeAndSleep(0x0080);
					sendPrivatePacketOfSizeAndSleep(0x0081);
				
					sendPrivatePacketOfSizeAndSleep(0x00FF);
					sendPrivatePacketOfSizeAndSleep(0x0100);
					sendPrivatePacketOfSizeAndSleep(0x0101);
					
					sendPrivatePacketOfSizeAndSleep(0x01FF);
					sendPrivatePacketOfSizeAndSleep(0x0200);
					sendPrivatePacketOfSizeAndSleep(0x0201);
		
					sendPrivatePacketOfSizeAndSleep(0x03FF);
					sendPrivatePacketOfSizeAndSleep(0x0400);
					sendPrivatePacketOfSizeAndSleep(0x0401);
					
					sendPrivatePacketOfSizeAndSleep(0x07FF);
					sendPrivatePacketOfSizeAndSleep(0x0800);
					sendPrivatePacketOfSizeAndSleep(0x0801);
					
					sendPrivatePacketOfSizeAndSleep(0x0FFF);
					sendPrivatePacketOfSizeAndSleep(0x1000);
					sendPrivatePacketOfSizeAndSleep(0x1001);
					
					sendPrivatePacketOfSizeAndSleep(0x1FFF);
					sendPrivatePacketOfSizeAndSleep(0x2000);
					sendPrivatePacketOfSizeAndSleep(0x2001);
					
					sendPrivatePacketOfSizeAndSleep(0x3FFF);
					sendPrivatePacketOfSizeAndSleep(0x4000);
					sendPrivatePacketOfSizeAndSleep(0x4001);
					
					sendPrivatePacketOfSizeAndSleep(0x7FFF);
					sendPrivatePacketOfSizeAndSleep(0x8000);
					sendPrivatePacketOfSizeAndSleep(0x8001);
					
					sendPrivatePacketOfSizeAndSleep(0xFFFF);
					sendPrivatePacketOfSizeAndSleep(0x10000);
					sendPrivatePacketOfSizeAndSleep(0x10001);
					
					sendPrivatePacketOfSizeAndSleep(0x1FFFF);
					sendPrivatePacketOfSizeAndSleep(0x20000);
					sendPrivatePacketOfSizeAndSleep(0x20001);
					
					sendPrivatePacketOfSizeAndSleep(0x3FFFF);
					sendPrivatePacketOfSizeAndSleep(0x40000);
					sendPrivatePacketOfSizeAndSleep(0x40001);
					log("Won't concern ourselves with powers of two larger than " + 0x40000);
			}
		};
		sm_packetSizeTestThread.start();
	}
	
    /**
     * Allocates a zero-filled buffer of the given size, sends it and then calls GluUtil.sleep(500)
     * before returning.
     */
    private static void sendPrivatePacketOfSizeAndSleep(int size){
    	byte[] packet = new byte[size];
    	sendPacket(packet);
    	GluUtil.sleep(500);
    }

	/**
	 * A second call is ignored while sm_isInit is true. Debug, context and user defaults are set
	 * before the channel name is derived and the listener is installed, and the listener must
	 * exist before tryStart passes it to start().
	 */
	public static void privateInit(String serviceId, int actualChannelSize,
			boolean debug, String appName)
	{
		if (sm_isInit)
		{
			log("Init called again. (not urgent since Awake() can be called multiple times)");
		}
		else
		{
			Debug.setDebug(debug);

			Debug.log("PUBLIC CHANNEL IS: " + ServiceConstants.PUBLIC_MAGNET_CHANNEL);
			GluUtil.setBestContext(GluMagnetApplication.instance);
			GluUtil.setAppName(appName);

			GluStateManager.CURRENT_USER.resetWithBasicInfo("null", "Player");
			
			sm_serviceId = serviceId;
			sm_channelName = sm_serviceId;
			MAX_CHANNEL_SIZE = actualChannelSize;

			// Channel name: the service id from "com.nordanix" on, dots replaced, at most the last 32 characters.
			int idx = sm_channelName.indexOf("com.nordanix");
			if (idx != -1)
				sm_channelName = sm_channelName.substring(idx);
			sm_channelName = GluUtil.replaceAllNotRegex(sm_channelName,
					".", "Z");

			if (sm_channelName.length() > 32)
			{
				sm_channelName = sm_channelName.substring(sm_channelName.length()
						- 32);
			}

			sm_magnetListener = new GluMagnetListener();
			// Chord events are handled on the main looper, so listener callbacks run on the UI
			// thread.
			sm_magnetManager.setHandleEventLooper(Looper.getMainLooper());
			sm_magnetManager.setNetworkListener(sm_magnetListener);

			int retCode = tryStart();
			if (retCode != ChordManager.ERROR_NONE)
			{
				log("Error on initial start() call.");
			}

			// Set even after a failed start: tryStart has already scheduled sm_retryStart, and
			// onUpdate's retry branch needs sm_isInit to be true.
			sm_isInit = true;
		}
	}

	/**
	 * The broadcast and the final finish are skipped when there is no current activity. Failure
	 * of the reflective call is caught and logged, and the remaining steps still run.
	 */
	public static void quitGameProperly()
	{
		// A broadcast limited to one package, announcing that this game has left. It is sent only
		// when Unity has a current activity.
		Intent intent = new Intent("GROUPPLAY GAMER LEFT");
		intent.setPackage("com.samsung.groupcast");
		intent.putExtra("GAME NAME", "Gun Bros 2");

		if (UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.sendBroadcast(intent);
		}

        log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& inside quitGameProperly");
        // Both activity classes are asked to pause and quit before the launcher activity is
        // reached by reflection.
        ActivityWithIntentsUPA.pausePlayerManuallyAndQuit();
        ActivityWithIntentsUPNA.pausePlayerManuallyAndQuit();

		try
		{
		String cname = "com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity";
		String mname = "pausePlayerManuallyAndQuit";
		Class[] params = {};
		
		// The launcher class is looked up by name at runtime. If the class or method is absent,
		// the error lands in the catch below.
		Method method = GluUtil.getMethod(cname, mname, params);
		method.invoke(null);
		log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& successfully invoked method for UnityLauncherActivity");
		}
		catch (Throwable t)
		{
			log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& failed to invoke method for UnityLauncherActivity");
			t.printStackTrace();
		}

		log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& quitGameProperly (groupplay)");
		log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& quitGameProperly (groupplay)");
		log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& quitGameProperly (groupplay)");
		log("Chord&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& quitGameProperly (groupplay)");
		log("Current activity: " + ((UnityPlayer.currentActivity instanceof UnityPlayerNativeActivity) ? "IS" : "ISN'T") + " instance of native activity!");

		// The activity is finished last, after all pause requests.
		if (UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.finish();
		}
	}

	/**
	 * Stores the manager's node name on the current user, then reports the updated self info.
	 */
	public static void refreshUserNode()
	{
		String myNode = getMyName();
		if (myNode == null)
		{
			Debug.log("ERROR: Node is still null?!? Not good.");
		}
		else
		{
			log("My node is: " + myNode);
			GluStateManager.CURRENT_USER.setNode(myNode);
			GluStateManager.reportSelfUserInfo();
		}
	}
	
	/**
	 * Only after a successful start. The report runs at once rather than through the
	 * pending-action queue.
	 */
	public static void requestChannelInfo()
	{
		if (isInitAndStarted())
		{
			GluStateManager.reportChannelsImmediately();
		}
	}
	
	public static void requestPeerInfo()
	{
		if (isInitAndStarted())
		{
			GluStateManager.reportUsersImmediately();
		}
	}
	
	/**
	 * Restores every field's starting value except sm_magnetManager, which survives so the next
	 * init can stop it.
	 */
	public static void resetAllStatics()
	{
		sm_serviceId = null;
		sm_channelName = null;
		PUBLIC_CHANNEL = null;
		PRIVATE_CHANNEL = null;
		MAX_CHANNEL_SIZE = 2;
		CURRENTLY_AVAILABLE = false;
		
		sm_isInit = false;
		
		sm_magnetListener = null;
		sm_privateChannelListener = null;

		sm_retryStart = Long.MAX_VALUE;		
		sm_hasStarted = false;
		sm_destroying = false;
		sm_shouldRetryAfterDestroy = false;
		sm_packetSizeTestThread = null;
	}

	/**
	 * Sends one packet to all members of the private channel under the payload type "generic",
	 * wrapped as a one-element byte[][]. Both CURRENT_USER.channel and PRIVATE_CHANNEL must be
	 * set; otherwise channelEmptyCallback fires on every call.
	 */
	public static void sendPacket(byte[] packet)
	{
		if (!isInitAndStarted())
		{
			Debug.log("sendPacket called before init.");
		}
		else
		{
			if (Debug.DEBUG_SPAM)
			{
				Debug.log("Sending a packet.");
			}
			
			if (GluStateManager.CURRENT_USER.channel == null || PRIVATE_CHANNEL == null)
			{
				Debug.log("WTF? Somehow current user's channel is null. Sending another channel empty callback.");
				GluMagnetCallbacks.channelEmptyCallback();
			}
			else
			{
				byte[][] dataToSend = new byte[1][];
				dataToSend[0] = packet;
				
				PRIVATE_CHANNEL.sendDataToAll("generic", dataToSend);
				
				if (Debug.DEBUG_SPAM)
				{
					Debug.log("Sending data of length ****** " + packet.length + " ****** to peer.");
				}
			}
		}
	}

	/**
	 * Joins the public channel if needed, rejects an empty list, converts the list to byte[][] and
	 * sends everything in one call. The boolean result is only logged.
	 */
	public static void sendPublicChannelPacket(List<byte[]> data)
	{
		if (!isInitAndStarted())
		{
			logUrgent("sendData called before init!");
		}
		else
		{
			createPublicChannel();	
			if (PUBLIC_CHANNEL == null)
			{
				Debug.log("Public channel is null??? Can't send outgoing packets...");
			}
			else if (data.size() < 1)
			{
				Debug.log("Tried to send out empty data.");
			}
			else
			{
				Debug.log("Sending " + data.size() + " public channel packet(s). " + 
						"(pub ch=" + ServiceConstants.PUBLIC_MAGNET_CHANNEL + ")");

				byte[][] dataToSend = GluUtil.listBAToBAA(data);
				log("Sending out " + dataToSend.length + 
						" data packets as a byte[][]");
				boolean success = PUBLIC_CHANNEL.sendDataToAll("generic", dataToSend);
				Debug.log("Send " + ((success) ? "succeeded." : "failed."));
			}
		}
	}

	/**
	 * A null array is rejected here, before the init gate; other input is wrapped in a one-element
	 * list.
	 */
	public static void sendPublicChannelPacket(byte[] data)
	{
		if (data == null)
		{
			Debug.log("WARNING: Null data to send. Will not send.");
		}
		else
		{
			List<byte[]> dataList = new ArrayList<byte[]>();
			dataList.add(data);
			
			sendPublicChannelPacket(dataList);
		}
	}

	/**
	 * Not gated on init. The array reference is stored on the current user, and a broadcast action
	 * is queued for the state manager.
	 */
	public static void setMyMetadata(char[] metadata)
	{
		GluStateManager.CURRENT_USER.metadata = metadata;
		GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_BROADCAST_MY_METADATA, 0));
	}

	/**
	 * Sets the nick locally first, then queues its broadcast with the argument -1.
	 */
	public static void setNick(char[] nick)
	{
		if (!isInitAndStarted())
		{
			Debug.log("setNick called before init.");
		}
		else
		{
			String name = new String(nick);
			Debug.log("Setting a nick.");
			Debug.log("User name: " + name);
			GluStateManager.CURRENT_USER.setNick(name);
			GluStateManager.addPendingAction(new GluStateManager.PendingAction(GluStateManager.PENDING_ACTION_BROADCAST_NICK, -1));
		}
	}

	/**
	 * Starts the manager on the first available interface that works. Example: with only AP and
	 * P2P listed, retCode starts as ERROR_FAILED and the AP start is tried; if it returns
	 * ERROR_NONE, P2P is skipped. An empty interface list leaves ERROR_FAILED. Success sets
	 * sm_hasStarted; failure sets sm_retryStart to now + RETRY_DELAY.
	 */
	private static int tryStart()
	{
		List<Integer> availableTypes = sm_magnetManager.getAvailableInterfaceTypes();
		boolean hasWifi = false;
		boolean hasWifiP2p = false;
		boolean hasWifiAp = false;
		for (int nType : availableTypes)
		{
			if (nType == ChordManager.INTERFACE_TYPE_WIFI)
			{
				hasWifi = true;
			}
			else if (nType == ChordManager.INTERFACE_TYPE_WIFIAP)
			{
				hasWifiAp = true;
			}
			else if (nType == ChordManager.INTERFACE_TYPE_WIFIP2P)
			{
				hasWifiP2p = true;
			}
		}

		int retCode = -1;
		
		// Try the available interfaces in the order Wi-Fi, Wi-Fi AP, Wi-Fi P2P until one starts.
		if (hasWifi)
		{
			retCode = sm_magnetManager.start(ChordManager.INTERFACE_TYPE_WIFI, sm_magnetListener);
		}
		else
		{	// interface not available
			// A failure code here is what lets the AP and P2P attempts run. Each later
			// start is tried only while the previous result is still a failure.
			retCode = ChordManager.ERROR_FAILED;
		}
		
		if (hasWifiAp && retCode != ChordManager.ERROR_NONE)
		{
			retCode = sm_magnetManager.start(ChordManager.INTERFACE_TYPE_WIFIAP, sm_magnetListener);
		}
		if (hasWifiP2p && retCode != ChordManager.ERROR_NONE)
		{
			retCode = sm_magnetManager.start(ChordManager.INTERFACE_TYPE_WIFIP2P, sm_magnetListener);
		}

		if (retCode == ChordManager.ERROR_NONE)
		{
			log("Starting Magnet has succeeded.");
			sm_hasStarted = true;
		}
		else
		{
			log("Start failed, reason=" + ServiceConstants.errorCodeToString(retCode) + ". Retry in 5s.");
			sm_retryStart = System.currentTimeMillis() + ServiceConstants.RETRY_DELAY;
		}
		
		return retCode;
	}

	/**
	 * Holds the most recent packet-size test thread. resetAllStatics drops the reference, which
	 * does not stop a thread that is still running.
	 */
	private static Thread sm_packetSizeTestThread = null;
}
