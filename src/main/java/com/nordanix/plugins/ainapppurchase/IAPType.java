package com.nordanix.plugins.ainapppurchase;

/**
 * Kind of a store product. Unity receives and sends the int form; 0 is UNKNOWN, which is also what
 * fromInt gives for any int it does not know.
 */
public enum IAPType {
  UNKNOWN( 0 ),
  /** Generic in-app product, before MiscUtils.adjustTypes tells managed from unmanaged. */
  INAPPPURCHASE( 1 ),
  /** Owned for good; never consumed. */
  INAPPPURCHASE_MANAGED( 2 ),
  /** Consumable; confirm consumes it so it can be bought again. */
  INAPPPURCHASE_UNMANAGED( 3 ),
  SUBSCRIPTION( 4 );

  private final int value;

  private IAPType( int value ) {
    this.value = value;
  }

  public int toInt() {
    return value;
  }

  public static IAPType fromInt( int value ) {
    for ( IAPType type : values() ) {
      if ( type.value == value ) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
