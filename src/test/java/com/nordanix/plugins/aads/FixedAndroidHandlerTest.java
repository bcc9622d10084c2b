/*
 * Attaches FixedAndroidHandler to the "com.nordanix.plugins" logger and checks that records from
 * the VideoAds logger, a child of it by name, reach logcat with the class name as tag. Calling
 * destroy twice on an uninitialized VideoAds yields a debug entry and then a warning, which shows
 * each logging level mapped to its Android priority.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.nordanix.plugins.AUnityInstaller.FixedAndroidHandler;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * java.util.logging to logcat, the handler installed as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedAndroidHandlerTest {
    @Test
    public void videoAdsLogReachesLogcatByLevel() {
        Handler handler = new FixedAndroidHandler(); handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("com.nordanix.plugins").addHandler(handler);
        Logger logger = Logger.getLogger(VideoAds.class.getName());
        // FINER lets the finer record pass the child logger. Setting null afterwards makes it
        // inherit its parent's level again, and the handler is removed so it does not stay on the
        // shared parent logger.
        logger.setLevel(Level.FINER);
        try {
            VideoAds.destroy();
            VideoAds.destroy();
        } finally {
            logger.setLevel(null);
            Logger.getLogger("com.nordanix.plugins").removeHandler(handler);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(VideoAds.class.getName());
        // Only the last two entries for the tag are read; they are the ones the two destroy calls
        // produced.
        assertEquals(Log.DEBUG, logs.get(logs.size() - 2).type);
        assertEquals(Log.WARN, logs.get(logs.size() - 1).type);
        assertTrue(logs.get(logs.size() - 1).msg.contains("Not initialized - ignore"));
    }
}
