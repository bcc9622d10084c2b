/*
 * Debug-only logging and diagnostics helpers for an Android app, all static and all checking the
 * mutable DEBUG flag at call time rather than at class load. Most printers build one string and
 * pass it to log(String), which writes to logcat under MODULE_PREFIX and then hands the same line
 * to logToFile. logSafe writes only to logcat, under a " (safe)" tag. devDie and relDie react to a
 * failure in opposite ways depending on DEBUG. setDebug is the one place that changes DEBUG and
 * the flags that depend on it.
 */
package com.nordanix.android.magnet;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;


/**
 * Debug-related functions.
 */
public class Debug {
    /**
     * Tag used for logcat output, for the "(safe)" tag and as the prefix of lines passed to
     * logToFile.
     */
    public static final String MODULE_PREFIX = "GluMagnet";
    public static final String DEBUG_FILE = "debug.txt";
    /**
     * Master switch read by nearly every method here; changing it through setDebug also clears the
     * dependent flags below.
     */
    public static boolean DEBUG = true;
    public static boolean DEBUG_SPAM = true;
    public static boolean DEBUG_LOCALES = false;
    public static boolean DEBUG_LOG_TO_FILE = false;
    public static boolean DEBUG_MP = true;
    public static boolean DEBUG_MP_GAME_SPECIFIC_PROTOCOL = false;


    private static File m_debugFile = null;
    public static char[] rawLine = new char[80];

    /**
     * The scan stops at the first non-zero byte, so a zero-length array reports "Data is empty.",
     * while a null array throws NullPointerException.
     */
    public static void checkDataEmpty( byte[] data ) {
        if( DEBUG ) {
            boolean hasContent = false;

            for( int index = 0; index < data.length; index++ ) {
                if( data[ index ] != 0 ) {
                    hasContent = true;
                    break;
                }
            }

            if( hasContent ) {
                Debug.log( "***************************" );
                Debug.log( "*    Data has content.    *" );
                Debug.log( "***************************" );
            } else {
                Debug.log( "Data is empty." );
            }
        }
    }

    /**
     * Reads EGL errors one by one and logs each one as hex, stopping at the first EGL_SUCCESS it
     * reads.
     */
    public static void debugEGL( EGL10 egl ) {
        if( DEBUG ) {
            while( true ) {
                int error = egl.eglGetError();
                if( error == EGL10.EGL_SUCCESS ) {
                    break;
                }
                Debug.log( String.format( "EGL error: 0x%x", error ) );
            }
        }
    }

    /**
     * Forces immediate suicide if in development.  Logs the failure otherwise.
     * @param msg
     */
    public static void devDie( String msg ) {
        // In debug builds the failure crashes at once so it gets noticed; in release builds it is
        // only logged at error level.
        if( DEBUG ) {
            throw new RuntimeException( msg );
        } else {
            Log.e( MODULE_PREFIX, "SERIOUS ISSUE: " + msg );
        }
    }

    public static String getKeyEventAsString( int action ) {
        // Compares the action exactly against the three KeyEvent actions; any other value, for
        // example 5, becomes "UNKNOWN (0x5)".
        return action == KeyEvent.ACTION_DOWN ? "ACTION_DOWN" : action == KeyEvent.ACTION_UP ? "ACTION_UP" : action == KeyEvent.ACTION_MULTIPLE ? "ACTION_MULTIPLE" : "UNKNOWN (0x" + Integer.toHexString( action ) + ")";
    }

    public static String getKeyEventAsString( KeyEvent event ) {
        return Debug.getKeyEventAsString( event.getAction() );
    }

    @SuppressWarnings( "rawtypes" )
    private static Object[] getMapKeys( Map map ) {
        // Raw Map so that both typed and untyped maps can be passed; the result is a snapshot of
        // the key set in its iteration order.
        return map.keySet().toArray();
    }

    @SuppressWarnings( "rawtypes" )
    private static Object[] getMapValues( Map map ) {
        return map.values().toArray();
    }

    public static String getSourceAsString( int source ) {
        // Matches by exact equality, so a source combining several bits, such as SOURCE_KEYBOARD |
        // SOURCE_DPAD, equals none of the constants and is printed as UNKNOWN with its hex value.
        return source == InputDevice.SOURCE_UNKNOWN ? "SOURCE_UNKNOWN" : source == InputDevice.SOURCE_DPAD ? "SOURCE_DPAD" : source == InputDevice.SOURCE_KEYBOARD ? "SOURCE_KEYBOARD" : source == InputDevice.SOURCE_MOUSE ? "SOURCE_MOUSE" : source == InputDevice.SOURCE_TOUCHPAD ? "SOURCE_TOUCHPAD" : source == InputDevice.SOURCE_TOUCHSCREEN ? "SOURCE_TOUCHSCREEN" : source == InputDevice.SOURCE_TRACKBALL ? "SOURCE_TRACKBALL" : "UNKNOWN(0x" + Integer.toHexString( source ) + ")";
    }

    public static String getStringSafe( Object[] array, int index ) {
        // The range check comes first so that indexing never goes past the end; a negative index
        // is not checked and throws. Non-String entries become "NOTSTRING" instead of being
        // converted.
        return index >= array.length ? "OUTOFRANGE" : array[ index ] == null ? "NULL" : array[ index ] instanceof String ? ( String )array[ index ] : "NOTSTRING";
    }

    public static String getTouchEventAsString( int action ) {
        // DOWN, UP and MOVE are matched exactly; pointer events carry a pointer index in higher
        // bits, so they are matched only after masking with ACTION_MASK and printed with the full
        // hex value to keep that index visible.
        return action == MotionEvent.ACTION_DOWN ? "ACTION_DOWN" : action == MotionEvent.ACTION_UP ? "ACTION_UP" : action == MotionEvent.ACTION_MOVE ? "ACTION_MOVE" : ( action & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_POINTER_DOWN ? "ACTION_POINTER_DOWN (0x" + Integer.toHexString( action ) + ")" : ( action & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_POINTER_UP ? "ACTION_POINTER_UP (0x" + Integer.toHexString( action ) + ")" : "UNKNOWN (0x" + Integer.toHexString( action ) + ") (probably multi-touch)";
    }

    public static String getTouchEventAsString( MotionEvent event ) {
        return Debug.getTouchEventAsString( event.getAction() );
    }

    /**
     * In Release (!DEBUG), log is a no-op.
     *
     * @param msg For debugging in development
     */
    public static void log( String msg ) {
        // Release builds skip both logcat and the file hand-off, so callers may log freely without
        // guarding.
        if( DEBUG ) {
            Log.i( MODULE_PREFIX , msg );
            logToFile( MODULE_PREFIX + ": " + msg );
        }
    }

    public static void log( String tag, String msg ) {
        if( DEBUG ) {
            Log.d( tag, msg );
            logToFile( tag + ": " + msg );
        }
    }

    public static void log( String tag, String msg, Throwable tr ) {
        if( DEBUG ) {
            // The throwable is appended straight after msg with no separator, unlike the
            // two-argument overload, which adds a space.
            Log.d( tag, msg + tr );
            logToFile( tag + ": " + msg + tr );
            tr.printStackTrace();
        }
    }

    public static void log( String msg, Throwable tr ) {
        if( DEBUG ) {
            Log.i( MODULE_PREFIX , msg + " " + tr );
            logToFile( MODULE_PREFIX + ": " + msg + " " + tr );
            tr.printStackTrace();
        }
    }

    public static void log( char[] msg ) {
        if( DEBUG ) {
            // println(char[]) prints the characters themselves, not the array reference, so the
            // prefix and the text end up on one stdout line.
            System.out.print( MODULE_PREFIX + ": " );
            System.out.println( msg );
        }
    }

    public static void logSafe( String msg ) {
        if( DEBUG ) {
            // Unlike log, this writes only to logcat and never calls logToFile.
            Log.i( MODULE_PREFIX + " (safe)", msg );
        }
    }

    public static void logSafe( String msg, Throwable tr ) {
        if( DEBUG ) {
            Log.i( MODULE_PREFIX + " (safe)", msg + " " + tr );
            tr.printStackTrace();
        }
    }

    private static void logToFile( String string ) {
    }

    public static void logWithLen( String msg ) {
        if( DEBUG ) {
            Log.d( MODULE_PREFIX, msg + " / len=" + msg.length() );
        }
    }

    /**
     * In Release (!DEBUG), printBundle is a no-op.
     * Catches errors.
     *
     * @param extras
     */
    public static void printBundle( Bundle extras ) {
        // A null bundle is ignored rather than throwing.
        if( DEBUG && extras != null ) {
            for( /*Bundle's Set*/String key : extras.keySet() ) {
                try {
                    if( extras.get( key ) instanceof String ) {
                        Debug.logSafe( key + " = " + extras.getString( key ) );
                    } else {
                        // Non-String values are sent to the catch block on purpose, so that String
                        // and non-String values share one fallback path; any exception from
                        // getString also lands there.
                        throw new Exception();
                    }
                } catch( Exception e ) {
                    Object value = extras.get( key );
                    // Only the value's class name is logged, not its contents; a null value fails
                    // instanceof, reaches this path and prints "[NULL]".
                    Debug.logSafe( key + " = " + ( value == null ? "[NULL]" : value.getClass().getCanonicalName() ) );
                }
            }
        }
    }

    public static void printClipBounds( Rect rect ) {
        Debug.printClipBounds( rect, null );
    }

    public static void printClipBounds( Rect rect, String msg ) {
        if( DEBUG ) {
            // A null msg leaves out the parenthesised label entirely.
            Debug.log( "Clip rect" + ( msg == null ? "" : " (" + msg + ")" ) + ", left/top=" + rect.left + "," + rect.top + "     right/bottom=" + rect.right + "," + rect.bottom );
        }
    }

    /**
     * In Release (!DEBUG), printDirectoryRecursive is a no-op.
     *
     * @param dir File Directory
     */
    public static void printDirectoryRecursive( File dir ) {
        Debug.printDirectoryRecursive( dir, 0 );
    }

    /**
     * In Release (!DEBUG), printDirectoryRecursive is a no-op.
     *
     * @param dir File Directory
     * @param depth indentation level
     */
    public static void printDirectoryRecursive( File dir, int depth ) {
        // Plain files fail isDirectory and return here, so the recursion visits every entry but
        // lists only directories' children.
        if( DEBUG && dir.exists() && dir.isDirectory() ) {
            if( depth == 0 ) {
                // Only the top call prints the full root path; deeper entries are printed through
                // GluUtil.getRelativeFilename.
                Debug.log( dir.getAbsolutePath() );
            }

            File[] files = dir.listFiles();

            if( files != null ) {
                // Indent is four spaces per level plus one more, so depth 0 children get 4 spaces
                // and depth 2 children get 12.
                String space = "    ";

                for( int index = 0; index < depth; index++ ) {
                    space += "    ";
                }

                for( int index = 0; index < files.length; index++ ) {
                    Debug.log( space + GluUtil.getRelativeFilename( files[ index ].getAbsolutePath() ) );
                    Debug.printDirectoryRecursive( files[ index ], depth + 1 );
                }
            }
        }
    }

    public static void printDirectoryRecursive( String dirName ) {
        Debug.printDirectoryRecursive( new File( dirName ) );
    }

    public static void printFilesNice( File directory ) {
        Debug.printFilesNice( directory, directory.getAbsolutePath() );
    }

    public static void printFilesNice( File directory, String name ) {
        // Not gated by DEBUG itself, so the directory is still listed in release builds; only the
        // output is suppressed inside log.
        if( directory.isDirectory() ) {
            File[] files = directory.listFiles();

            Debug.log( "##in " + name + "##: " );

            // listFiles can return null, for example on an I/O error, and the null check in the
            // loop condition then skips the listing.
            for( int index = 0; files != null && index < files.length; index++ ) {
                Debug.log( " " + GluUtil.getRelativeFilename( files[ index ].getAbsolutePath() ) + "    " + ( files[ index ].isDirectory() ? "[[directory]]" : files[ index ].length() + " bytes" ) );
            }

            Debug.log( " " );
        }
    }

    public static void printFreeMemory() {
        Debug.printFreeMemory( null );
    }

    public static void printFreeMemory( String message ) {
        if( DEBUG ) {
            // Both numbers are bytes of the current Java heap: free space inside the heap, then
            // its present total size.
            Debug.log( ( message != null ? "@" + message + ": " : "" ) + "Heap: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() );
        }
    }

    public static void printHexDump( String message, byte[] data ) {
        printHexDump( message, data, data.length );
    }

    public static void printHexDump( String message, byte[] data, int length ) {
        // A zero length logs nothing. length must not exceed data.length, or the loop indexes past
        // the array.
        if( DEBUG && length != 0 ) {
            Debug.log( "Printing hex dump... " + ( message == null ? "" : message ) );

            // Each row covers 16 bytes; a length of 20 gives two rows, the second with 4 bytes of
            // hex and 12 padded slots.
            for( int count = 0; count < length; count += 16 ) {
                String text = GluUtil.getIntHexNice( count ) + "   ";

                //print hex values
                for( int count2 = count; count2 < count + 16; count2++ ) {
                    if( count2 < length ) {
                        text += GluUtil.getHexValue( data[ count2 ] ) + " ";
                    } else {
                        // Three spaces stand in for each missing "xx " slot so the printable
                        // column still lines up on a short last row.
                        text += "   ";
                    }
                }

                text += "   ";

                //print printable version
                for( int count2 = count; count2 < count + 16; count2++ ) {
                    if( count2 < length ) {
                        text += GluUtil.getPrintableChar( data[ count2 ] );
                    }
                }

                Debug.log( text );
            }
        }
    }

    /**
     * Safe/No-op if you like.  Works fine
     *
     * @param data
     */
    public static void printHexDump( byte[] data ) {
        Debug.printHexDump( null, data, data.length );
    }

    /**
     * Safe/No-op if you like.  Works fine
     *
     * @param data
     * @param length
     */
    public static void printHexDump( byte[] data, int length ) {
        Debug.printHexDump( null, data, length );
    }

    public static void printKey( String msg, KeyEvent event ) {
        if( DEBUG ) {
            // The source is obtained through GluUtil.reflectedKeyEventGetSource and then named by
            // getSourceAsString.
            Debug.log( ( msg == null ? "" : msg + ": " ) + "(" + Debug.getKeyEventAsString( event ) + ") key=0x" + Integer.toHexString( event.getKeyCode() ) + "    deviceId=" + event.getDeviceId() + "    source=" + Debug.getSourceAsString( GluUtil.reflectedKeyEventGetSource( event ) ) );
        }
    }

    public static void printMapListStringProperties( String tag, Map<String, List<String>> map ) {
        if( DEBUG ) {
            // Keys and values are taken as two separate arrays and paired by index, which matches
            // them correctly only while keySet and values iterate in the same order and the map is
            // not changed between the two calls.
            Object[] keys = getMapKeys( map );
            Object[] values = getMapValues( map );

            Debug.log( tag + "... Keys length: " + keys.length + "   Values length: " + values.length );

            // Stops at the shorter of the two arrays.
            for( int kindex = 0; kindex < keys.length && kindex < values.length; kindex++ ) {
                List valueList = ( List )values[ kindex ];
                String mapString = "map[" + kindex + "]: ";
                mapString += Debug.getStringSafe( keys, kindex );
                mapString += " : ";

                for( int vindex = 0; vindex < valueList.size(); vindex++ ) {
                    // Elements are joined with " ~ ", so key "a" mapped to ["x","y"] logs "map[0]:
                    // a : x ~ y"; a null list or a non-String element throws.
                    mapString = mapString + ( vindex == 0 ? "" : " ~ " ) + ( String )valueList.get( vindex );
                }

                Debug.log( mapString );
            }
        }
    }

    @SuppressWarnings( "rawtypes" )
    public static void printMapProperties( Map map ) {
        if( DEBUG ) {
            Object[] keys = getMapKeys( map );
            Object[] values = getMapValues( map );

            Debug.log( "Keys length: " + keys.length + "   Values length: " + values.length );

            for( int index = 0; index < keys.length && index < values.length; index++ ) {
                String line = "map[" + index + "]: ";
                line += Debug.getStringSafe( keys, index );
                line += " : ";
                // Non-String values print as "NOTSTRING" rather than their contents.
                line += Debug.getStringSafe( values, index );

                Debug.log( line );
            }
        }
    }

    public static void printPathFiles() {
        if( DEBUG ) {
            try {
                // The app directories are derived from the cache directory's canonical path by
                // replacing "/cache"; if that path is /data/data/pkg/cache, the lib directory
                // becomes /data/data/pkg/lib.
                File cacheDir = GluUtil.getBestContext().getCacheDir();

                Debug.printFilesNice( cacheDir, "cache" );
                // String.replace changes every "/cache" occurrence in the path, not only the last
                // segment.
                Debug.printFilesNice( new File( cacheDir.getCanonicalPath().replace( "/cache", "" ) ), "base dir" );
                Debug.printFilesNice( new File( cacheDir.getCanonicalPath().replace( "/cache", "/lib" ) ), "libdir" );
                Debug.printFilesNice( new File( cacheDir.getCanonicalPath().replace( "/cache", "/app_etc" ) ), "etcdir" );
                Debug.printFilesNice( new File( cacheDir.getCanonicalPath().replace( "/cache", "/databases" ) ), "databases" );
                Debug.printFilesNice( new File( cacheDir.getCanonicalPath().replace( "/cache", "/shared_prefs" ) ), "shared_prefs" );
                Debug.printFilesNice( new File( GluUtil.getLocalSaveDirectory() ), "save directory" );
            } catch( Exception e ) {
            }
        }
    }

    public static void printRect( String message, Rect rect ) {
        if( DEBUG ) {
            Debug.log( message + ": (" + rect.left + "," + rect.top + ") (" + rect.right + "," + rect.bottom + ")" );
        }
    }

    public static void printStatFs( String msg, StatFs statFs ) {
        if( DEBUG ) {
            // All counts are in blocks; multiply by blockSize to get bytes.
            Debug.log( msg + ": blocksAvail=" + statFs.getAvailableBlocks() + " blockCount=" + statFs.getBlockCount() + " blockSize=" + statFs.getBlockSize() + " freeBlocks(donotuse)=" + statFs.getFreeBlocks() );
        }
    }

    public static void printTouch( String msg, int action, int x, int y ) {
        if( DEBUG ) {
            // A null msg is left out along with its colon.
            Debug.log( ( msg == null ? "" : msg + ": " ) + "(" + Debug.getTouchEventAsString( action ) + ") x,y=" + x + "," + y + ")" );
        }
    }

    public static void printTouch( String msg, MotionEvent event ) {
        if( DEBUG ) {
            // The source is obtained through GluUtil.reflectedMotionEventGetSource and then named
            // by getSourceAsString.
            Debug.log( ( msg == null ? "" : msg + ": " ) + "(" + Debug.getTouchEventAsString( event ) + ") x,y=" + event.getX() + "," + event.getY() + ")    deviceId=" + event.getDeviceId() + "    source=" + Debug.getSourceAsString( GluUtil.reflectedMotionEventGetSource( event ) ) );
        }
    }

    /**
     * Problems, yes, but manageable ones such that it's ok for
     * testing phases, but definitely not when we ship this.
     *
     * Always crashes in _release_ mode.
     *
     * @param msg
     */
    public static void relDie( String msg ) {
        //We want this to work in the non-debug case, so don't change that
        if( !DEBUG ) {
            // The inverse of devDie: when DEBUG is off the failure is fatal, and when it is on the
            // problem is only logged.
            throw new RuntimeException( "Post-sterilization FAILURE: " + msg );
        } else {
            Log.e( MODULE_PREFIX, "WARNING: " + msg + " -- build cannot ship like this" );
        }
    }

    /**
     * This is a WRAPPER that controls other settings.
     * @param debugOn
     */
    public static void setDebug( boolean debugOn ) {
        // The dependent flags can only be cleared here, never raised: after setDebug(false) every
        // flag is false, and a later setDebug(true) leaves them false.
        DEBUG = debugOn;
        DEBUG_SPAM = DEBUG && DEBUG_SPAM;
        DEBUG_LOCALES = DEBUG && DEBUG_LOCALES;
        DEBUG_LOG_TO_FILE = DEBUG && DEBUG_LOG_TO_FILE;
        DEBUG_MP = DEBUG && DEBUG_MP;
        DEBUG_MP_GAME_SPECIFIC_PROTOCOL = DEBUG && DEBUG_MP_GAME_SPECIFIC_PROTOCOL;
    }
}
