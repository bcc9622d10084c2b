/*
 * Bridges the native game's social events to the OpenFeint library and sends results back through
 * GluGServeCallback.javaToNativeOpenFeint. Native code first sends the secret and then the app id,
 * key and name, which starts OpenFeint on the UI thread. After that it can log in or out, query
 * the session, load friends, open dashboards, submit scores and update achievements. Most actions
 * run asynchronously, and their outcomes reach native code later through the library callbacks or
 * through the delegate methods at the end of the class. The static fields carry the settings, the
 * running flag and a friend-name cache shared between events.
 */
package com.nordanix.android;

import com.nordanix.android.magnet.GluUtil;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class GluOpenFeint extends OpenFeintDelegate {
	/**
	 * Maps each friend's user id to their name. The friend-list event rebuilds it, and the
	 * friend-name event reads it without calling the library.
	 */
	private static Hashtable<String, String>	m_quickAccessFriendInfo = new Hashtable<String, String>();
	/**
	 * Settings are filled in field by field by the set-app-id and set-secret events, then handed
	 * to OpenFeint when it is initialized.
	 */
	private static OpenFeintSettings		settings = null;
	/**
	 * Set to true on the UI thread only after OpenFeint is initialized. Until then, every event
	 * except the two settings events has no effect.
	 */
	private static boolean	isRunning = false;

	public static final int	OPENFEINT_DIALOG_SUCCESS = 1;
	public static final int	OPENFEINT_DIALOG_CANCELLED = 2;
	public static final int	OPENFEINT_DIALOG_FAILURE = 3;

	public static final int	OPENFEINT_LOGIN_LOGGED_IN = 1;
	public static final int	OPENFEINT_LOGIN_LOGGING_IN = 2;
	public static final int	OPENFEINT_LOGIN_LOGGING_OUT = 3;
	public static final int	OPENFEINT_LOGIN_LOGGED_OUT = 4;
	public static final int	OPENFEINT_LOGIN_LOGIN_FAILED = 5;
	
	// Login status as tracked on the Java side.
	private static int m_openFeintState;

	public static GluOpenFeint	instance = null;
	/**
	 * The constructor publishes itself as the delegate instance and resets the shared settings and
	 * login state. openFeintEvent does nothing and returns 0 until some instance has been created.
	 */
	public GluOpenFeint()
	{
		instance = this;

		settings = new OpenFeintSettings("", "", "", "");

		m_openFeintState = OPENFEINT_LOGIN_LOGGED_OUT;

	}

	/**
	 * Dispatches one event code from native code. Only the session-valid event sets the return
	 * value (1 when logged in); every other event, and any call made while instance is null,
	 * returns 0.
	 */
	public static int openFeintEvent(int event, int data, final byte[] byteData, final char[] charData)
	{
		int rc = 0;
	
		if (instance != null)
		{
			if (event == GluGServeCallback.SOCIAL_EVENT_LOGIN)	// login
			{
				// If already logged in, report the current user again; otherwise start the login process.
				if (isRunning)
				{
					if (OpenFeint.isUserLoggedIn())
					{
						// The three reports go out in the same order as in userLoggedIn: user id
						// as bytes, then name as chars, then the logged-in status.
						GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, 
								GluUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
						GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, 
								new char[][] { GluUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name) });
						GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGGED_IN, null);
					}
					else
					{
						// The state is set before the UI-thread login starts, so
						// onDashboardDisappear can tell that a login is still pending. Setting the
						// delegate routes userLoggedIn back to this instance.
						m_openFeintState = OPENFEINT_LOGIN_LOGGING_IN;
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								OpenFeint.customLogin();
								OpenFeint.setDelegate(instance);
							}
						});
					}
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_LOGOUT)	// logout
			{
				if (isRunning)
				{
					// The result reaches native code later, through userLoggedOut.
					m_openFeintState = OPENFEINT_LOGIN_LOGGING_OUT;
					
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							OpenFeint.logoutUser();
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_SESSION_VALID)	// is user logged in
			{
				if (isRunning)
				{
					// This is the only event that returns a value synchronously.
					rc = OpenFeint.isUserLoggedIn() ? 1 : 0;
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_SET_APP_ID)	// key, id and name, separated by "##"; starts OpenFeint
			{
				// Settings can change only before OpenFeint starts, so the secret event has to
				// arrive before this one.
				if (!isRunning)
				{
					if (charData == null)
					{
						// A null payload clears the key, name and id. The secret is left
						// unchanged.
						settings.key = null;
						settings.name = null;
						settings.id = null;
					}
					else
					{
						try
						{
							// For example, "k##i##n" sets key k, id i and name n. "k##i" sets only
							// key and id, and leaves name as it was.
							String[] split = new String(charData).split("##");
							if (split.length > 0)
							{
								settings.key = split[0];
							}
							if (split.length > 1)
							{
								settings.id = split[1];
							}
							if (split.length > 2)
							{
								settings.name = split[2];
							}
						}
						catch (Exception e)
						{
							GServeDebug.log("Error openFeint key format");
						}
					}

					// Initialization is posted to the UI thread. isRunning becomes true only once
					// it has run, so events arriving in between are ignored.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							OpenFeint.initializeWithoutLoggingIn(UnityPlayer.currentActivity, settings, instance);
							isRunning = true;
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_SET_SECRET_ID)	// secret
			{
				if (!isRunning)
				{
					// Ignored once OpenFeint is running. A null payload clears the secret.
					settings.secret = charData == null ? null : new String(charData);
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_REQUEST_LOAD_FRIENDS)	// friend list
			{
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							// The fetch is asynchronous, and only the success callback answers
							// native code. No reply is sent if the fetch fails.
							OpenFeint.getCurrentUser().getFriends(new User.GetFriendsCB() {
								@Override public void onSuccess(List<User> friends) {
									int count = friends != null ? friends.size() : 0;
									if (count > 0) {
										// Sort the friends list by nickname, case-insensitive
										Collections.sort(friends, new Comparator<Object>() {
											public int compare(Object o1, Object o2) {
												User u1 = (User)o1;
												User u2 = (User)o2;
												return u1.name.compareToIgnoreCase(u2.name);
											}
										});

										// Ids and names alternate in the array. For two friends,
										// the array is [id0, name0, id1, name1] and data carries
										// the count, 2.
										char[][]	args = new char[count*2][];
										m_quickAccessFriendInfo.clear();
										for (int i=0; i < count; ++i) {
											User user = friends.get(i);
											args[i*2+0] = GluUtil.stringToNativeCharArray(user.userID());
											args[i*2+1] = GluUtil.stringToNativeCharArray(user.name);
											m_quickAccessFriendInfo.put(user.userID(), user.name);
										}
										GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, count, null, args);
									} else {
										GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, 0, null, (char[][])null);
									}
								}	// onSuccess
							});
						}	// run()
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID)	// friend name by user id
			{
				// Answered only from the friend list last cached by event 6. An unknown id sends
				// null. charData must not be null here.
				String name = m_quickAccessFriendInfo.get(new String(charData));
				GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0, name != null ? GluUtil.utf16ToUtf8(name, true) : null);
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS)	// achievements dashboard
			{
				// The three dashboard events require a running, logged-in session; otherwise they
				// are silently dropped.
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Dashboard.openAchievements();
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_DISPLAY_LEADERBOARDS)	// leaderboards dashboard
			{
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Dashboard.openLeaderboards();
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_DISPLAY_FRIENDREGUEST)	// dashboard
			{
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Dashboard.open();
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_REPORT_SCORE)	// submit score
			{
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					// data is the score value and charData the leaderboard id. Only success is
					// reported, as code 13 with 1 for a new high score.
					Score score = new Score(data);
					// The leaderboard is identified only by the id string from charData.
					Leaderboard	leaderboard = new Leaderboard(new String(charData));
					score.submitTo(leaderboard, new Score.SubmitToCB() {
						@Override
						public void onSuccess(boolean newHighScore) {
							GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_SCORE, newHighScore ? 1 : 0, null);
						}
					});
				}
			}
			else if (event == GluGServeCallback.SOCIAL_EVENT_ACHIEVEMENT_PROGRESS)	// update achievement progression
			{
				if (isRunning && OpenFeint.isUserLoggedIn())
				{
					// data is the progression value and charData the achievement id. Only success is
					// reported, as code 14 with 1 for a new unlock.
					new Achievement(new String(charData)).updateProgression(data, new Achievement.UpdateProgressionCB() {
						@Override public void onSuccess(boolean newUnlock)
						{
							GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT, newUnlock ? 1 : 0, null);
						}
					});
				}
			}
		}

		return rc;
	}

	/**
	 * Only logs; the login outcome is decided when the dashboard closes.
	 */
	@Override public void onDashboardAppear() {
		GServeDebug.log("dashboard appear");
	}

	@Override public void onDashboardDisappear() {
		GServeDebug.log("dashboard dismissed");
		// Acts only if OpenFeint is running and no user is logged in, so a successful login shown
		// in the dashboard reports nothing here.
		if (isRunning && !OpenFeint.isUserLoggedIn())
		{
			// Dashboard closed while a login was still pending: treat the login as failed.
			if (m_openFeintState == OPENFEINT_LOGIN_LOGGING_IN)
			{
				GServeDebug.log("user didn't login");
				m_openFeintState = OPENFEINT_LOGIN_LOGIN_FAILED;
				
				GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGIN_FAILED, null);
			}
		}
	}

	/**
	 * The user details are read from OpenFeint.getCurrentUser(), not from the user parameter.
	 */
	@Override public void userLoggedIn(CurrentUser user)
	{
		GServeDebug.log("OF: User logged in...");

		m_openFeintState = OPENFEINT_LOGIN_LOGGED_IN;

		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, 
				GluUtil.stringToNativeByteArray(OpenFeint.getCurrentUser().userID()));
		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, 
				new char[][] { GluUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name) });
		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, OPENFEINT_LOGIN_LOGGED_IN, null);
	}

	/**
	 * Sends only a logout status with data 0. The Java-side login state is not changed here.
	 */
	@Override public void userLoggedOut(final User user) {
		GServeDebug.log("OF: User logged out...");
		GluGServeCallback.javaToNativeOpenFeint(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 0, null);
	}
}
