/*
 * Sends debug text to the Android log under one fixed tag; the exception overload also prints the
 * stack trace, and the char-array overload writes to standard output instead.
 */
package com.nordanix.android;

import android.util.Log;

public class GServeDebug
{
	static public final boolean DEBUG = true;
	static private final String LOGTAG = "GServe Unity";
	
	static public void log(String str) {
		Log.i(LOGTAG, str);		
	}	

	static public void log(String str,String extra) {
		Log.i(LOGTAG, str + ": " + extra);		
	}
	
	static public void log(String str,Exception ex) {
		Log.i(LOGTAG, str + " " + ex);
		ex.printStackTrace();
	}
	

	static public void log(char[] extra) {
		System.out.print(LOGTAG + ": ");
		System.out.println(extra);		
	}

}
