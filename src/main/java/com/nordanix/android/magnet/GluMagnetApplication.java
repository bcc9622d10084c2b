/*
 * Application subclass that starts the magnet layer when the process starts and hands it
 * parameters that arrive from native code. onCreate loads the chord native library, stores itself
 * in the static instance, prepares GluUtil and device detection, creates the magnet manager and
 * then the handler. init copies its char-array arguments into fields and posts
 * HANDLER_INITIALIZE_MAGNET, so GluMagnet.privateInit runs on the handler's thread with those
 * values. Every static method here goes through instance, so onCreate must have run first.
 */
package com.nordanix.android.magnet;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


public class GluMagnetApplication extends Application
{
	public static GluMagnetApplication instance = null;
	
	public static final int HANDLER_INITIALIZE_MAGNET = 1;
	public static final int HANDLER_DESTROY_MAGNET_EXTERNALLY = 2;
	
	public String m_himServiceId = null;
	public int m_himMaxChannelSize = 0;
	public boolean m_himIsDebug = false;
	public String m_himAppName = null;
	/**
	 * Created in onCreate with no Looper argument, so it binds to the Looper of the thread running
	 * onCreate.
	 */
	private GluMagnetHandler m_handler = null;
	
	public class GluMagnetHandler extends Handler
	{		
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == HANDLER_INITIALIZE_MAGNET)
			{
                GluMagnet.privateInit(GluMagnetApplication.this.m_himServiceId, GluMagnetApplication.this.m_himMaxChannelSize, GluMagnetApplication.this.m_himIsDebug, GluMagnetApplication.this.m_himAppName);
			}
			else if(msg.what == HANDLER_DESTROY_MAGNET_EXTERNALLY)
			{
				// An external destroy runs both destroy and completeDestroy, while the handler's
				// destroy() and onTerminate run only GluMagnet.destroy.
				GluMagnet.destroy();
				GluMagnet.completeDestroy();
			}
		}
		
		public void destroy()
		{
			GluMagnet.destroy();
		}
	}
	
	public static void init(char[] serviceId, int maxChannelSize, int isDebug, char[] appName)
    {
		instance.m_himServiceId = new String(serviceId);
		instance.m_himMaxChannelSize = maxChannelSize;
		// Only exactly 1 means debug; any other value, such as 2 or -1, gives false.
		instance.m_himIsDebug = (isDebug == 1);
        instance.m_himAppName = new String(appName);
        
        //initialization runs on the handler's thread
        instance.m_handler.sendEmptyMessage(HANDLER_INITIALIZE_MAGNET);
	}
	
	/**
	 * Sent only to the com.samsung.groupcast package. The game name that init was given goes out
	 * under both "GAME NAME" and "GAME_NAME".
	 */
	private static void sendSharePlayIntent (String action)
	{
		Intent toFire = new Intent(action);
		toFire.setPackage("com.samsung.groupcast");
		toFire.putExtra("GAME NAME", instance.m_himAppName);
		toFire.putExtra("GAME_NAME", instance.m_himAppName);
		instance.sendBroadcast(toFire);
	}
	
	public static void sendSharePlayPauseIntent()
	{
		Debug.log("Sending pause intent...");
		// Each event is broadcast twice, with underscore and with space spellings, so a receiver
		// listening for either spelling gets it.
		sendSharePlayIntent("GROUPPLAY_GAMER_LEFT");
		sendSharePlayIntent("GROUPPLAY GAMER LEFT"); //space
	}
	
	public static void sendSharePlayResumeIntent()
	{
		Debug.log("Sending resume intent...");
		sendSharePlayIntent("GROUPPLAY_GAMER_JOINED");
		sendSharePlayIntent("GROUPPLAY GAMER JOINED"); //space
	}
    
	public static void startSharePlayActivity()
	{
	}

	@Override 
	public void onCreate()
	{
        super.onCreate();

        // load the chord library; a failure is logged and ignored
        try {
            System.loadLibrary("chord");
        } catch (Throwable e) {
            Log.e("GluChord", "Failed to load chord");
            e.printStackTrace();
        }
        // Set after the library load, so a failed load still leaves the instance available.
        instance = this;
        
        GluUtil.setBestContext(instance);
        GluUtil.createRandomizer();
        Device.determineKeyDevices();
        GluMagnet.createMagnetManager(instance);
        // init must not run before this line, or m_handler is still null when it posts its
        // message.
        m_handler = new GluMagnetHandler();
        startSharePlayActivity();
    }
	
	@Override
	public void onTerminate()
	{
		// Tears down the magnet before clearing instance, because the teardown may still read
		// static state.
		m_handler.destroy();
		instance = null;
		super.onTerminate();
	}
}
