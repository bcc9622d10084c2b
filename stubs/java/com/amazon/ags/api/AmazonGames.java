// Stand-in for Amazon GameCircle's client interface (com.amazon.ags.api.AmazonGames).
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

public interface AmazonGames {
    AchievementsClient getAchievementsClient();

    LeaderboardsClient getLeaderboardsClient();

    ProfilesClient getProfilesClient();

    WhisperSyncClient getWhisperSyncClient();

    void setPopUpLocation(PopUpLocation location);
}
