/*
 * Wraps the Unity player activity so that it broadcasts, to one fixed receiver package, when this
 * player leaves or joins, and so that finishing goes through a main-thread step. finish and the
 * static pausePlayerManuallyAndQuit both post message 0 to m_managedExitHandler; its handler calls
 * pausePlayerManually and then realFinish, which reaches the platform finish. onPause, onDestroy
 * and the first finish each send a "left" intent and onResume a "joined" one, so one exit can send
 * several "left" broadcasts. onCreate must run before either exit path because it creates the
 * handler.
 */
package com.nordanix.android.magnet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.android.GluFBConnect;
import com.unity3d.player.UnityPlayerActivity;

// Handles the managed exit on the main thread: sends a "left" broadcast
// to GroupPlay and "pauses" the game before actually finishing.
public class ActivityWithIntentsUPA extends UnityPlayerActivity
{
    /**
     * Newest activity created from this class, or null; the static quit call and
     * pausePlayerManually read it and only log an error while it is null.
     */
    public static ActivityWithIntentsUPA instance = null;
    /**
     * Null until onCreate builds it, so finish or the static quit call made before then would fail
     * on it.
     */
    public Handler m_managedExitHandler = null;

    private boolean m_destroying = false;
    /**
     * Makes finish act only on its first call per activity; realFinish and
     * pausePlayerManuallyAndQuit neither read nor set it.
     */
    private boolean m_finishCalledAlready = false;

    /**
     * Callable from any thread because it only posts to the handler, whose messages run on the
     * main thread. It does not set m_finishCalledAlready, so a later finish call still broadcasts
     * and posts a second message.
     */
    public static void pausePlayerManuallyAndQuit()
    {
        if (instance == null)
        {
            android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "Managed exit failed. Instance is null.");
        }
        else
        {
            android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "Scheduling managed exit on main thread.");
            instance.m_managedExitHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Any call to finish only starts the managed exit; the activity is actually finished later, by
     * realFinish.
     */
    @Override
    public void finish()
    {
        if (!m_finishCalledAlready)
        {
            m_finishCalledAlready = true;
            // code to stop it from doing it twice.

            android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "hacked finish" );
            Intent intent = new Intent("GROUPPLAY GAMER LEFT");
            // Limiting the intent to one package means only receivers in that package get it;
            // onPause and onDestroy send the same action, package and extra.
            intent.setPackage("com.samsung.groupcast");
            intent.putExtra("GAME NAME", "Gun Bros 2");
            sendBroadcast(intent);

            // Finishing is not done inline. This posts message 0 to this activity's main-thread
            // handler, which pauses and then calls realFinish.
            m_managedExitHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The no-argument Handler binds to the looper of the thread running onCreate, which for an
        // activity is the main thread, so exit messages are handled there.
        m_managedExitHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only what == 0 is acted on; any other message is ignored.
                if(msg.what == 0)
                {
                    pausePlayerManually();

                    android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "calling finish() (groupplay) UPA" );
                    m_destroying = true;
                    realFinish();											// suppress repeat call to finish here
                }
            }
        };

        // This is static, so the most recently created activity wins. onDestroy clears it while
        // it is still this activity.
        instance = this;
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onCreate (groupplay) BEFORE ACTION!!" );
        super.onCreate(savedInstanceState);
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPA" );

        android.util.Log.w("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPA" );
        android.util.Log.d("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPA" );
        android.util.Log.v("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "create (groupplay) UPA" );
    }

    @Override
    public void onDestroy()
    {
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onDestroy (groupplay) BEFORE ACTION!!" );
        super.onDestroy();
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPA" );

        android.util.Log.w("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPA" );
        android.util.Log.d("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPA" );
        android.util.Log.v("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "destroy (groupplay) UPA" );

        // Sent after super.onDestroy; for an exit that began in finish, the package usually
        // already had a "left" intent from finish and another from onPause.
        Intent intent = new Intent("GROUPPLAY GAMER LEFT");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);

        // Unless a newer activity holds it, from here on pausePlayerManuallyAndQuit and
        // pausePlayerManually only log an error.
        if (instance == this)
        {
            instance = null;
        }
    }

    @Override
    public void onPause ()
    {
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onPause (groupplay) BEFORE ACTION!!" );
        super.onPause();

        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPA" );

        android.util.Log.w("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPA" );
        android.util.Log.d("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPA" );
        android.util.Log.v("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pause (groupplay) UPA" );

        // tell GroupPlay this player left whenever the game is paused
        Intent intent = new Intent("GROUPPLAY GAMER LEFT");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);
    }

    /**
     * Each resume sends "joined" after super.onResume, so every pause and resume pair gives the
     * package one "left" and one "joined" intent.
     */
    @Override
    public void onResume ()
    {
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "onResume (groupplay) BEFORE ACTION!!" );
        super.onResume();

        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPA" );

        android.util.Log.w("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPA" );
        android.util.Log.d("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPA" );
        android.util.Log.v("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "resume (groupplay) UPA" );


        // see notes about leaving on pause.  at least send a join on resume.
        Intent intent = new Intent("GROUPPLAY GAMER JOINED");
        intent.setPackage("com.samsung.groupcast");
        intent.putExtra("GAME NAME", "Gun Bros 2");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super runs first; both plugin handlers then get every result, whatever the request code,
        // so any filtering by request code is left to them.
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results (store and sandboxed screen) go to the in-app purchase plugin, and
        // Facebook's sign-in result to GluFBConnect.
        AInAppPurchase.onActivityResult(requestCode, resultCode, data);
        GluFBConnect.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tests the static instance rather than this, so before any onCreate or after onDestroy has
     * cleared it, the call only logs an error.
     */
    public void pausePlayerManually()
    {
        if (instance == null)
        {
            android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "null instance can't pause player" );
        }
        else
        {
            android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "pausing player manually" );
            try
            {
                android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "need a hacked Unity to access mUnityPlayer" );
                android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "hacked pause succeeded" );
            }
            catch (Throwable exception)
            {
                android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "hacked pause failed, you need the hacked .jar, .java and/or .dex" );
                android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "see: http://wiki.example:8090/display/emp/%28SGH%29+Hacking+Unity+to+Make+UnityPlayerActivity.mUnityPlayer+public" );
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reaches the platform finish through super, skipping the override's guard and broadcast; it
     * is the only place in this class that actually finishes the activity.
     */
    public void realFinish()
    {
        android.util.Log.e("ChordUPA&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&", "actual finish" );
        super.finish();
    }
}
