/*
 * Holds process-wide Tapjoy and Unity bridge implementations: the setters install them, and each
 * getter throws IllegalStateException until its setter has supplied a non-null value.
 */
package com.nordanix.plugins.aads.utils;

public class Dependencies {

  private static TapjoyInterface tapjoy;

  private static UnityInterface unity;

  /**
   * Passing null clears the value, so tapjoy() throws again.
   */
  public static void setTapjoy( TapjoyInterface tapjoy ) {
    Dependencies.tapjoy = tapjoy;
  }

  public static void setUnity( UnityInterface unity ) {
    Dependencies.unity = unity;
  }

  public static TapjoyInterface tapjoy() throws IllegalStateException {
    if ( tapjoy == null ) {
      throw new IllegalStateException( "tapjoy == null" );
    }

    return tapjoy;
  }

  public static UnityInterface unity() throws IllegalStateException {
    if ( unity == null ) {
      throw new IllegalStateException( "unity == null" );
    }

    return unity;
  }

}
