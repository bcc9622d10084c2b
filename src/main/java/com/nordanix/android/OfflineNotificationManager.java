/*
 * Runs as an Android service that keeps a queue of scheduled local notifications and saves the
 * queue to a private file after each change. A background thread wakes at the earliest display
 * time, or after at most 20 seconds, and processes due entries. A due entry goes to the running
 * game if it was launched and is not paused; otherwise it becomes a system notification. Native
 * code drives the queue through handleEvent, which holds the same lock as the thread's queue work.
 * An enabled flag is stored in a separate file, and -1 means its value is not yet known.
 */
package com.nordanix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nordanix.android.magnet.GluUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class OfflineNotificationManager extends Service
{
	public final static String INTENT_ACTION_GAME_QUIT = "com.nordanix.android.GAME_QUIT";
	public final static String INTENT_ACTION_ONM_TOGGLED =
			"com.nordanix.android.ONM_TOGGLED_BY_USER";
	public final static String INTENT_PARAM_TOGGLED = "toggled";
	
	private static final String FILENAME = "onm";
	private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION = 1;
    private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATION = 2;
    private static final int NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS = 3;
    private static final int NOTIFICATION_EVENT_INSTANT_NOTIFICATION = 4;
    private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW = 5;
    private static final int NOTIFICATION_EVENT_HAS_PAYLOAD = 6;
    private static final int NOTIFICATION_EVENT_GET_PAYLOAD_HASH = 7;
    private static final int NOTIFICATION_EVENT_CLEAR_PAYLOAD = 8;
    private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD = 9;
    public static final int NOTIFICATION_EVENT_SET_ENABLED = 10;
    public static final int NOTIFICATION_EVENT_SET_DISABLED = 11;
    private static final int NOTIFICATION_EVENT_GET_ENABLED_STATUS = 12;
    private static final int NOTIFICATION_EVENT_SET_GAME_STATUS = 13;
    
    private static final String ONM_SETTING_FILENAME = "onm_on";
    /**
     * 1 means enabled, 0 disabled, -1 unknown. It is cached only while the service instance
     * exists.
     */
    public static int m_onmEnabled = -1;


    /**
     * The cached flag is used only when the service is running and the flag is known. Otherwise
     * the flag file is read, and a missing, empty or unreadable file gives false.
     */
    public static boolean getONMEnabled() {
    	
    	if ( null != instance && -1 != m_onmEnabled )
    	{
    		return 0 == m_onmEnabled ? false : true;
    	}
    	
    	File inputFile = new File(getONMEnabledFilename());
    	boolean enabled = false;
    	
    	if ( inputFile.exists() && inputFile.length() != 0 )
    	{
    		try (FileInputStream fis = new FileInputStream(inputFile))
    		{
    			int enabledInt = GluUtil.readInt(fis);
    			if ( null != instance )
    			{
    				m_onmEnabled = enabledInt;
    			}
    			enabled = 0 == enabledInt ? false : true;
    		}
    		catch (Exception e)
    		{
    			enabled = false;
    			GServeDebug.log("Exception reading onm enabled file.", e);
    		}
    	}
    	return enabled;
    }
    
	public static String getONMEnabledFilename() {
		return GluUtil.getSecureSaveDirectory() + ONM_SETTING_FILENAME;
	}
    
    private static final int SLEEP_TIMER = 20000;	//	20 seconds
	
	public static OfflineNotificationManager instance = null;
	private static boolean m_gameLaunched = false;
	private static String m_saveDirectory = null;
	
	/**
	 * The loop ends once instance or this thread field is cleared. Both are checked only between
	 * passes, so a stop takes effect after the current sleep.
	 */
	private	Thread	m_notificationThread = new Thread(){
		public void run() {
            while (instance != null && m_notificationThread != null)
			{
                long now = System.currentTimeMillis();
                instance.processNotificationQueue(now);

                // Sleep until the next notification is due, at most SLEEP_TIMER. The queue is
                // read under the same lock as handleEvent, which removes from it.
                long ms = now + SLEEP_TIMER - 50;
                synchronized (OfflineNotificationManager.this) {
                    for (int i=0; i<m_objects.size(); i++)
                    {
                        if (ms > m_objects.elementAt(i).displayAt)
                        {
                        	ms = m_objects.elementAt(i).displayAt;
                        }
                    }
                }
                
                // Example: now=1000, and the earliest entry has displayAt=5000, so ms drops from
                // 20950 to 5000 and the thread sleeps 4050 ms. It wakes 50 ms after the due time,
                // so displayAt <= now holds on the next pass. With an empty queue it sleeps 20000
                // ms.
                GluUtil.sleep(ms - now + 50);
            }
		}
	};
    
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onCreate() {
		instance = this;
		// instance must already be set, because getSecureSaveDirectory reads it. The file is
		// loaded before the thread starts so the thread never sees a null queue.
		m_saveDirectory = getSecureSaveDirectory();
		loadFile();
		m_notificationThread.start();
	}
	
	@Override public void onDestroy() {
		instance = null;
	}
	
	private String getSecureSaveDirectory()
	{
		// Resolves the app-private "etc" directory through instance and appends a path ender so
		// file names can be appended directly.
		return GluUtil.filePathWithEnder(instance.getApplication().getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
	}

	/**
	 * One queued notification: absolute display and expiry times in milliseconds, the text shown,
	 * and the payload handed back to the game.
	 */
	private static class ONMObject {
		private long displayAt;
		private long expiresAt;
		private String message;
		private String payload;
		
		private ONMObject(long displayAt,long expiresAt,String message,
				String payload) {
			this.displayAt = displayAt;
			this.expiresAt = expiresAt;
			this.message = message;
			this.payload = payload;
		}
	}
	
	private Vector<ONMObject> m_objects = null;
	/**
	 * Payload of the most recently displayed notification. Native code can test it with the
	 * has-payload event and reset it with the clear-payload event.
	 */
	private String m_lastPayload = null;
	
	public static void loadONMService(Context context)
	{
		if (instance == null) {
			// Only starts the service; instance is set later, in onCreate.
			context.startService(new Intent(context, OfflineNotificationManager.class));
			GServeDebug.log("######### Local Notification Start");
		}
	}
	
	public static void unloadONMService()
	{
		if (instance != null) {
			GServeDebug.log("######### Local Notification Shutdown");
			// Clearing the thread field stops its loop, and clearing instance makes later static
			// calls treat the service as stopped.
			instance.destroyNotificationThread();
			instance.stopSelf();
			instance = null;
		}
	}
	
	public synchronized void destroyNotificationThread() {
		m_notificationThread = null;
	}

	private void loadFile() {
		File inputFile = new File(m_saveDirectory + FILENAME);
		// The queue is created even when there is no file, so handleEvent always has a vector to
		// work on.
		m_objects = new Vector<ONMObject>();
    	GServeDebug.log("Loading notification file...");

    	if (!inputFile.exists())
    	{
    		GServeDebug.log("...is what this would say if the file existed.");
    		return;
    	}

    	FileInputStream fis = null;
    	try
    	{
    		fis = new FileInputStream(inputFile);
    		// The file holds records of displayAt, expiresAt, message and payload, repeated until
    		// no bytes remain. If an exception occurs partway, the records read before it are
    		// kept.
    		while (fis.available() > 0)
    		{
    			long displayAt = GluUtil.readLong(fis);
    			long expiresAt = GluUtil.readLong(fis);
    			String message = GluUtil.readString(fis);
    			String payload = GluUtil.readString(fis);
    			
    			m_objects.addElement(
    					new ONMObject(displayAt,expiresAt,message,payload));
    		}
    	} catch (Exception e) {
    		GServeDebug.log("Exception reading onm: "+e,e);
    	}
    	try {
    		fis.close();
    	}
    	catch (Exception e) {
    		
    	}
    	
	}
	
	private void saveFile() {
		File outputFile = new File(m_saveDirectory + FILENAME);
		GServeDebug.log("Saving notification file...");
		
    	FileOutputStream fos = null;
    	try
    	{
    		// The whole queue is rewritten in order each time, in the same record layout loadFile
    		// reads.
    		fos = new FileOutputStream(outputFile,false /* shouldAppend */);
    		for (int i=0; i<m_objects.size(); i++)
    		{
    			GluUtil.writeLong(fos, m_objects.elementAt(i).displayAt);
    			GluUtil.writeLong(fos, m_objects.elementAt(i).expiresAt);
    			GluUtil.writeString(fos, m_objects.elementAt(i).message);
    			GluUtil.writeString(fos, m_objects.elementAt(i).payload);
    		}
    	} catch (Exception e) {
    		GServeDebug.log("Exception writing onm: "+e,e);
    	}
    	try {
    		fos.close();
    	}
    	catch (Exception e) {
    		
    	}
	}
	
	/**
	 * Does nothing unless the enabled state is known.
	 */
	public static void saveONMEnabled() {
		if ( -1 == m_onmEnabled)
		{
			GServeDebug.log("Invalid call to saveONMEnabled()");
			return;
		}
		
		// The file holds a single int that getONMEnabled reads back.
		File outputFile = new File(getONMEnabledFilename());
		try (FileOutputStream fos = new FileOutputStream(outputFile,false /* shouldAppend */)) {
			GluUtil.writeInt(fos, m_onmEnabled);
			fos.close();
		} catch ( Exception e) {
			GServeDebug.log("Exception saving onm enabled file.", e);
		}
	}

    public static void handleGameLetDestroy() {
        if (null != OfflineNotificationManager.instance)
        {
			Intent intent = new Intent(OfflineNotificationManager.INTENT_ACTION_GAME_QUIT);
            // Tells the offline-notification receiver that the game has quit. Nothing is sent when
            // the service is not running.
            GluOfflineNotify.processReceive(OfflineNotificationManager.instance.getApplication(), intent);
        }

    }

	
	private void printNotification(ONMObject notification,String debug)
	{
    	GServeDebug.log(debug +
		    	" exp="+notification.expiresAt +
		    	"  time="+(notification.displayAt) +
		    	"  now="+System.currentTimeMillis() +
		    	"  msg="+notification.message +
		    	"  payload="+notification.payload);
	}
	
	/**
	 * Handles one command from native code. Returns 1 when the queue changed or a notification was
	 * sent, the flag for the status and payload queries, and 0 otherwise.
	 */
	public synchronized int handleEvent(int command, long p1, long p2, char[] message, char[] payload) {
		String messageStr = (message == null) ? "" : new String(message);
		long expiresAt = p2;
		if (expiresAt == 0) {
			// An expiry of 0 means the notification never expires.
			expiresAt = Long.MAX_VALUE;
		}
		// Without a payload, the message text is used as the payload.
		String payloadStr = (payload == null) ? messageStr : new String(payload);
		long displayAt;

		if (command == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW) {
			command = NOTIFICATION_EVENT_ADD_NOTIFICATION;
			// The from-now form turns p1 into an absolute time and then runs as a normal add. For
			// example, p1=60000 at time T schedules display at T+60000.
			displayAt = p1 + System.currentTimeMillis();
		}
		else {
			displayAt = p1;
		}

		switch (command) {
			case NOTIFICATION_EVENT_SET_ENABLED:
			case NOTIFICATION_EVENT_SET_DISABLED:
				m_onmEnabled = (command == NOTIFICATION_EVENT_SET_ENABLED) ? 1 : 0;
				saveONMEnabled();
				Intent intent = new Intent(INTENT_ACTION_ONM_TOGGLED);
				// The toggle is announced through the Unity activity's application, not through
				// this service.
				GluOfflineNotify.processReceive(UnityPlayer.currentActivity.getApplication(), intent );
				break;

			case NOTIFICATION_EVENT_GET_ENABLED_STATUS:
				// An unknown state (-1), as after a reboot, is read from the stored flag.
				return getONMEnabled() ? 1 : 0;
				
			case NOTIFICATION_EVENT_ADD_NOTIFICATION:
			case NOTIFICATION_EVENT_REMOVE_NOTIFICATION: {
				if (message == null) {
					GServeDebug.log("Null message when adding/removing notification.  e="+command);
					return 0;
				}

				ONMObject a = null;
				int objectIndex = -1;
				for (int i=0; i<m_objects.size(); i++)
				{
					a = m_objects.elementAt(i);
					// Entries are matched on message, display time and expiry; the payload is not
					// compared. A removal must therefore repeat the exact absolute times used when
					// the entry was added.
					if (a.message.equals(messageStr) &&
					    displayAt == a.displayAt &&
					    expiresAt == a.expiresAt) {
						objectIndex = i;
						break;
					}
				}

				if (objectIndex != -1 &&
				    (command == NOTIFICATION_EVENT_REMOVE_NOTIFICATION)) {
					GServeDebug.log("Removing a notification..."+messageStr);
					m_objects.removeElementAt(objectIndex);
					saveFile();
					return 1;
				}
				else if (objectIndex == -1 &&
				         (command == NOTIFICATION_EVENT_ADD_NOTIFICATION)) {
					GServeDebug.log("Adding a notification..." + messageStr);
					m_objects.addElement(new ONMObject(displayAt,
							expiresAt,
							messageStr,
							payloadStr));
					saveFile();
					return 1;
				}
				else {
					if (command == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
						GServeDebug.log("Attempting to remove notification that doesn't exist.");
					}
					else {
						GServeDebug.log("Attempting to add a duplicate notification.");
					}
					return 0;
				}
			    }

			case NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS:
				if (m_objects.size() > 0) {
	                m_objects.removeAllElements();
					saveFile();
					return 1;
				}
				// An already empty queue returns 0 and skips the file write.
				break;

			case NOTIFICATION_EVENT_INSTANT_NOTIFICATION:
				if  (message == null) {
					GServeDebug.log("Null message when attempting instant notification.");
					return 0;
				}
				GluUtil.sendNotification(messageStr, payloadStr, 123);
				return 1;
                
			case NOTIFICATION_EVENT_HAS_PAYLOAD:
				return (m_lastPayload == null) ? 0 : 1;
                
			case NOTIFICATION_EVENT_GET_PAYLOAD_HASH:
				// Returns 0 without doing anything.
				break;
                
			case NOTIFICATION_EVENT_CLEAR_PAYLOAD:
				m_lastPayload = null;
			
				break; 
			case NOTIFICATION_EVENT_SET_GAME_STATUS:
				// A p1 of 0 or less marks the game as not launched, so due notifications go to the
				// system. It also sends the quit intent.
				m_gameLaunched = (p1>0);
				if ( !m_gameLaunched ) {
					handleGameLetDestroy();
				}
		}
		return 0;
	}

	public synchronized void processNotificationQueue(long now) {
		GServeDebug.log("ONM ticking...now="+now);
        boolean hasChanged = false;
	    ONMObject a = null;
        for (int i=0; i<m_objects.size(); i++)
        {
            a = m_objects.elementAt(i);
            // Expiry is checked first, so an entry that is both due and expired is dropped without
            // being shown. Decrementing i after each removal keeps the loop from skipping the next
            // element.
            if (a.expiresAt <= now)
            {
				printNotification(a,"Notification expired. Removing...");
                m_objects.removeElementAt(i);
                i--;
                hasChanged = true;
            }
            else if (a.displayAt <= now)
            {
				m_lastPayload = a.payload;
				
                m_objects.removeElementAt(i);
                i--;
                hasChanged = true;

                printNotification(a,"Ready to display notification...");

                if (m_gameLaunched && GluGServeCallback.isGamePaused() == 0)
                {
                    printNotification(a,"send to unity ...");
                    GluGServeCallback.SendLocalNotification();
                }
                else
                {
                    printNotification(a,"send notification...");
                    GluUtil.sendNotification(a.message,
						a.payload,
						(int) a.displayAt);
                }
            }
        }
        if (hasChanged)
        {
            // The file is written once per pass, and only if some entry was removed.
            saveFile();
        }
	}
}
