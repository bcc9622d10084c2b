/*
 * Extends the Unity native player activity to send "left" intents on pause, on destroy and on the
 * first finish, and a "joined" intent on resume, all to one fixed package, and to finish in two
 * steps on the main thread. finish (once) and the static pausePlayerManuallyAndQuit (any number of
 * times) post message 0; the handler pauses the inherited Unity player and then calls realFinish,
 * which reaches the platform finish. The static instance, set in onCreate and cleared in
 * onDestroy, lets code without a reference to the activity reach the handler; onCreate must have
 * run first, since the handler is built there.
 */
package com.nordanix.android.magnet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.android.GluFBConnect;
import com.unity3d.player.UnityPlayerNativeActivity;

public class ActivityWithIntentsUPNA extends UnityPlayerNativeActivity
{
    /**
     * Holds the newest activity; an older one being destroyed leaves it alone, because onDestroy
     * clears it only while it still refers to that same activity.
     */
    public static ActivityWithIntentsUPNA instance = null;
    public Handler m_managedExitHandler = null;
    private boolean m_destroying = false;
    /**
     * Makes finish act only once per activity; pausePlayerManuallyAndQuit and realFinish do not
     * read or set it.
     */
    private boolean m_finishCalledAlready = false;

    private Thread m_thisIsRidiculous = null;

    /**
     * Static so it can be called without an activity reference; sendEmptyMessage may be called
     * from any thread, and the work then runs on the handler's main-thread looper.
     */
    public static void pausePlayerManuallyAndQuit()
    {
        if (instance == null)
        {
            android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "Managed exit failed. Instance is null.");
        }
        else
        {
            android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "Scheduling managed exit on main thread.");
            instance.m_managedExitHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void finish()
    {
        // A repeated finish call falls through and does nothing, so from here the exit message is
        // posted at most once.
        if (!m_finishCalledAlready)
        {
            m_finishCalledAlready = true;
            // code to stop it from doing it twice.

            android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "hacked finish");
            Intent intent = new Intent("GROUPPLAY GAMER LEFT");
            intent.setPackage("com.samsung.groupcast");
            intent.putExtra("GAME NAME", "Gun Bros 2");
            sendBroadcast(intent);

            // This defers the real finish to this activity's main-thread handler.
            m_managedExitHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Created on the main thread during onCreate, so this handler uses the main looper and
        // handleMessage runs there.
        m_managedExitHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == 0)
                {
                    // Pausing first stops the Unity player before realFinish starts the platform's
                    // shutdown of the activity.
                    pausePlayerManually();

                    android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "calling finish() (groupplay) UPNA" );
                    m_destroying = true;
                    realFinish();
                }
            }
        };
        // This is static, so the newest activity replaces any older one. It is cleared at the end
        // of onDestroy while it is still this activity.
        instance = this;
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onCreate (groupplay) BEFORE ACTION!!" );
        super.onCreate(savedInstanceState);
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPNA" );

        android.util.Log.w("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPNA" );
        android.util.Log.d("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPNA" );
        android.util.Log.v("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPNA" );

    }

    @Override
    public void onDestroy()
    {
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onDestroy (groupplay) BEFORE ACTION!!" );
        super.onDestroy();
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPNA" );

        android.util.Log.w("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPNA" );
        android.util.Log.d("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPNA" );
        android.util.Log.v("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPNA" );

        // Sent after super.onDestroy; for an exit that began in finish this usually follows the
        // "left" intents already sent by finish and onPause.
        Intent intent = new Intent("GROUPPLAY GAMER LEFT");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);

        // Unless a newer activity holds it, after this exit and pause requests only log an error.
        if (instance == this)
        {
            instance = null;
        }
    }

    @Override
    public void onPause ()
    {
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onPause (groupplay) BEFORE ACTION!!" );
        if (m_destroying) {
        }
        super.onPause();

        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPNA" );

        android.util.Log.w("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPNA" );
        android.util.Log.d("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPNA" );
        android.util.Log.v("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPNA" );

        // tell GroupPlay this player left whenever the game is paused
        Intent intent = new Intent("GROUPPLAY GAMER LEFT");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);
    }

    /**
     * Each resume sends "joined" after super.onResume, pairing with the "left" sent by the
     * preceding pause.
     */
    @Override
    public void onResume ()
    {
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onResume (groupplay) BEFORE ACTION!!" );
        super.onResume();

        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPNA" );

        android.util.Log.w("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPNA" );
        android.util.Log.d("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPNA" );
        android.util.Log.v("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPNA" );


        // see notes about leaving on pause.  at least send a join on resume.
        Intent intent = new Intent("GROUPPLAY GAMER JOINED");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super handles the result first; both plugins then receive every result regardless of
        // requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results (store and sandboxed screen) go to the in-app purchase plugin, and
        // Facebook's sign-in result to GluFBConnect.
        AInAppPurchase.onActivityResult(requestCode, resultCode, data);
        GluFBConnect.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works only while the static instance is set, but it pauses this activity's own mUnityPlayer,
     * not the one held by instance.
     */
    public void pausePlayerManually()
    {
        if (instance == null)
        {
            android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "null instance can't pause player" );
        }
        else
        {
            android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pausing player manually" );
            mUnityPlayer.pause();
        }
    }

    /**
     * The only call to the platform finish in this class; it skips the override, so no guard check
     * and no extra broadcast happen here.
     */
    public void realFinish()
    {
        android.util.Log.e("ChordUPNA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "actual finish" );
        super.finish();
    }
}
