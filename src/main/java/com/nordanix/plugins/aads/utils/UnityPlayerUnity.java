package com.nordanix.plugins.aads.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The UnityInterface that VideoAds.init registers: hands on to the Unity player.
 */
public class UnityPlayerUnity implements UnityInterface {

  public void sendMessage( String objectName,
      String methodName,
      String param ) {
    UnityPlayer.UnitySendMessage( objectName, methodName, param );
  }

  public Activity currentActivity() {
    return UnityPlayer.currentActivity;
  }

}
