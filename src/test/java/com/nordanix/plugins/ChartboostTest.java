/*
 * Checks that ChartBoostGlu passes the scripts' calls on to Chartboost only after an Init with
 * both credentials, and that Init binds it to the running game activity. Chartboost and
 * CBAnalytics keep the calls and events they receive in static lists that the assertions read.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.nordanix.android.magnet.ActivityWithIntentsUPA;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity scripts' calls into ChartBoostGlu on the started game. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {
    private Activity game;

    @Before
    public void startGameWithoutChartboost() throws Exception {
        // cb is static and survives between tests, so it is reset to null by reflection, along
        // with the recorded lists, before the activity is built.
        Field cb = ChartBoostGlu.class.getDeclaredField("cb");
        cb.setAccessible(true);
        cb.set(null, null);
        Chartboost.calls.clear();
        CBAnalytics.events.clear();
        game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup().get();
    }

    @Test
    public void initStartsASessionAndLaterCallsReachChartboost() {
        ChartBoostGlu.Init("app", "secret");
        ChartBoostGlu.SendEvent("level_up");
        ChartBoostGlu.StartSession();
        ChartBoostGlu.OnDestroy();
        // Init itself calls onCreate and onStart and starts a session, so the explicit
        // StartSession makes the second startSession.
        assertEquals(List.of("onCreate(app,secret)", "onStart()", "startSession()", "startSession()", "onDestroy()"),
                Chartboost.calls);
        assertSame(game, Chartboost.activity);
        assertEquals(List.of("level_up"), CBAnalytics.events);
    }

    @Test
    public void nothingReachesChartboostBeforeInitOrWithoutCredentials() {
        ChartBoostGlu.StartSession();
        ChartBoostGlu.SendEvent("early");
        ChartBoostGlu.OnDestroy();
        // An empty app id or a null signature leaves the plugin uninitialised, so the SendEvent
        // after them is dropped too.
        ChartBoostGlu.Init("", "secret");
        ChartBoostGlu.Init("app", null);
        ChartBoostGlu.SendEvent("refused");
        assertEquals(List.of(), Chartboost.calls);
        assertEquals(List.of(), CBAnalytics.events);
    }
}
