// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain
// FrameLayout; UnitySendMessage logs what the Java side sends to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
    }

    public void pause() {
        Log.i("Unity", "pause");
    }
}
