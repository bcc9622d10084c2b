/*
 * Checks how AmazonGameCircleGlu handles each script call against the GameCircle client classes,
 * whose static state is reset before every test. Results reach the scripts as UnitySendMessage
 * calls; sent() reads them back from the Unity log tag after idling the main looper, and returns
 * only those newer than its last look. Init comes first: it reports the client ready, picks
 * features from a code, and starts a WhisperSync download whose request is recorded first, so Sync
 * requests follow from index 1.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileRequest;
import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.constants.whispersync.ConflictStrategy;
import com.nordanix.android.magnet.ActivityWithIntentsUPA;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** The Unity scripts' calls into AmazonGameCircleGlu on the started game, answered by the GameCircle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameCircleTest {
    private Activity game;
    /**
     * Number of Unity messages already returned, so each sent() yields only the newer ones.
     */
    private int seen;

    @Before
    public void startGame() {
        AchievementsClient.achievements.clear();
        LeaderboardsClient.scores.clear();
        // A signed-in player named Ann is the default; tests set it to null for the case with no
        // player.
        ProfilesClient.player = new Player("Ann");
        WhisperSyncClient.cloudData = new HashMap<>();
        WhisperSyncClient.cloudIsNewer = false;
        WhisperSyncClient.previousData = null;
        WhisperSyncClient.requests.clear();
        AmazonGamesClient.notReadyStatus = null;
        game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup().get();
    }

    /** The UnitySendMessage calls since the last look, once the main looper has run. */
    private List<String> sent() {
        ShadowLooper.idleMainLooper();
        List<String> all = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            all.add(item.msg);
        }
        // seen moves to the end of the current list, so the next call starts after these messages.
        List<String> news = all.subList(seen, all.size());
        seen = all.size();
        return news;
    }

    private void init(int features) {
        AmazonGameCircleGlu.Init("GC", features);
        // Every Init, first or repeated, must answer with exactly one ready message.
        assertEquals(List.of("GC.onAmazonGamesClientServiceReady(true)"), sent());
    }

    @Test
    public void initSyncsWithTheCloudFirstOnTheFirstRunOnly() {
        // Code 6 enables every feature and the pop-up starts at bottom left; this first run writes
        // HAS_DATA and its sync resolves conflicts to the cloud.
        init(6);
        assertEquals(EnumSet.allOf(AmazonGamesFeature.class), AmazonGamesClient.features);
        assertEquals(PopUpLocation.BOTTOM_LEFT, AmazonGamesClient.popUpLocation);
        assertTrue(game.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("HAS_DATA", false));
        assertEquals(ConflictStrategy.AUTO_RESOLVE_TO_CLOUD, WhisperSyncClient.requests.get(0).getConflictStrategy());

        // Once HAS_DATA is set the sync has no conflict strategy; codes 4, 2 and 1 give
        // Whispersync with leaderboards, Whispersync with achievements, and Whispersync alone.
        init(4);
        assertNull(WhisperSyncClient.requests.get(1).getConflictStrategy());
        assertEquals(EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Leaderboards), AmazonGamesClient.features);
        init(2);
        assertEquals(EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements), AmazonGamesClient.features);
        init(1);
        assertEquals(EnumSet.of(AmazonGamesFeature.Whispersync), AmazonGamesClient.features);
    }

    @Test
    public void achievementsAreQueriedUpdatedAndReset() {
        AchievementsClient.achievements.put("a1", new Achievement("First", 40, true, false));
        AchievementsClient.achievements.put("a2", new Achievement("Second", 100, false, true));
        init(6);
        AmazonGameCircleGlu.GetAchivementPercentileComplete("a1");
        AmazonGameCircleGlu.IsAchievementHidden("a1");
        AmazonGameCircleGlu.IsAchievementUnlocked("a1");
        // An unknown id sends no message, which is why four queries yield three messages.
        AmazonGameCircleGlu.IsAchievementUnlocked("unknown");
        assertEquals(List.of("GC.onGetAchivementPercentileComplete(40.0)", "GC.onAchievementHiddenComplete(true)",
                "GC.onAchievementUnlockedComplete(false)"), sent());

        // Progress 100 unlocks a1; an unknown id reports false.
        AmazonGameCircleGlu.UpdateProgress("a1", 100f);
        AmazonGameCircleGlu.IsAchievementUnlocked("a1");
        AmazonGameCircleGlu.UpdateProgress("unknown", 5f);
        assertEquals(List.of("GC.onUpdateProgressComplete(true)", "GC.onAchievementUnlockedComplete(true)",
                "GC.onUpdateProgressComplete(false)"), sent());

        // Resets send no message; resetting one achievement leaves the other unlocked, while
        // resetting all also sets progress back to 0.
        AmazonGameCircleGlu.ResetAchievement("a1");
        assertFalse(AchievementsClient.achievements.get("a1").isUnlocked());
        assertTrue(AchievementsClient.achievements.get("a2").isUnlocked());
        AmazonGameCircleGlu.ResetAchievements();
        assertFalse(AchievementsClient.achievements.get("a2").isUnlocked());
        assertEquals(0f, AchievementsClient.achievements.get("a2").getProgress(), 0f);
        assertEquals(List.of(), sent());
    }

    @Test
    public void scoresAreSubmittedAndReadUnderEachFilterName() {
        // With Bob at 500 and Cy at 50, the player's 100 ranks 2; the later 80 does not replace
        // the 100.
        LeaderboardsClient.scores.put("lb", new HashMap<>(Map.of("Bob", 500L, "Cy", 50L)));
        init(6);
        AmazonGameCircleGlu.SubmitScore("lb", 100);
        AmazonGameCircleGlu.SubmitScore("lb", 80);
        assertEquals(List.of("GC.onSubmitScoreComplete(true)", "GC.onSubmitScoreComplete(true)"), sent());
        // Each filter is accepted by its enum name, and that filter reaches the client.
        for (LeaderboardFilter filter : LeaderboardFilter.values()) {
            AmazonGameCircleGlu.GetLBRank("lb", filter.name());
            AmazonGameCircleGlu.GetLBScore("lb", filter.name());
            assertEquals(filter, LeaderboardsClient.lastFilter);
            assertEquals(List.of("GC.onGetLBRankComplete(2)", "GC.onGetLBScoreComplete(100)"), sent());
        }
        // A name that is not an enum constant sends nothing, and lastFilter reads null.
        AmazonGameCircleGlu.GetLBRank("lb", "global_day");
        assertNull(LeaderboardsClient.lastFilter);
        assertEquals(List.of(), sent());

        // With no player signed in, a submit reports false.
        ProfilesClient.player = null;
        AmazonGameCircleGlu.SubmitScore("lb", 900);
        assertEquals(List.of("GC.onSubmitScoreComplete(false)"), sent());
    }

    @Test
    public void playerNameIsEmptyWithoutASignedInPlayer() {
        init(6);
        AmazonGameCircleGlu.GetPlayerName();
        ProfilesClient.player = null;
        AmazonGameCircleGlu.GetPlayerName();
        // Without a player the name is sent empty.
        assertEquals(List.of("GC.onGetPlayerNameComplete(Ann)", "GC.onGetPlayerNameComplete()"), sent());
    }

    @Test
    public void overlaysShowAndPopUpCodesMapToLocations() {
        init(6);
        // The overlay counters are static and not reset in setup, so they are read before and
        // compared after.
        int achievements = AchievementsClient.overlaysShown, leaderboards = LeaderboardsClient.overlaysShown;
        AmazonGameCircleGlu.ShowAchievementsOverlay();
        AmazonGameCircleGlu.ShowLeaderboardsOverlay();
        assertEquals(achievements + 1, AchievementsClient.overlaysShown);
        assertEquals(leaderboards + 1, LeaderboardsClient.overlaysShown);

        // Codes 0 to 7: 1 is bottom centre, 3 bottom right, 4 top centre, 5 top left, 6 top right,
        // and 0, 2 and 7 give bottom left.
        PopUpLocation[] expected = { PopUpLocation.BOTTOM_LEFT, PopUpLocation.BOTTOM_CENTER, PopUpLocation.BOTTOM_LEFT,
                PopUpLocation.BOTTOM_RIGHT, PopUpLocation.TOP_CENTER, PopUpLocation.TOP_LEFT, PopUpLocation.TOP_RIGHT,
                PopUpLocation.BOTTOM_LEFT };
        for (int code = 0; code < expected.length; code++) {
            AmazonGameCircleGlu.SetPopUpLocation(code);
            assertEquals(expected[code], AmazonGamesClient.popUpLocation);
        }
    }

    @Test
    public void syncUploadsWithItsDescriptionKeptForTheNextCall() throws Exception {
        // Sync uploads the files in the files directory, here one save.
        Files.write(new File(game.getFilesDir(), "save.dat").toPath(), "level 3".getBytes());
        init(6);
        AmazonGameCircleGlu.Sync("Level 3", "PLAYER_SELECT");
        // Empty arguments reuse the previous Sync's description, but the conflict strategy is not
        // carried over.
        AmazonGameCircleGlu.Sync("", "");
        sent();
        SynchronizeMultiFileProgressRequest first = (SynchronizeMultiFileProgressRequest) WhisperSyncClient.requests.get(1);
        SynchronizeMultiFileProgressRequest second = (SynchronizeMultiFileProgressRequest) WhisperSyncClient.requests.get(2);
        assertEquals("Level 3", first.getDescription());
        assertEquals(ConflictStrategy.PLAYER_SELECT, first.getConflictStrategy());
        assertEquals("Level 3", second.getDescription());
        assertNull(second.getConflictStrategy());
        // The cloud copy is keyed by the file's name and holds its bytes.
        assertEquals("level 3", new String(WhisperSyncClient.cloudData.get("save.dat")));
    }

    @Test
    public void newOrRevertedGameDataIsUnpackedAndTheGameRelaunched() throws Exception {
        File save = new File(game.getFilesDir(), "save.dat");
        WhisperSyncClient.cloudData.put("save.dat", "from cloud".getBytes());
        // Newer cloud data on Init is written over save.dat and relaunches the game.
        WhisperSyncClient.cloudIsNewer = true;
        AmazonGameCircleGlu.Init("GC", 6);
        sent();
        assertEquals("from cloud", new String(Files.readAllBytes(save.toPath())));
        assertRelaunched();

        // The first revert runs with no previous data; only the second, once previousData is set,
        // writes the older copy and relaunches.
        AmazonGameCircleGlu.RequestRevert();
        sent();
        WhisperSyncClient.previousData = Map.of("save.dat", "older".getBytes());
        AmazonGameCircleGlu.RequestRevert();
        sent();
        assertEquals("older", new String(Files.readAllBytes(save.toPath())));
        assertRelaunched();
    }

    /**
     * A relaunch is an alarm for the game activity two seconds ahead plus the activity finishing;
     * cancelling the alarm lets the next check find only a newer one.
     */
    private void assertRelaunched() {
        AlarmManager manager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).getNextScheduledAlarm();
        assertEquals(ActivityWithIntentsUPA.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(ShadowSystem.currentTimeMillis() + 2000, alarm.triggerAtTime);
        assertTrue(game.isFinishing());
        manager.cancel(alarm.operation);
    }
}
