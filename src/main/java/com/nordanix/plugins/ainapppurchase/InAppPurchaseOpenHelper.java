package com.nordanix.plugins.ainapppurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The plugin's database. Table unconsumed is the journal of purchase tokens whose consumption has
 * not been confirmed by the store yet: column 0 the row id, column 1 the token, one row a token.
 */
public class InAppPurchaseOpenHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "ainapppurchase.db";

  private static final int DATABASE_VERSION = 1;

  public InAppPurchaseOpenHelper( Context context ) {
    super( context, DATABASE_NAME, null, DATABASE_VERSION );
  }

  @Override
  public void onCreate( SQLiteDatabase db ) {
    db.execSQL( "CREATE TABLE unconsumed (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)" );
  }

  @Override
  public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
  }
}
