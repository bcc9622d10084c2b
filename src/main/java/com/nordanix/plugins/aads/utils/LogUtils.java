/*
 * Formats strings for log output, quoting each value so that a null can be told apart from text.
 */
package com.nordanix.plugins.aads.utils;

public class LogUtils {

  public static String repr( String text ) {
    String ret;

    if ( text != null ) {
      ret = "\'" + text + "\'";
    } else {
      ret = "null";
    }

    return ret;
  }

  /**
   * Example: {"a", null} gives ['a', null], and an empty array gives [].
   */
  public static String repr( String[] texts ) {
    String ret;

    if ( texts == null ) {
      ret = "null";
    } else {
      boolean first = true;

      ret = "[";
      for ( String text : texts ) {
        if ( !first ) {
          ret += ", ";
        }

        ret += LogUtils.repr( text );
        first = false;
      }

      ret += "]";
    }

    return ret;
  }

}
