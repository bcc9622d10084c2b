package com.nordanix.plugins;

import android.util.Log;

/**
 * Logging shared by the analytics plugins.
 */
public class AStats {

  /**
   * Enable or disable {@link AStats} logging.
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
      Log.d( "AStats", message );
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
      Log.e( "AStats", message );
    }
  }
}
