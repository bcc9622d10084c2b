/*
 * Checks that GluGoogleAnalytics passes events to the analytics tracker only after a session has
 * started with a non-empty tracker id. Before each test, both static fields of GluGoogleAnalytics
 * are cleared by reflection and the shared tracker map is emptied, so no session carries over from
 * an earlier test. Then the game activity is started.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.nordanix.android.magnet.ActivityWithIntentsUPA;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity scripts' calls into GluGoogleAnalytics on the started game. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {
    private Activity game;

    @Before
    public void startGameWithoutSession() throws Exception {
        // Both fields are static, so setting them on a null target resets whatever an earlier
        // StartSession left behind. getDeclaredField throws if either name no longer exists.
        for (String name : new String[] { "mGaInstance", "mGaTracker" }) {
            Field field = GluGoogleAnalytics.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        GoogleAnalytics.trackers.clear();
        game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup().get();
    }

    @Test
    public void eventsAfterStartSessionReachTheTracker() {
        // DEBUG is set only around StartSession and reset in finally, so a throwing call cannot
        // leave it on for later tests. The debug assertion below passes even though the flag is
        // already false again, so its value takes effect during StartSession.
        AStats.DEBUG = true;
        try {
            GluGoogleAnalytics.StartSession("UA-1");
        } finally {
            AStats.DEBUG = false;
        }
        GluGoogleAnalytics.SendEvent("shop", "buy", "rifle", 7);
        GluGoogleAnalytics.SendEvent("shop", "sell", "pistol", 3);
        assertTrue(GoogleAnalytics.getInstance(game).debug);
        // Both hits land on the tracker keyed by the session id. Only the first carries the
        // "start" prefix, so the session start is attached to the first event rather than recorded
        // as a hit of its own.
        assertEquals(List.of("start shop,buy,rifle,7", "shop,sell,pistol,3"), GoogleAnalytics.trackers.get("UA-1").hits);
    }

    @Test
    public void eventsBeforeStartSessionOrWithoutTrackerIdAreDropped() {
        // One event comes before any session and one after a session with an empty id. Neither
        // creates a tracker.
        GluGoogleAnalytics.SendEvent("shop", "buy", "rifle", 7);
        GluGoogleAnalytics.StartSession("");
        GluGoogleAnalytics.SendEvent("shop", "buy", "rifle", 8);
        assertTrue(GoogleAnalytics.trackers.isEmpty());
    }
}
