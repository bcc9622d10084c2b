/*
 * Checks the game's start under Robolectric. The manifest's Application is GluMagnetApplication
 * and exposes itself as instance. The launcher activity sets UnityPlayer.currentActivity and
 * broadcasts group-play joined and left messages to one package. Its finish only takes effect
 * after the main looper runs. A second test shows that, for either game screen class, finishing an
 * older copy leaves a newer one running until pausePlayerManuallyAndQuit makes it finish.
 */
package com.nordanix.android.magnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.unity3d.player.UnityPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the game: Android creates the Application from the manifest, then the launcher
 * activity, and takes it through resume. With -Drobolectric.logging=stdout it prints the game's log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void launchesTheGame() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GluMagnetApplication);
        assertSame(RuntimeEnvironment.getApplication(), GluMagnetApplication.instance);

        ActivityController<ActivityWithIntentsUPA> game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
        ActivityWithIntentsUPA activity = game.get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("GROUPPLAY GAMER JOINED", lastBroadcast().getAction());
        // The joined broadcast is addressed to a single package rather than sent to all receivers.
        assertEquals("com.samsung.groupcast", lastBroadcast().getPackage());

        game.pause();
        // Pausing sends the matching left broadcast.
        assertEquals("GROUPPLAY GAMER LEFT", lastBroadcast().getAction());

        int sent = broadcasts().size();
        activity.finish();
        // finish sends exactly one more broadcast.
        assertEquals(sent + 1, broadcasts().size());
        // The activity is not finishing yet; the actual finish waits for the main looper.
        assertTrue(!activity.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOlderGameScreenFinishesItselfAndLeavesTheNewerOneToQuit() throws Exception {
        // The same steps run for both screen classes.
        for (Class<? extends Activity> screen : List.of(ActivityWithIntentsUPA.class, ActivityWithIntentsUPNA.class)) {
            ActivityController<? extends Activity> older = Robolectric.buildActivity(screen).setup();
            ActivityController<? extends Activity> newer = Robolectric.buildActivity(screen).setup();
            older.get().finish();
            ShadowLooper.idleMainLooper();
            assertTrue(older.get().isFinishing());
            assertFalse(newer.get().isFinishing());
            // The older screen is taken through destroy, so only the newer one is left when
            // quitting.
            older.pause().stop().destroy();
            // The method is found by name, so one loop covers both classes.
            screen.getMethod("pausePlayerManuallyAndQuit").invoke(null); // GluMagnet.quitGameProperly's call
            ShadowLooper.idleMainLooper();
            assertTrue(screen.getSimpleName(), newer.get().isFinishing());
        }
    }

    /**
     * Every Intent the application has broadcast so far, oldest first.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = broadcasts();
        // Assumes at least one broadcast was sent.
        return sent.get(sent.size() - 1);
    }
}
