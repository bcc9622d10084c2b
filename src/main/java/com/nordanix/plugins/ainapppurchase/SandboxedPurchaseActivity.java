/*
 * Shows a debug purchase screen for one SKU and returns a simulated outcome to its caller.
 * AInAppPurchase.requestSandboxedPurchase starts it with SKU, payload and type extras, and
 * onCreate copies these into resIntent. Each button, or the back key, finishes the activity with
 * that intent and a result code. AInAppPurchase.onActivityResult reads the extras back and reports
 * success, cancel or failure to Unity only when debug is on and was requested.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SandboxedPurchaseActivity extends Activity {

  /**
   * AInAppPurchase.onActivityResult switches on this code, so it must differ from
   * GoogleIAP.REQUEST_CODE_PURCHASE.
   */
  public static final int REQUEST_CODE_PURCHASE = 2345;

  /**
   * The caller compares the result against these constants, not against Activity's own result
   * codes.
   */
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_CANCEL = 1;
  public static final int RESULT_ERROR = 2;
  
  public static final String SKU_EXTRA = "sku";
  public static final String TYPE_EXTRA = "type";
  public static final String DEVELOPER_PAYLOAD_EXTRA = "payload";
  public static final String TOKEN_EXTRA = "token";
  public static final String DATA_EXTRA = "data";
  public static final String SIGNATURE_EXTRA = "signature";
  public static final String MESSAGE_EXTRA = "message";

  /**
   * Collects the reply extras; it is created in onCreate, so cancel, error and success must run
   * only after that.
   */
  private Intent resIntent;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    Resources res = getResources();
    String packageName = getPackageName();

    Intent intent = getIntent();
    final String sku = intent.getStringExtra( SKU_EXTRA );
    final String developerPayload = intent.getStringExtra( DEVELOPER_PAYLOAD_EXTRA );
    int type = intent.getIntExtra( TYPE_EXTRA, 0 );

    // Echoes SKU, type and payload back so the caller can report the outcome for the right item.
    resIntent = new Intent();
    resIntent.putExtra( SKU_EXTRA, sku );
    resIntent.putExtra( TYPE_EXTRA, type );
    resIntent.putExtra( DEVELOPER_PAYLOAD_EXTRA, developerPayload );

    {
      String layoutName = "sandboxed_purchase";
      // The layout and view ids are looked up by name at runtime, so these resources must exist in
      // the host app's package.
      int viewId = res.getIdentifier( layoutName, "layout", packageName );
      setContentView( viewId );
    }
    {
      String id = "sandbox_purchase_sku_text";
      int viewId = res.getIdentifier( id, "id", packageName );
      TextView view = ( TextView ) findViewById( viewId );
      view.setText( String.format( "SKU: %s", sku ) );
    }
    {
      String id = "sandbox_purchase_payload_text";
      int viewId = res.getIdentifier( id, "id", packageName );
      TextView view = ( TextView ) findViewById( viewId );
      view.setText( String.format( "Payload: %s", developerPayload ) );
    }
    {
      String id = "sandbox_purchase_buy_button";
      int viewId = res.getIdentifier( id, "id", packageName );
      Button button = ( Button ) findViewById( viewId );
      button.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          // Builds a fixed receipt JSON with the SKU and payload inserted as they are; it reaches
          // Unity as the data field of the success response.
          String data = "" +
              "{ \"orderId\": \"123456789.987654321\", " +
              "\"packageName\": \"com.nordanix.test\", " +
              "\"productId\": \"" + sku + "\", " +
              "\"purchaseTime\": 1352756432000, " +
              "\"purchaseState\": 0, " +
              "\"developerPayload\": \"" + developerPayload + "\", " +
              "\"purchaseToken\": \"sandbox.12345-67890-ABCDE\" }";

          // An empty token and a literal signature, which AInAppPurchase passes on unchanged
          // through onReceiptPending.
          success( "", data, "signature" );
        }
      } );
    }
    {
      String id = "sandbox_purchase_cancel_button";
      int viewId = res.getIdentifier( id, "id", packageName );
      Button button = ( Button ) findViewById( viewId );
      button.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          cancel();
        }
      } );
    }
    {
      String id = "sandbox_purchase_error_button";
      int viewId = res.getIdentifier( id, "id", packageName );
      Button button = ( Button ) findViewById( viewId );
      button.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          error( "" );
        }
      } );
    }
  }

  @Override
  public void onBackPressed() {
    // The back key counts as a user cancel rather than an error.
    cancel();
  }

  private void cancel() {
    setResultAndClose( RESULT_CANCEL );
  }

  private void error( String message ) {
    // Only error sets MESSAGE_EXTRA, so on cancel the caller reads a null message.
    resIntent.putExtra( MESSAGE_EXTRA, message );

    setResultAndClose( RESULT_ERROR );
  }

  private void success( String token,
      String data,
      String signature ) {
    resIntent.putExtra( TOKEN_EXTRA, token );
    resIntent.putExtra( DATA_EXTRA, data );
    resIntent.putExtra( SIGNATURE_EXTRA, signature );

    setResultAndClose( RESULT_SUCCESS );
  }

  private void setResultAndClose( int resultCode ) {
    // The result must be set before finish so that it reaches the caller's onActivityResult.
    setResult( resultCode, resIntent );
    finish();
  }

}
