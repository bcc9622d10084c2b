/*
 * Bridges native game code to the Facebook Android SDK. Native code calls facebookEvent with an
 * integer code and optional text, and that call is routed to login, logout, user info, friend
 * loading, wall posts or friend picture downloads on one static instance. Results go back to
 * native code through GluGServeCallback.javaToNativeFacebook. The static m_facebookState records
 * which dialog is in flight (login, logout or post), and the DialogListener callbacks branch on it
 * to choose what to report and which state follows. Post text is stored in fields by separate
 * queue codes, then consumed by a handler on the UI thread that opens the publish dialog.
 */
package com.nordanix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.nordanix.android.magnet.GluUtil;
import com.nordanix.android.magnet.MixedHash;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Implements DialogListener so every dialog opened here, both authorize and stream.publish,
 * reports back into onComplete, onCancel, onError or onFacebookError.
 */
public class GluFBConnect implements Facebook.DialogListener {
	public static boolean FIVE_THOUSAND_FRIENDS_TEST = false;
	/**
	 * Set to the most recently constructed object; facebookEvent and onActivityResult reach all
	 * state through it, so an instance must exist before either is called.
	 */
	public static GluFBConnect instance = null; 
	public static final String[] NGS_TEMP_FILES = new String[] { "Credentials.dat", "ActiveCred.dat", "Session.dat" }; 
	
	/**
	 * Created by setAppID and null until then, so isSessionValid, login's authorize call and every
	 * dialog need setAppID to have run first.
	 */
	public Facebook m_facebook = null;
	/**
	 * Holds the latest text passed with a send-feed or send-invite code; the runnables use their
	 * own captured copy instead.
	 */
	private String m_facebookParam = null; 
	private String m_appID = null;
	private String m_secretID = null;
	/**
	 * Maps friend uid to name; rebuilt on each successful friend load and read by
	 * requestFriendNameFromUID.
	 */
	public Hashtable<String,String> m_quickAccessFriendInfo = new Hashtable<String,String>();
	/**
	 * Each runner field doubles as a busy flag: it is non-null while its request is in flight and
	 * is reset in the listener's wrapUp.
	 */
	private AsyncFacebookRunner m_loadFriendsRunner = null;
	private AsyncFacebookRunner m_getUserInfoRunner = null;
	/**
	 * The feed fields below are filled by the queue codes and consumed by the handler when a
	 * queued post is submitted.
	 */
	public String m_prompt = null;
	public String m_header = null;
	public String m_body = null;
	public String m_feedCaption = null;
	public String m_friendMessage = null;
	public String m_friendUID = null;
	public String m_friendLink = null;
	public String m_friendLinkText = null;
	public String m_friendLinkImageURL = null;
	
	/**
	 * Static like m_facebookState, so it is shared by every instance; login and logout set
	 * CONNECTING, and the dialog callbacks set COMPLETE, FAIL or CANCEL.
	 */
	public static int m_connectionState;
	public static final int CNGS_CONNECTION_IDLE = 0;
	public static final int CNGS_CONNECTION_CONNECTING = 1;
	public static final int CNGS_CONNECTION_COMPLETE = 2;
	public static final int CNGS_CONNECTION_FAIL = 3;
	public static final int CNSG_CONNECTION_CANCEL = 4;
	/**
	 * Message codes handled by m_viewManipulationHandler.
	 */
	private static final int MESSAGE_SUBMIT_QUEUED_FEED = 1;
	private static final int MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE = 2;
	
	/**
	 * Both handlers are bound to the UI thread's looper because they are created inside a runnable
	 * that runs there; posting to them moves work from caller or download threads onto the UI
	 * thread.
	 */
	private Handler msgQueue;
	private Handler m_viewManipulationHandler = null;
	
	/**
	 * Pending picture downloads, one per user; Vector's synchronized methods let download threads
	 * remove entries while the caller adds them.
	 */
	public Vector<FBItem> m_friendRequestQueue = new Vector<FBItem>();
	/**
	 * Picture type sent to the Graph picture endpoint for the next request; changed by
	 * setNextFriendRequestSize.
	 */
	public String m_nextImageSize = "small"; 
	
	public GluFBConnect() 
	{
		if (FIVE_THOUSAND_FRIENDS_TEST)
			GServeDebug.log("Set FIVE_THOUSAND_FRIENDS_TEST to false."); 
		// The singleton is registered first, so facebookEvent works as soon as the constructor
		// returns, even though the handlers are created later.
		instance = this; 
		m_connectionState = CNGS_CONNECTION_IDLE;
		m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
		
		// A handler attaches to the looper of the thread that constructs it, so the handlers are
		// built inside a runnable on the UI thread rather than on the calling thread.
		Runnable createHandlersRunnable = new Runnable() {
			@Override
			public void run() {
				// Create the associated queue and Handler
				msgQueue = new Handler(Looper.myLooper());
				m_viewManipulationHandler = new Handler() {					
					@Override
					public void handleMessage(Message msg) 
					{	
						// Queued feed: the target and link values come from the friend queue
						// fields, while prompt, header and body are only logged.
						if (msg.what == MESSAGE_SUBMIT_QUEUED_FEED)
						{
							// Setting this state before the dialog opens makes the listener
							// callbacks treat the result as a wall post and report a dialog
							// status.
							m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
							Bundle fbParams = new Bundle();
							fbParams.putString("target_id", m_friendUID);
							fbParams.putString("link", m_friendLink);
							fbParams.putString("picture", m_friendLinkImageURL);
							fbParams.putString("caption", m_feedCaption);
							fbParams.putString("description", m_friendMessage);

							GServeDebug.log("m_header=" + GluUtil.safeString(m_header) + 
								"\nm_prompt=" + GluUtil.safeString(m_prompt) + 
								"\nm_body=" + GluUtil.safeString(m_body) + 
								"\nm_feedCaption=" + GluUtil.safeString(m_feedCaption));
							// Clears the feed texts so a later submit does not reuse them; the
							// friend fields used above are left as they are.
							m_prompt = null; 
							m_header = null;
							m_body = null;
							m_feedCaption = null;
							m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", fbParams, GluFBConnect.instance);
						}
						else if (msg.what == MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE)
						{
							// Friend message: built from an attachment holding one image media
							// item, plus an action link, both sent as JSON strings.
							m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
							MixedHash attachment = new MixedHash();

							// Store page for this app's package, used as the link whenever no
							// friend link was queued.
							String MARKET_URL = "https://market.android.com/details?id=" + UnityPlayer.currentActivity.getPackageName();
							GServeDebug.log("MARKET_URL=" + MARKET_URL);
							
							MixedHash media = new MixedHash();
							media.putString("type", "image");
							
							// A null image URL or link text becomes an empty string, and a null
							// link becomes the store page, so the JSON always carries every key.
							if (m_friendLinkImageURL == null)
								m_friendLinkImageURL = "";
							media.putString("src", m_friendLinkImageURL);
							if (m_friendLink == null)
								m_friendLink = MARKET_URL;
							media.putString("href", m_friendLink);
							
							Vector<MixedHash> media_array = new Vector<MixedHash>();
							media_array.addElement(media);
							
							attachment.putMixedHashVector("media", media_array);
			
							MixedHash action_link = new MixedHash();
							if (m_friendLinkText == null)
								m_friendLinkText = "";
							action_link.putString("text", m_friendLinkText);
							if (m_friendLink != null)
								action_link.putString("href", m_friendLink);
							else
								action_link.putString("href", MARKET_URL);
							// For message "Hi" and uid "42" the bundle holds message, target_id,
							// action_links and attachment, with the last two as JSON text produced
							// by GluUtil.
							Bundle fbParams = new Bundle();
							fbParams.putString("message", m_friendMessage);
							fbParams.putString("target_id", m_friendUID);
							fbParams.putString("action_links", GluUtil.parseMixedHashAsJSON(action_link));
							fbParams.putString("attachment", GluUtil.parseMixedHashAsJSON(attachment)); 
							GServeDebug.log("action_links: " + fbParams.getString("action_links"));
							GServeDebug.log("attachment: " + fbParams.getString("attachment"));
							
							// Every queued friend field is cleared, so the next friend post needs
							// at least a new message and uid, which submitQueuedFriendFeed checks.
							m_friendMessage = null;
							m_friendUID = null;
							m_friendLink = null;
							m_friendLinkText = null;
							m_friendLinkImageURL = null;
							m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", fbParams, GluFBConnect.instance);
						}
					}
				};
			}			
		};
		
		// Runs asynchronously, and msgQueue and m_viewManipulationHandler stay null until the UI
		// thread executes it, so submits and picture callbacks depend on it having run.
		UnityPlayer.currentActivity.runOnUiThread(createHandlersRunnable);
	}
	
	public static final int FACEBOOK_DIALOG_SUCCESS = 1;
	public static final int FACEBOOK_DIALOG_CANCELLED = 2;
	public static final int FACEBOOK_DIALOG_FAILURE = 3;
	public static final int FACEBOOK_LOGIN_LOGGED_IN = 1;
	public static final int FACEBOOK_LOGIN_LOGGING_IN = 2;
	public static final int FACEBOOK_LOGIN_LOGGING_OUT = 3;
	public static final int FACEBOOK_LOGIN_LOGGED_OUT = 4;
	public static final int FACEBOOK_LOGIN_LOGIN_FAILED = 5;
	public static final int FACEBOOK_LOGIN_LOGOUT_FAILED = 6; 
	public static final int FACEBOOK_LOGIN_POSTING_TO_WALL = 7; 
	
	public static int m_facebookState;
	/**
	 * Removes a user's cached picture in both extensions; File.delete returns false when a file is
	 * absent, and that result is ignored.
	 */
	private void deleteSingleUserFile(String facebookSaveDirectory, String friendUID) 
	{
		File f;
		f = new File(facebookSaveDirectory + friendUID + ".png");
		f.delete();
		f = new File(facebookSaveDirectory + friendUID + ".jpg");
		f.delete();
	}
	
	private void displayPostingToWallFailureModal()
	{
	}

	/**
	 * Entry point from native code: the code picks the action and name carries its text. Only the
	 * session check returns a meaningful value, 1 or 0. Every other code returns 0 at once, even
	 * when its work is still pending on the UI thread or on a background thread.
	 */
	public static int facebookEvent(int code, int dataInt, byte[] data, final char[] name)
	{
		if (code == K_FACEBOOK_LOGIN)
		{
			// Login, logout, user info, feed and invite are posted to the UI thread; the remaining
			// codes, including friend loading and queued submits, run directly on the caller's
			// thread.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.login(); 
				}
			});
			
		}
		else if (code == K_FACEBOOK_LOGOUT)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.logout();
				}
			});
		}
		else if (code == K_FACEBOOK_SESSION_VALID)
		{
			// Needs setAppID to have created m_facebook.
			return (instance.isSessionValid() ? 1 : 0);
		}
		else if (code == K_FACEBOOK_GET_INFO)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.getUserInfo();
				}
			});
			
		}
		else if (code == K_FACEBOOK_GET_FRIENDS) 
		{
			// Runs on the caller's thread; the request itself is asynchronous and answers through
			// the native callback.
			instance.loadFriends();
		}
		else if (code == K_FACEBOOK_SEND_FEED)
		{
			// Each runnable sends the text of its own call, even if another call sets the field
			// before it runs on the UI thread.
			final String param = instance.m_facebookParam = new String(name);
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.sendFeed(param);					
				}
			});
		}
		else if (code == K_FACEBOOK_SEND_INVITE)
		{
			final String param = instance.m_facebookParam = new String(name);
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					instance.sendInvite(param);					
				}
			});
		}
		else if (code == K_FACEBOOK_SET_APPID)
		{
			instance.setAppID(new String(name));
		}
		else if (code == K_PICTURE_REQUEST)
		{
			// Name carries the user id whose picture is wanted; the size comes from the last
			// K_PICTURE_REQUEST_SIZE call.
			instance.requestFriendPicsStartingWith(new String(name));
		}
		else if (code == K_PICTURE_FREEING_FROM_MEMORY)
		{
			instance.freeAllFriendPics(); 
		}
		else if (code == K_FACEBOOK_QUEUE_FEED_PROMPT) 
		{
			// The queue codes turn a null name into a null field rather than a string, so native
			// code can clear a field.
			instance.queueFeedPrompt(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FEED_HEADER) 
		{
			instance.queueFeedHeader(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FEED_BODY) 
		{
			instance.queueFeedBody(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FEED_CAPTION) 
		{
			instance.queueFeedCaption(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_SEND_QUEUED_FEED)
		{
			// Queued submits only send a message to the UI-thread handler, and the dialog opens
			// there.
			instance.submitQueuedFeed(); 
		}
		else if (code == K_FACEBOOK_QUEUE_FRIEND_MESSAGE) 
		{
			instance.queueFriendMessage(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FRIEND_UID) 
		{
			instance.queueFriendUID(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FRIEND_LINK) 
		{
			instance.queueFriendLink(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FRIEND_LINK_TEXT) 
		{
			instance.queueFriendLinkText(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_QUEUE_FRIEND_IMAGE_URL) 
		{
			instance.queueFriendImageURL(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_SEND_FRIEND_QUEUED_FEED)
		{
			instance.submitQueuedFriendFeed(); 
		}
		else if (code == K_FACEBOOK_REQUEST_FRIEND_NAME) 
		{
			// The answer goes back through a native callback, not through the return value.
			instance.requestFriendNameFromUID(name == null ? null : new String(name));
		}
		else if (code == K_PICTURE_REQUEST_SIZE) 
		{
			instance.setNextFriendRequestSize(name == null ? null : new String(name));
		}
		else if (code == K_FACEBOOK_SET_SECRETID) 
		{
			instance.setSecretID(name == null ? null : new String(name));
		}
		return 0;
	}
	

	public void freeAllFriendPics() 
	{
	}
	
	/**
	 * Forwards activity results to the SDK so an authorize that went through another activity can
	 * finish; it is guarded because results may arrive before an instance or an SDK object exists.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		GServeDebug.log("onActivityResult( " + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.getAction()) + " )");
		if ((instance != null) && (instance.m_facebook != null))
		{
			instance.m_facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Fetches the logged-in user's id and name. On success it reports uid, then username, then a
	 * login success status, so login success reaches native code here and not in onComplete. Any
	 * failure reports login failure and sets LOGIN_FAILED.
	 */
	public void getUserInfo()
	{
		GServeDebug.log("Getting user info");
		// Outside LOGGED_IN nothing is requested and no callback is sent.
		if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
		{
			GServeDebug.log("Cannot get FB user info if not logged in.");
		}
		else if (m_getUserInfoRunner != null)
		{
			GServeDebug.log("Tried to run two FB get info runners at once.");
		}
		else
		{
			m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);
			m_getUserInfoRunner.request("/me", new AsyncFacebookRunner.RequestListener() {
				void wrapUp(boolean success)
				{
					if (!success)
					{
						GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_DIALOG_FAILURE, null);
						m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
					}
					
					// Clearing the busy flag last lets a later call start a new request.
					m_getUserInfoRunner = null;
				}
				
				@Override
				public void onComplete(String response, Object state) {
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						// optString yields an empty string for a missing key, so missing fields
						// are reported as empty rather than causing a failure.
						String uid = jsonObj.optString("id");
						String name = jsonObj.optString("name");
						GServeDebug.log("uid = " + uid + ", name = " + name);
						// The uid goes as a native byte array and the name as a native char array,
						// one for each callback overload.
						GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_UID, 0, GluUtil.stringToNativeByteArray(uid));
						GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_USERNAME, 0, null, new char[][]{GluUtil.stringToNativeCharArray(name)});
						GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_DIALOG_SUCCESS, null);
						wrapUp(true);
					}
					catch (Exception e)
					{
						GServeDebug.log("Exception while getting info", e);
						wrapUp(false);
					}					
				}
				
				@Override
				public void onIOException(IOException e, Object state) { wrapUp(false); }
				
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) { wrapUp(false); }
				
				@Override
				public void onFacebookError(FacebookError e, Object state) { wrapUp(false); }
				
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) { wrapUp(false); }
			});
		}
	}
	
	
	/**
	 * Forgets the app ID so login aborts until setAppID runs again; m_facebook itself is kept.
	 */
	public void init()
	{
		m_appID = null;
	}
	
	public boolean isSessionValid()
	{
		return m_facebook.isSessionValid();
	}
	
	/**
	 * Loads the friend list asynchronously and sends it to native code sorted by name. When the
	 * user is not logged in, or while a load is running, it only logs and sends no callback.
	 */
	public void loadFriends()
	{
		GServeDebug.log("Getting friends");
		if (m_facebookState == FACEBOOK_LOGIN_LOGGED_IN)
		{
			if (m_loadFriendsRunner != null)
			{
				GServeDebug.log("Tried to run more than one load friends at a time.");
			}
			else
			{
				m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);
				m_loadFriendsRunner.request("me/friends", new AsyncFacebookRunner.RequestListener() {
					private void wrapUp(boolean success)
					{
						if (!success)
						{
							GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, 0, null, (char[][]) null);
						}
						
						m_loadFriendsRunner = null;
					}
					
					@Override
					public void onIOException(IOException e, Object state) { wrapUp(false); }
					
					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) { wrapUp(false); }
					
					@Override
					public void onFacebookError(FacebookError e, Object state) { wrapUp(false); }
					
					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) { wrapUp(false); }
					
					@Override
					public void onComplete(String response, Object state) {
						try
						{
							JSONObject jsonObj = new JSONObject(response);
							// getJSONArray and getString throw when a key is missing; the catch
							// then reports a failed load.
							JSONArray friendArray = jsonObj.getJSONArray("data");
							final int NUMFRIENDS = friendArray.length();
							// With zero friends the list stays null and the count sent is 0, the
							// same shape as the failure callback.
							char[][] friendList = null;
							if (NUMFRIENDS > 0)
								friendList = new char[2 * NUMFRIENDS][];
							final int K_UID_POS = 0;
							final int K_NAME_POS = 1;
							ArrayList<FriendInfo> al = new ArrayList<FriendInfo>();
							// Cleared before refilling; with duplicate uids the map keeps the last
							// name while the list keeps every entry.
							m_quickAccessFriendInfo.clear();

							for (int i = 0; i < NUMFRIENDS; i++)
							{
								JSONObject friend = friendArray.getJSONObject(i);
								String uid = friend.getString("id");
								String name = friend.getString("name");
								GServeDebug.log("uid[" + i + "] = " + uid + ", name[" + i + "] = " + name);
								al.add( new FriendInfo(uid, name) ); 
								m_quickAccessFriendInfo.put(uid, name);
							}
							// Case-insensitive sort by name: friends (2, bob) and (1, Alice)
							// become 1, Alice, 2, bob in friendList.
							Collections.sort(al, new Comparator()
							{
								@Override
								public int compare(Object o1, Object o2) 
								{
									FriendInfo fi1 = (FriendInfo)o1; 
									FriendInfo fi2 = (FriendInfo)o2;
									return fi1.name.compareToIgnoreCase(fi2.name);
								}
							});
							for (int i = 0; i < NUMFRIENDS; i++)
							{
								FriendInfo fi = al.get(i); 
								friendList[K_UID_POS + i * 2] = GluUtil.stringToNativeCharArray(fi.uid);
								friendList[K_NAME_POS + i * 2] = GluUtil.stringToNativeCharArray(fi.name);
							}
													
							// The busy flag is cleared before the callback, so native code can
							// request another load from inside it.
							wrapUp(true);
							GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOAD_FRIENDS, NUMFRIENDS, null, friendList);
						}
						catch (Exception e)
						{
							GServeDebug.log("(JSON?)Exception while parsing friends's names", e);
							wrapUp(false);
						}
						
					}
				});
			}
		}
	}
	
	/**
	 * Sets both states before checking the app ID; with no app ID nothing else happens.
	 */
	public void login()
	{
		GServeDebug.log("FACEBOOK Login start");
		m_connectionState = CNGS_CONNECTION_CONNECTING; 
		m_facebookState = FACEBOOK_LOGIN_LOGGING_IN; 
		if (m_appID == null)
		{
			GServeDebug.log("FB cannot login: APP ID not set. Aborting.");
		}
		else
		{
			// An empty permission list and FORCE_DIALOG_AUTH make the SDK show its web login
			// dialog; the result arrives in the listener callbacks with m_facebookState at
			// LOGGING_IN.
			m_facebook.authorize(UnityPlayer.currentActivity, new String[] { }, Facebook.FORCE_DIALOG_AUTH,
				this);
			GServeDebug.log("FACEBOOK Login called");
		}
	}
	
	/**
	 * Runs the SDK logout on a new thread so the UI thread it was posted to does not wait on it.
	 * Native code gets a logout status of 1 afterwards whether or not the SDK call threw, and
	 * m_facebookState is left at LOGGING_OUT here.
	 */
	public void logout()
	{
		m_connectionState = CNGS_CONNECTION_CONNECTING;
		m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// Standard Facebook logout from the SDK
					String logoutResult = m_facebook.logout(UnityPlayer.currentActivity);
					GServeDebug.log("Logged out with response: " + logoutResult);
				}
				catch (Exception e)
				{
					// This is probably harmless, just making sure it doesn't break our callback stuff.
					GServeDebug.log("FB logout exception (probably harmless): " + e);
				}				
				GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGOUT_STATUS, 1, null);
			}
		});
		thread.start();
	}
	
	
	/**
	 * Each listener callback branches on m_facebookState, which tells whether the dialog was a
	 * login, a logout or a wall post.
	 */
	public void onCancel() 
	{
		m_connectionState = CNSG_CONNECTION_CANCEL; 
		GServeDebug.log("FACEBOOK ~~onCancel");
		if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
		{
			// A cancelled login reports CANCELLED and leaves the state at LOGIN_FAILED, so a new
			// login must be started.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_DIALOG_CANCELLED, null);
			m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
			
			// Clear the WebView databases left behind by the aborted authorize dialog.
	        File clearCacheDB = UnityPlayer.currentActivity.getCacheDir();
	        // Each database path is derived by swapping the cache folder for the databases folder:
	        // a cache directory of /data/data/app/cache gives /data/data/app/databases/webview.db.
	        String wdb = GluUtil.filePathNoEnder(clearCacheDB.getAbsolutePath()).replace("/cache", "/databases/webview.db");
	        String wcdb = GluUtil.filePathNoEnder(clearCacheDB.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db");
	        File file = new File(wdb);
	        if (file.exists())
	        	file.delete();
	        else
	        	GServeDebug.log("No webview DB to delete.");
	        file = new File(wcdb);
	        if (file.exists())
	        	file.delete();
	        else
	        	GServeDebug.log("No webview cache DB to delete.");	
	        
		} 
		else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
		{
			// A cancelled wall post returns to LOGGED_IN and reports a cancelled dialog status.
			m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_CANCELLED, null);
		}
	}

	/**
	 * After a successful login dialog this only moves to LOGGED_IN and calls getUserInfo, which
	 * sends the login status.
	 */
	public void onComplete(Bundle values)
	{
		GServeDebug.log("facebook ~~onComplete");
		m_connectionState = CNGS_CONNECTION_COMPLETE; 
		GServeDebug.log("facebook " + values.toString() + " empty? " + values.isEmpty());
		if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
			GServeDebug.log("facebook ~~onComplete getting user info now");
			getUserInfo();
		}
		else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
			// A post counts as successful only with a non-empty bundle, no error_code and a
			// post_id: a bundle holding just post_id gives SUCCESS, and an empty one gives
			// FAILURE.
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, 
					((!values.isEmpty() && !values.containsKey("error_code") && values.containsKey("post_id")) ? FACEBOOK_DIALOG_SUCCESS : FACEBOOK_DIALOG_FAILURE ), 
					null);
		}
	}

	/**
	 * Same branching as onCancel; a failed post returns to LOGGED_IN and reports a failed dialog.
	 */
	public void onError(DialogError e) 
	{
		m_connectionState = CNGS_CONNECTION_FAIL;
		GServeDebug.log("facebook ~~onError");
		if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
		{
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
			m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
		{
			displayPostingToWallFailureModal();
			m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null);

		}
	}

	/**
	 * Mirrors onError for errors reported by the SDK; a failed login sends FACEBOOK_DIALOG_FAILURE
	 * as its status.
	 */
	public void onFacebookError(FacebookError e) 
	{
		m_connectionState = CNGS_CONNECTION_FAIL; 
		GServeDebug.log("facebook ~~onFacebookError");
		if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
		{
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOGIN_STATUS, FACEBOOK_DIALOG_FAILURE, null);
			m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
		{
			m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
		}
		else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
		{
			displayPostingToWallFailureModal();
			GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null);
			m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
		}
	}	

	/**
	 * Opens a publish dialog with only a message. m_facebookState is not changed, so from
	 * LOGGED_IN the callbacks match no branch and report nothing.
	 */
	public void sendFeed(String param)
	{
		GServeDebug.log("GluFBConnect.sendFeed: " + param);
		Bundle fbParams = new Bundle();
		fbParams.putString("message", param);
		m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", fbParams, GluFBConnect.this);
	}
	
	public void sendInvite(String param)
	{
		GServeDebug.log("GluFBConnect.sendInvite: " + param);
		// Invites str as "message~friendUIDGoesHere"
		int tildePos = param.indexOf('~'); 
		// The text is split at the first tilde: "Join me~12345" gives message "Join me" and uid
		// "12345", and any later tilde stays in the uid part. Without a tilde nothing is sent.
		if (tildePos == -1)
			GServeDebug.log("Facebook error: Cannot parse invite feed."); 
		else
		{
			Bundle fbParams = new Bundle();
			fbParams.putString("message", param.substring(0, tildePos));
			fbParams.putString("uid", param.substring(tildePos + 1));
			m_facebook.dialog(UnityPlayer.currentActivity, "stream.publish", fbParams, GluFBConnect.this);
		}
	}
	
	/**
	 * Builds a new SDK object on each call, so a session held by the previous one is dropped;
	 * login and every SDK call depend on this having run.
	 */
	public void setAppID(String id)
	{
		GServeDebug.log("set App ID(Java): " + id);
		m_appID = id;
		m_facebook = new Facebook(m_appID);
	}
	
	public void setSecretID(String id)
	{
		m_secretID = id;
	}
	
	/**
	 * A pending picture request. equals compares only the user, so the queue holds one request per
	 * user whatever the size.
	 */
	public static class FBItem
	{
		public String imageSize = null;
		public String imageUser = null;
		
		public FBItem(String imageSize, String imageUser)
		{
			this.imageSize = imageSize;
			this.imageUser = imageUser;
		}
		
		public boolean equals(Object obj) 
		{
			if (obj instanceof FBItem)
			{
				String otherUser = ((FBItem)obj).imageUser;
				return otherUser == null ? this.imageUser == null : otherUser.equals(this.imageUser);
			}
			return false; 
		}
	}
	
	/**
	 * A uid and name pair used only to sort the friend list before it is flattened.
	 */
	class FriendInfo
	{
		String uid;
		String name;
		
		FriendInfo(String uid, String name)
		{
			this.uid = uid;
			this.name = name;
		}
	}
	
	/**
	 * Codes received by facebookEvent; the values must match what native code sends, and they are
	 * not listed in numeric order.
	 */
	private static final int K_FACEBOOK_LOGIN = 1;
	private static final int K_FACEBOOK_LOGOUT = 2;
	private static final int K_FACEBOOK_SESSION_VALID = 23;
	private static final int K_FACEBOOK_GET_INFO = 3;
	private static final int K_FACEBOOK_GET_FRIENDS = 6;
	private static final int K_FACEBOOK_SEND_FEED = 4;
	private static final int K_FACEBOOK_SEND_INVITE = 5;
	private static final int K_FACEBOOK_SET_APPID = 7;
	private static final int K_PICTURE_REQUEST = 8;
	private static final int K_PICTURE_FREEING_FROM_MEMORY = 9; 
	private static final int K_FACEBOOK_QUEUE_FEED_PROMPT = 10; 
	private static final int K_FACEBOOK_QUEUE_FEED_HEADER = 11;
	private static final int K_FACEBOOK_QUEUE_FEED_BODY = 12;
	private static final int K_FACEBOOK_QUEUE_FEED_CAPTION = 24;
	private static final int K_FACEBOOK_SEND_QUEUED_FEED = 13;
	private static final int K_FACEBOOK_QUEUE_FRIEND_MESSAGE = 14;
	private static final int K_FACEBOOK_QUEUE_FRIEND_UID = 15;
	private static final int K_FACEBOOK_QUEUE_FRIEND_LINK = 16;
	private static final int K_FACEBOOK_QUEUE_FRIEND_LINK_TEXT = 17;
	private static final int K_FACEBOOK_QUEUE_FRIEND_IMAGE_URL = 18; 
	private static final int K_FACEBOOK_SEND_FRIEND_QUEUED_FEED = 19;
	private static final int K_FACEBOOK_REQUEST_FRIEND_NAME = 20; // uid to name
	private static final int K_PICTURE_REQUEST_SIZE = 21;
	private static final int K_FACEBOOK_SET_SECRETID = 22;
	
	/**
	 * The queue setters only store text and nothing is sent until a submit code arrives; the feed
	 * handler clears prompt, header, body and caption afterwards.
	 */
	public void queueFeedPrompt(String settings)
	{
		m_prompt = settings;
	}
	
	public void queueFeedHeader(String settings)
	{
		m_header = settings;
	}
	
	public void queueFeedBody(String settings)
	{
		m_body = settings;
	}
	
	public void queueFeedCaption(String settings)
	{
		m_feedCaption = settings; 
	}
	
	public void queueFriendMessage(String settings)
	{
		m_friendMessage = settings;
	}
	
	public void queueFriendUID(String settings)
	{
		m_friendUID = settings;
	}
	
	public void queueFriendLink(String settings)
	{
		m_friendLink = settings;
	}
	
	public void queueFriendLinkText(String settings)
	{
		m_friendLinkText = settings;
	}
	
	public void queueFriendImageURL(String settings)
	{
		m_friendLinkImageURL = settings;
	}
	
	/**
	 * Looks up a name from the last friend load; an unknown uid, or one asked for before friends
	 * have loaded, reports null data.
	 */
	public void requestFriendNameFromUID(String uid)
	{
		String friend_name = m_quickAccessFriendInfo.get(uid);
		GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME, 0,
				(friend_name == null ? null : GluUtil.utf16ToUtf8(friend_name, true))); 
	}
	
	/**
	 * Acts only from LOGGED_IN; the message is handled on the UI thread, where the dialog opens.
	 */
	public void submitQueuedFeed()
	{
		if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
		{
			GServeDebug.log("submitQueuedFeed() called while not logged in.");
		}
		else
		{
			m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FEED);
		}
	}
	
	public void setNextFriendRequestSize(String size)
	{
		m_nextImageSize = size; 
	}
	
	/**
	 * Needs a message, a uid and LOGGED_IN; otherwise it only logs.
	 */
	public void submitQueuedFriendFeed()
	{
		if (m_friendMessage == null || m_friendUID == null)
		{
			GServeDebug.log("submitQueuedFriendFeed() with null message or uid...");
		}
		else
		{
			if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
			{
				GServeDebug.log("submitQueuedFriendFeed() called while not logged in.");
			}
			else
			{
				GServeDebug.log("GluFBConnect.submitQueuedFriendFeed: " + m_friendMessage);
				// Empty strings become null so the handler's defaults apply: an empty link ends up
				// as the store page, while empty link text or image URL end up as empty strings
				// again.
				if (m_friendLink != null && m_friendLink.equals(""))
					m_friendLink = null; 
				if (m_friendLinkText != null && m_friendLinkText.equals(""))
					m_friendLinkText = null;
				if (m_friendLinkImageURL != null && m_friendLinkImageURL.equals(""))
					m_friendLinkImageURL = null;

				m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE);
			}
		}
	}
	
	/**
	 * Downloads one friend picture on a new thread, renames it into place on the UI thread, then
	 * notifies native code. Requests are dropped silently while more than 10 are pending (the
	 * check still admits an 11th) or when the same user is already queued.
	 */
	public void requestFriendPicsStartingWith(String userId)
	{
		if (m_friendRequestQueue.size() <= 10)
		{
			final FBItem fbItem = new FBItem(m_nextImageSize, userId); 
			if (!m_friendRequestQueue.contains(fbItem))
			{
				m_friendRequestQueue.addElement(fbItem);
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (UnityPlayer.currentActivity == null)
							return;
						String facebookSaveDirectory = GluUtil.filePathWithEnder(GluUtil.getFacebookSaveDirectory()); 
						long time_now = System.currentTimeMillis();
						// The cache limit is 20 days: 24*60*60*1000*20 = 1,728,000,000 ms, which
						// still fits in an int before it is widened to long.
						long twentyDaysAgo = time_now - (24 * 60 * 60 * 1000 * 20);
	
						String uid = fbItem.imageUser;
						String size = fbItem.imageSize; 
						String sizedUID = uid + "_" + size; 
						// Null means a download is needed; otherwise the fresh cached file's
						// extension is reused and no network request is made.
						String oldExtension = shouldFileBeReplacedIfNotGetExtension(facebookSaveDirectory, uid, twentyDaysAgo);
						if (oldExtension == null)
						{
							try {
								String picURL="http://graph.facebook.com/"+uid+"/picture?type=" + size;
								GServeDebug.log("Checking URL: " + picURL);
								Bitmap bm = BitmapFactory.decodeStream(new URL(picURL).openConnection().getInputStream());
								
								// For uid 42 and size small this writes 42_small.png and deletes
								// 42.png and 42.jpg, and the UI thread later renames 42_small.png
								// to 42.png.
								FileOutputStream fos = new FileOutputStream(facebookSaveDirectory + sizedUID + ".png");
								bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();
								oldExtension = ".png";					
								deleteSingleUserFile(facebookSaveDirectory, uid);
												
							} catch (Exception e) {
								// On failure oldExtension stays null, so no rename is attempted,
								// but native code is still notified.
								GServeDebug.log("facebook pic request: " + e.toString());
							}
							
						}
						// The rename and native callback run on the handler's thread
						final File target = new File(facebookSaveDirectory + uid + oldExtension); 
						final File src = new File(facebookSaveDirectory + sizedUID + oldExtension);
						final String resolvedExtension = oldExtension; //needed for final declaration of variable to inner class
						// Removed before the post, so a new request for this user can be queued
						// while the rename is pending.
						m_friendRequestQueue.removeElement(fbItem); 
						msgQueue.post(new Runnable() {
							
							@Override
							public void run() {
								// With a fresh cached file the sized source name may not exist;
								// renameTo then returns false and the cached file stays as it is.
								if (resolvedExtension != null)
									src.renameTo(target); 
								GluGServeCallback.javaToNativeFacebook(GluGServeCallback.NATIVE_SOCIAL_EVENT_LOADPIC_DONE, 0, null);
							}
						});
						
					}
				});
				thread.start();
			}
		}
	}
	
	/**
	 * Returns null when a new download is needed: neither uid.png nor uid.jpg exists, or an
	 * existing one was last modified at or before oldest_allowed. Otherwise it returns the
	 * existing file's extension, preferring .png.
	 */
	private String shouldFileBeReplacedIfNotGetExtension(String facebookSaveDirectory, String uid, long oldest_allowed)
	{
		File filePerhapsReplaced = new File(facebookSaveDirectory + uid +".png");
		File filePerhapsReplaced2 = new File(facebookSaveDirectory + uid +".jpg");
		
		if ((filePerhapsReplaced.exists() == false && filePerhapsReplaced2.exists() == false) || 
				   (filePerhapsReplaced.exists() == true && filePerhapsReplaced.lastModified() <= oldest_allowed) || 
				   (filePerhapsReplaced2.exists() == true && filePerhapsReplaced2.lastModified() <= oldest_allowed))
			return null;
		else 
		{
			if (filePerhapsReplaced.exists() == true)
				return ".png";
			else if (filePerhapsReplaced2.exists() == true)
				return ".jpg";
			return ".wtf";
		}
	}
	
	/**
	 * The same test as the method above, as a boolean: true in exactly the cases where that method
	 * returns null.
	 */
	private boolean shouldFileBeReplaced(String facebookSaveDirectory, String uid, long oldest_allowed)
	{
		File filePerhapsReplaced = new File(facebookSaveDirectory + uid +".png");
		File filePerhapsReplaced2 = new File(facebookSaveDirectory + uid +".jpg");
		
		if ((filePerhapsReplaced.exists() == false && filePerhapsReplaced2.exists() == false) || 
				   (filePerhapsReplaced.exists() == true && filePerhapsReplaced.lastModified() <= oldest_allowed) || 
				   (filePerhapsReplaced2.exists() == true && filePerhapsReplaced2.lastModified() <= oldest_allowed))
			return true;
		else 
			return false;
	} 
}
