package com.nordanix.plugins;

import android.util.Log;

/**
 * Logging shared by the ad plugins.
 */
public class AAds {

  /**
   * Enable or disable {@link AAds} logging.
   */
  public static boolean DEBUG = false;

  /**
   * Logs the provided {@code message} at debug level.
   * 
   * @param message
   *          the message to log
   */
  public static void Log( String message ) {
    if ( DEBUG ) {
      Log.d( "AAds", message );
    }
  }

  /**
   * Logs the provided {@code message} at error level.
   * 
   * @param message
   *          the message to log
   */
  public static void LogError( String message ) {
    if ( DEBUG ) {
      Log.e( "AAds", message );
    }
  }
}
