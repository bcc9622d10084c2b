package com.nordanix.plugins.ainapppurchase.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The plugin's settings: the app's raw resource "properties" (java.util.Properties format), then
 * the optional file, whose keys override the bundled ones. A missing source is skipped.
 */
public class PropertiesHelper {

  private final Properties props = new Properties();

  public PropertiesHelper( Context context, File file ) {
    Resources res = context.getResources();
    int id = res.getIdentifier( "properties", "raw", context.getPackageName() );
    if ( id != 0 ) {
      load( res.openRawResource( id ) );
    }
    if ( file != null && file.isFile() ) {
      try {
        load( new FileInputStream( file ) );
      } catch ( IOException e ) {
        // unreadable file: keep the bundled values
      }
    }
  }

  private void load( InputStream in ) {
    try {
      props.load( in );
    } catch ( IOException e ) {
      // keep what was read so far
    } finally {
      try {
        in.close();
      } catch ( IOException e ) {
      }
    }
  }

  /**
   * @return the value, or null when neither source has the key
   */
  public String getProperty( String key ) {
    return props.getProperty( key );
  }
}
