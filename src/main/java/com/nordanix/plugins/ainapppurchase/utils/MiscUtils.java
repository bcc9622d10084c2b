package com.nordanix.plugins.ainapppurchase.utils;

import com.nordanix.plugins.ainapppurchase.IAPType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MiscUtils {

  /**
   * Property telling managed from unmanaged SKUs, in the form "sku1;managed|sku2;unmanaged|...".
   * SKUs are compared lowercased, as TSTORE_SKU_MAPPING's are.
   */
  public static final String SKU_TYPE_MAPPING_KEY = "SKU_TYPE_MAPPING";

  /**
   * Returns the types in the same order, each generic INAPPPURCHASE turned into
   * INAPPPURCHASE_MANAGED or INAPPPURCHASE_UNMANAGED as SKU_TYPE_MAPPING says for its SKU. Other
   * types, and SKUs the mapping does not name, keep the type they came with.
   */
  public static List<IAPType> adjustTypes( PropertiesHelper props,
      List<String> skus,
      List<IAPType> types ) {
    String mapping = props.getProperty( SKU_TYPE_MAPPING_KEY );
    List<IAPType> result = new ArrayList<IAPType>( types );

    if ( mapping == null ) {
      return result;
    }

    for ( String entry : mapping.split( "\\|" ) ) {
      String[] a = entry.split( ";" );
      if ( a.length != 2 ) {
        continue;
      }

      String kind = a[ 1 ].trim().toLowerCase( Locale.ENGLISH );
      IAPType type = kind.equals( "managed" ) ? IAPType.INAPPPURCHASE_MANAGED
          : kind.equals( "unmanaged" ) ? IAPType.INAPPPURCHASE_UNMANAGED : null;
      String sku = a[ 0 ].trim().toLowerCase( Locale.ENGLISH );

      for ( int i = 0; type != null && i < skus.size(); ++i ) {
        if ( result.get( i ) == IAPType.INAPPPURCHASE
            && sku.equals( skus.get( i ).toLowerCase( Locale.ENGLISH ) ) ) {
          result.set( i, type );
        }
      }
    }

    return result;
  }
}
