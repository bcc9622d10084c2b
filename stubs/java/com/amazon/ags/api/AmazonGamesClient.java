// Stand-in for Amazon GameCircle's client (com.amazon.ags.api.AmazonGamesClient): hands out the
// service clients at once and reports the service ready (or not ready) on the main looper.
package com.amazon.ags.api;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {
    /** Null: the service becomes ready; else it answers not ready with this status. A caller may set it. */
    public static AmazonGamesStatus notReadyStatus;
    /** What the last initialize was given. */
    public static EnumSet<AmazonGamesFeature> features;
    public static PopUpLocation popUpLocation;
    public static Context context;

    private static AmazonGamesClient instance;
    private final AchievementsClient achievements = new AchievementsClient();
    private final LeaderboardsClient leaderboards = new LeaderboardsClient();
    private final ProfilesClient profiles = new ProfilesClient();
    private final WhisperSyncClient whisperSync = new WhisperSyncClient();

    public static AmazonGames initialize(Application application, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> gameFeatures) {
        context = application;
        features = gameFeatures;
        instance = new AmazonGamesClient();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (notReadyStatus == null) {
                callback.onServiceReady();
            } else {
                callback.onServiceNotReady(notReadyStatus);
            }
        });
        return instance;
    }

    public static AmazonGames getInstance() {
        return instance;
    }

    public AchievementsClient getAchievementsClient() {
        return achievements;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboards;
    }

    public ProfilesClient getProfilesClient() {
        return profiles;
    }

    public WhisperSyncClient getWhisperSyncClient() {
        return whisperSync;
    }

    public void setPopUpLocation(PopUpLocation location) {
        popUpLocation = location;
    }
}
