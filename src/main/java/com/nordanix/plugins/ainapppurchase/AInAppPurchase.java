package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class AInAppPurchase {

  private final static String VERSION = "2.1.1";

  private final static String SHAREDPREF_NAME = "aiap";

  /**
   * Enable or disable {@link AInAppPurchase} logging.
   */
  public static boolean DEBUG = false;

  /**
   * Store backend contract; init picks one implementation by platform name, and the static entry
   * points below forward to it.
   */
  public interface IAP {
    /** Response when a purchase is successful. */
    final static String IAP_RESPONSE_SUCCESS = "success";

    /**
     * Response when a user cancels the purchase. This does not include errors.
     */
    final static String IAP_RESPONSE_USER_CANCELED = "cancel";

    /**
     * Response when a purchase is rejected by the store.
     */
    final static String IAP_RESPONSE_REJECTED = "reject";

    /**
     * Response when a purchase fails. This does not include a user
     * cancellation.
     */
    final static String IAP_RESPONSE_ERROR = "error";

    /**
     * Initialize the IAP.
     * 
     * @param context
     *          used to connect IAP service
     * @param option1
     *          option parameter string for IAP Service. (optional)
     * @param option2
     *          option parameter string for IAP Service. (optional)
     */
    void init(final Context context, final String option1, final String option2);

    /**
     * Destroys the IAP.
     */
    void destroy();

    /**
     * Get's the type of a product.
     * 
     * @param sku
     *          SKU to query
     * @return Type of the product.
     */
    IAPType getType(final String sku);

    /**
     * Get's the description of a product based on its SKU.
     * 
     * @param sku
     *          SKU to query
     * @return Description of the product (null on failure).
     */
    String getDescription(final String sku);

    /**
     * Get's the price of a product based on SKU.
     * 
     * @param sku
     *          SKU to query
     * @return Price of the product (.e.x $0.99) (null on failure).
     */
    String getPrice(final String sku);

    /**
     * Get's the name of a product based on SKU.
     * 
     * @param sku
     *          SKU to query
     * @return Name of the product (.e.x CoolSword) (null on failure).
     */
    String getTitle(final String sku);

    /**
     * Restores any previously paid for items.
     */
    void queryOwnedItems();

    /**
     * Requests that an item be purchased.
     * 
     * @param sku
     *          The SKU to buy.
     * @param type
     *          Type of the product to buy.
     * @param payload
     *          The developerPayload attached to the receipt.
     */
    void requestPurchase(final String sku, final IAPType type, final String payload);

    /**
     * Denotes that a purchase has been approved and that the processing order
     * is now complete.
     * 
     * @param token
     *          A toke that uniquely denotes a successful purchase.
     * @param sku
     *          SKU of the purchased product.
     * @param type
     *          Type of the purchased product.
     */
    void confirm(final String token, final String sku, final IAPType type);

    /**
     * Queries all item types and gets back pricing information.
     * 
     * @param skus
     *          Product SKUs to query.
     */
    void queryStoreItems(final String[] skus);

    /**
     * Delegate to activity result.
     */
    void onActivityResult(final int requestCode, final int resultCode,
        final Intent data);
  }

  /**
   * Initializes {@link AInAppPurchase} for the provided Unity3D {@code gameObject}
   * , Android store {@code platform}, and whether to enable {@link AInAppPurchase}
   * logging.
   * 
   * @param gameObject
   *          the Unity3D {@code gameObject} to signal
   * @param platform
   *          the Android store or platform to use
   * @param debug
   *          whether to enable {@link AInAppPurchase} logging
   */
  public static void init( String gameObject,
      final String platform,
      final boolean debug,
      final String optionString1,
      final String optionString2 ) {
    // Caches the preferences handle, but only once a Unity activity exists.
    getSharedPreferences();

    // Kept apart from DEBUG: sandboxed results are honoured only when the caller asked for debug,
    // not when the marker file alone turned DEBUG on.
    debugRequested = debug;

    // init only ever turns DEBUG on, so a later call with debug false keeps logging on.
    if ( debug
        || new File( Environment.getExternalStorageDirectory().toString()
            + "/.gludebug" ).exists() ) {
      DEBUG = true;
    }

    log( "init( " + gameObject + ", " + platform + ", " + debug + " )" );
    log( "AInAppPurchase Version: " + VERSION );

    Activity activity = UnityPlayer.currentActivity;

    // Must exist before logDatabase and getDatabase; getDatabase dereferences it without a check.
    sqlOpenHelper = new InAppPurchaseOpenHelper( activity );
    if ( DEBUG ) {
      logDatabase();
    }

    // The game object to signal
    unityGameObject = gameObject;

    // Platform specific stuff
    if ( platform.equalsIgnoreCase( "google" ) ) {
      iap = new GoogleIAP();
    } else if ( platform.equalsIgnoreCase( "amazon" ) ) {
      iap = new AmazonIAP();
    } else if ( platform.equalsIgnoreCase( "tstore" ) ) {
      iap = new TStoreIAP();
    }

    // platform must be non-null and is matched case-insensitively. An unknown name leaves iap as
    // it was (null on first init); then queries do nothing, text getters return "", getType gives
    // UNKNOWN and purchases report an error.
    if ( iap != null ) {
      iap.init( activity, optionString1, optionString2 );
    }
  }

  /**
   * Closes the backend before the database helper; neither field is reset afterwards.
   */
  public static void destroy() {
    log( "destroy()" );

    if ( iap != null ) {
      iap.destroy();
    }

    if ( sqlOpenHelper != null ) {
      sqlOpenHelper.close();
    }
  }

  public static void queryOwnedItems() {
    log( "queryOwnedItems()" );

    if ( iap != null ) {
      iap.queryOwnedItems();
    }
  }

  public static void queryStoreItems( final boolean checkOwned,
      final String[] skus ) {
    log( "queryStoreItems( skus )" );

    // skus must be non-null when DEBUG is on, because the loop reads skus.length.
    if ( DEBUG ) {
      for ( int i = 0; i < skus.length; ++i ) {
        log( "sku[" + i + "] " + skus[ i ] );
      }
    }

    if ( iap != null ) {
      iap.queryStoreItems( skus );
    }
  }

  /**
   * Unity receives the int form of IAPType; UNKNOWN's value when there is no backend.
   */
  public static int getType( String sku ) {
    IAPType type = IAPType.UNKNOWN;

    if ( iap != null ) {
      type = iap.getType( sku );
    }

    return type.toInt();
  }

  public static String getDescription( final String sku ) {
    String ret = null;

    if ( iap != null ) {
      ret = iap.getDescription( sku );
    }

    // A null from the store or a missing backend becomes "", so Unity never receives null.
    return ( ret == null ? "" : ret );
  }

  public static String getPrice( final String sku ) {
    String ret = null;

    if ( iap != null ) {
      ret = iap.getPrice( sku );
    }

    return ( ret == null ? "" : ret );
  }

  public static String getTitle( final String sku ) {
    String ret = null;

    if ( iap != null ) {
      ret = iap.getTitle( sku );
    }

    return ( ret == null ? "" : ret );
  }

  public static void requestPurchase( String sku,
      int type,
      String developerPayload ) {
    IAPType iapType = IAPType.fromInt( type );

    log( String.format( "requestPurchase( %s, %s, %s )",
        sku,
        iapType,
        developerPayload ) );

    if ( iap != null ) {
      iap.requestPurchase( sku, iapType, developerPayload );
    } else {
      // With no backend the failure goes straight back to Unity with result code 0.
      onPurchaseFailed( "IAP is not initialized",
          sku,
          iapType,
          0 );
    }
  }

  /**
   * Shows a local purchase screen instead of a store. Its outcome arrives in onActivityResult
   * under REQUEST_CODE_PURCHASE, so the host activity has to forward activity results there.
   */
  public static void requestSandboxedPurchase( String sku,
      int type,
      String payload ) {
    IAPType iapType = IAPType.fromInt( type );

    log( String.format( "requestPurchase( %s, %s, %s )", sku, iapType, payload ) );

    Activity activity = UnityPlayer.currentActivity;
    Intent intent = new Intent( activity, SandboxedPurchaseActivity.class );

    intent.putExtra( SandboxedPurchaseActivity.SKU_EXTRA, sku );
    intent.putExtra( SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA, payload );
    intent.putExtra( SandboxedPurchaseActivity.TYPE_EXTRA, iapType.toInt() );

    activity.startActivityForResult( intent,
        SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE );
  }

  public static void confirm( final String token,
      final String sku,
      final int theTypeEnum ) {
    IAPType type = IAPType.fromInt( theTypeEnum );

    log( String.format( "confirm (token=%s, sku=%s, type=%s)",
        token,
        sku,
        type ) );

    if ( iap != null ) {
      iap.confirm( token, sku, type );
    }
  }

  public static void onActivityResult( int requestCode,
      int resultCode,
      Intent data ) {
    log( "onActivityResult( "
        + requestCode
        + ", "
        + resultCode
        + ", "
        + ( data == null ? "null" : data.getAction() ) + " )" );

    // Only two request codes are handled and the rest are ignored; GoogleIAP's purchase code goes
    // to the backend unchanged.
    switch ( requestCode ) {
    default:
      break;

    case GoogleIAP.REQUEST_CODE_PURCHASE:
      if ( iap != null ) {
        iap.onActivityResult( requestCode, resultCode, data );
      }
      break;

    case SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE:
      // data must be non-null here; type falls back to 0 when the extra is absent.
      IAPType type =
          IAPType.fromInt( data.getIntExtra( SandboxedPurchaseActivity.TYPE_EXTRA,
              0 ) );
      String sku =
          data.getStringExtra( SandboxedPurchaseActivity.SKU_EXTRA );

      // Sandboxed results count only when DEBUG is on and init received debug true. Otherwise they
      // become a failure with result code 2.
      if ( !DEBUG || !debugRequested ) {
        logE( "Sandboxed item in release" );

        onPurchaseFailed( "Sandboxed item in release",
            sku,
            type,
            2 );
      } else {
        String message =
            data.getStringExtra( SandboxedPurchaseActivity.MESSAGE_EXTRA );

        // RESULT_SUCCESS becomes a pending receipt, RESULT_CANCEL a cancellation, any other code a
        // failure.
        if ( resultCode == SandboxedPurchaseActivity.RESULT_SUCCESS ) {
          String token =
              data.getStringExtra( SandboxedPurchaseActivity.TOKEN_EXTRA );
          String developerPayload =
              data.getStringExtra( SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA );
          String jsonData =
              data.getStringExtra( SandboxedPurchaseActivity.DATA_EXTRA );
          String signature =
              data.getStringExtra( SandboxedPurchaseActivity.SIGNATURE_EXTRA );

          onReceiptPending( token,
              sku,
              developerPayload,
              jsonData,
              signature,
              type,
              2 );
        } else if ( resultCode == SandboxedPurchaseActivity.RESULT_CANCEL ) {
          onPurchaseCancelled( message,
              sku,
              type,
              2 );
        } else {
          onPurchaseFailed( message,
              sku,
              type,
              2 );
        }
      }
      break;
    }
  }

  public static void onBillingSupported( boolean supported ) {
    sendToUnity( "onBillingSupported", Boolean.toString( supported ) );
  }

  public static void onSubscriptionSupported( boolean supported ) {
    sendToUnity( "onSubscriptionSupported", Boolean.toString( supported ) );
  }

  /**
   * onPurchaseResponse carries eight '|'-separated fields: status, token or message, sku, payload,
   * data, signature, type, resultCode. Failures leave payload, data and signature empty, for
   * example error|IAP is not initialized|gold||||<type>|0. message skips notNull, so a null
   * arrives as the text null. Fields are not escaped, so a '|' inside one shifts every later
   * field.
   */
  public static void onPurchaseFailed( String message,
      String sku,
      IAPType type,
      int resultCode ) {
    logE( String.format( "onPurchaseFailed %s: %s",
        notNull( sku ),
        notNull( message ) ) );

    sendToUnity( "onPurchaseResponse",
        String.format( "%s|%s|%s||||%s|%s",
            IAP.IAP_RESPONSE_ERROR,
            message,
            notNull( sku ),
            type.toInt(),
            resultCode ) );
  }

  /**
   * Same layout as onPurchaseFailed with status cancel.
   */
  public static void onPurchaseCancelled( String message,
      String sku,
      IAPType type,
      int resultCode ) {
    sendToUnity( "onPurchaseResponse",
        String.format( "%s|%s|%s||||%s|%s",
            IAP.IAP_RESPONSE_USER_CANCELED,
            message,
            notNull( sku ),
            type.toInt(),
            resultCode ) );
  }

  /**
   * All eight fields are filled; null parts become "".
   */
  public static void onReceiptPending( String token,
      String sku,
      String developerPayload,
      String jsonData,
      String signature,
      IAPType type,
      int resultCode ) {
    sendToUnity( "onPurchaseResponse",
        String.format( "%s|%s|%s|%s|%s|%s|%s|%s",
            IAP.IAP_RESPONSE_SUCCESS,
            notNull( token ),
            notNull( sku ),
            notNull( developerPayload ),
            notNull( jsonData ),
            notNull( signature ),
            type.toInt(),
            resultCode ) );
  }

  public static void onReceiptRejected( String token,
      String sku,
      String developerPayload,
      String jsonData,
      String signature,
      IAPType type,
      int resultCode ) {
    logE( String.format( "onReceiptRejected %s",
        notNull( sku ) ) );

    sendToUnity( "onPurchaseResponse",
        String.format( "%s|%s|%s|%s|%s|%s|%s|%s",
            IAP.IAP_RESPONSE_REJECTED,
            notNull( token ),
            notNull( sku ),
            notNull( developerPayload ),
            notNull( jsonData ),
            notNull( signature ),
            type.toInt(),
            resultCode ) );
  }

  public static void onGetUserIdResponse( String userId ) {
    sendToUnity( "onGetUserIdResponse", userId );
  }

  /**
   * Produces status|sku1,sku2,... ; an empty list gives success| with nothing after the bar. skus
   * must be non-null.
   */
  public static void onQueryStoreItemsResponseSuccessful( List<String> skus ) {
    StringBuffer buff = new StringBuffer();
    buff.append( IAP.IAP_RESPONSE_SUCCESS ).append( '|' );
    boolean comma = false;
    for ( String sku : skus ) {
      if ( comma ) {
        buff.append( ',' );
      } else {
        comma = true;
      }
      buff.append( sku );
    }

    sendToUnity( "onQueryStoreItemsResponse", buff.toString() );
  }

  public static void onQueryStoreItemsResponseFailed( String message ) {
    sendToUnity( "onQueryStoreItemsResponse",
        String.format( "%s|%s",
            IAP.IAP_RESPONSE_ERROR,
            notNull( message ) ) );
  }

  /**
   * Requires init to have created sqlOpenHelper.
   */
  public static SQLiteDatabase getDatabase() {
    return sqlOpenHelper.getWritableDatabase();
  }

  public static void onConnectionStatusChanged( String connectionString,
      boolean status,
      String message ) {
    sendToUnity( "onConnectionStatusChanged",
        String.format( "%s|%s|%s",
            notNull( connectionString ),
            status,
            notNull( message ) ) );
  }

  private static String notNull( String str ) {
    if ( str == null ) {
      return "";
    }
    return str;
  }

  /**
   * Messages are dropped while there is no Unity activity or before init names a game object; the
   * log line is still written.
   */
  private static void sendToUnity( String methodName,
      String parameter ) {
    log( String.format( "UnitySendMessage %s: %s",
        methodName,
        parameter ) );

    if ( UnityPlayer.currentActivity != null && unityGameObject != null ) {
      UnityPlayer.UnitySendMessage( unityGameObject, methodName, parameter );
    }
  }

  /**
   * Returns null until a Unity activity exists; after that the first handle is reused.
   */
  public static SharedPreferences getSharedPreferences() {
    if ( AInAppPurchase.sprefs == null && UnityPlayer.currentActivity != null ) {
      AInAppPurchase.sprefs =
          UnityPlayer.currentActivity.getSharedPreferences( SHAREDPREF_NAME,
              Activity.MODE_PRIVATE );
    }

    return AInAppPurchase.sprefs;
  }

  /**
   * Dumps the unconsumed table, reading columns 0 and 1 as id and token.
   */
  private static void logDatabase() {
    log( "Log database" );

    SQLiteDatabase db = getDatabase();

    {
      log( "table=unsconsumed" );
      Cursor c = db.query( "unconsumed", null, null, null, null, null, null );
      while ( c.moveToNext() ) {
        int id = c.getInt( 0 );
        String token = c.getString( 1 );

        log( String.format( "id=%s, token=%s", id, token ) );
      }
    }

    db.close();
  }

  /**
   * Logs the provided {@code message} at debug level.
   * 
   * @param message
   *          the message to log
   */
  public static void log( String message ) {
    if ( DEBUG ) {
      Log.d( "AInAppPurchase", message );
    }
  }

  /**
   * Logs the provided {@code message} at error level.
   * 
   * @param message
   *          the message to log
   */
  public static void logE( String message ) {
    if ( DEBUG ) {
      Log.e( "AInAppPurchase", message );
    }
  }

  /**
   * Target object for every sendToUnity call; set by init.
   */
  private static String unityGameObject;

  private static boolean debugRequested;

  private static SharedPreferences sprefs;

  private static SQLiteOpenHelper sqlOpenHelper;

  private static IAP iap;

}
