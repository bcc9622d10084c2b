/*
 * Rejects a null argument with an IllegalArgumentException that names it, e.g. "sku == null".
 */
package com.nordanix.plugins.aads.utils;

public class ExceptionUtils {

  public static void argumentNotNull( Object argument,
      String argumentName ) throws IllegalArgumentException {
    if ( argument == null ) {
      throw new IllegalArgumentException( argumentName + " == null" );
    }
  }

}
