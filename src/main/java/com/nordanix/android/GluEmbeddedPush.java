/*
 * Keeps push-notification state in static fields shared by every caller. An incoming alert and its
 * extra string are stored by setPendingData, read back as UTF-8 bytes, and cleared by
 * consumeEvent. The enabled flag, followed by a reserved byte block, is saved to and loaded from a
 * small file in the secure save directory. SetupKey and SetupSecret must run before Register,
 * which passes both values to IntentReceiver.
 */
package com.nordanix.android;

import com.nordanix.android.magnet.GluUtil;
import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GluEmbeddedPush
{
	static private String sm_key;
	static private String sm_secret;
	static private String sm_pendingEvent = null;
	static private String sm_pendingExtra = null;
	static public boolean ENABLED = true; // Defaults Enabled    	
	/**
	 * A 255-byte block written after the enabled flag; it is zeroed on init and then filled from
	 * the file when one exists.
	 */
	static private byte[] sm_reserved = new byte[0xFF];

	static public final int PUSH_EVENT_GET_MENU_ITEM_STRING    = 1;
	static public final int PUSH_EVENT_QUERY_PUSH_REFUSED 	   = 2;	
	static public final int PUSH_EVENT_USER_REQUESTED_PUSH 	   = 3;	
	static public final int PUSH_EVENT_QUERY_PUSH_PENDING 	   = 4;	
	static public final int PUSH_EVENT_GET_EVENT_STRING   	   = 5;	
	static public final int PUSH_EVENT_GET_EXTRA_STRING   	   = 6;	
	static public final int PUSH_EVENT_CONSUME_CURRENT_EVENT   = 7;	
	static public final int PUSH_EVENT_SETUP_KEY   			   = 8;
	static public final int PUSH_EVENT_SETUP_SECRET 		   = 9;
	static public final int PUSH_EVENT_REGISTER 	    	   = 10;
	
    static private final String EMBEDDED_PUSH_FILENAME = "ep";
    
	static public void setPendingData(String _event, String _extra) {
		sm_pendingEvent = _event;
		sm_pendingExtra = _extra;	
	}

	static public byte[] getCurrentAlert() {
		return (sm_pendingEvent == null) ? null : GluUtil.utf16ToUtf8(sm_pendingEvent, true);
	}
	
	static public byte[] getCurrentPayload() {
		return (sm_pendingExtra == null) ? null : GluUtil.utf16ToUtf8(sm_pendingExtra, true);
	}


	static public void consumeEvent() {
		sm_pendingEvent = null;
		sm_pendingExtra = null;
	}

	static public void InitPushNotification() {
		GluUtil.zero(sm_reserved);
		loadPushSettings();
	}

	static public boolean isPushDisabled() { return !ENABLED; } 
	/**
	 * Reports 1 only when pushes are enabled and both the alert and the extra are set, so an alert
	 * with a null extra gives 0.
	 */
	static public int isPushPending() { return (ENABLED && sm_pendingEvent != null && sm_pendingExtra != null) ? 1 : 0; }	
	
	static private File getFile() {
		// The directory string is used as a plain prefix, so it must end with a path separator for
		// the file to land inside it.
		return new File (GluUtil.getSecureSaveDirectory() + EMBEDDED_PUSH_FILENAME);
	}
	
	static public boolean hasPushBeenSet() { return getFile().exists(); }
	
	static public void loadPushSettings() {
		File file = getFile();
		// With no file, ENABLED keeps its current value, which starts as true.
		if(file.exists())
		{
			try (FileInputStream inputStream = new FileInputStream(file)) {
				ENABLED = GluUtil.readBoolean(inputStream);
				GluUtil.readByteArray(inputStream, sm_reserved);        	
				inputStream.close();
			}
			catch (Exception e) { 
				GServeDebug.log("Failed to read file for some reason: " + file.getAbsolutePath());
			}
		}
	}

	static public void savePushSettings() {
		File file = getFile();
		// Append is false, so each save replaces the whole file.
		try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
			GluUtil.writeBoolean(outputStream, ENABLED);
			GluUtil.writeByteArray(outputStream, sm_reserved);	        	
			outputStream.close();
		} catch (Exception e) { 
			GServeDebug.log("Failed to write file for some reason: " + file.getAbsolutePath());
		}
	}
	
	static private String sm_userAPID = null;
	
	static public void setUserAPID(String _userAPID) { sm_userAPID = _userAPID; }
	static public String getUserAPID() { return sm_userAPID; }
	
	static private boolean sm_notificationLaunchedGame = false;

	static public void setNotificationLaunchedGame(boolean launchedGame) {
		sm_notificationLaunchedGame = launchedGame;
	}


	static public void SetupKey(String key) { sm_key = key; }
	static public void SetupSecret(String secret) { sm_secret = secret; }

	/**
	 * Called before SetupKey or SetupSecret, this passes null for the missing value.
	 */
	static public void Register() { IntentReceiver.Register(sm_key, sm_secret); }
	
	static public void togglePushSetting(int flag) {
		// Any flag other than 1 disables pushes; for example 2 gives false. The setting is saved
		// before IntentReceiver is told.
		ENABLED = (flag == 1);
		savePushSettings();
		IntentReceiver.setEnabledDisabled();
	}
}
