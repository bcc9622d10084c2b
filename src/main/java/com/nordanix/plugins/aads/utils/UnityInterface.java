/*
 * Unity bridge contract for sending a message to a named object and getting the current Activity.
 */
package com.nordanix.plugins.aads.utils;

import android.app.Activity;

public interface UnityInterface {

  void sendMessage( String objectName,
      String methodName,
      String param );

  Activity currentActivity();

}
