// Stand-in for Amazon GameCircle's achievements client
// (com.amazon.ags.api.achievements.AchievementsClient): the player's achievements live in a static
// map that a caller may fill.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.RequestResponse;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    /** The game's achievements by id. */
    public static final Map<String, Achievement> achievements = new HashMap<>();
    public static int overlaysShown;

    public AGResponseHandle<GetAchievementResponse> getAchievement(String id, Object... userData) {
        return new AGResponseHandle<>(new GetAchievementResponse(achievements.get(id)));
    }

    /** Progress is a percentage; 100 or more unlocks the achievement and shows it. */
    public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percentComplete, Object... userData) {
        Achievement achievement = achievements.get(id);
        if (achievement != null) {
            achievement.progress = percentComplete;
            if (percentComplete >= 100) {
                achievement.unlocked = true;
                achievement.hidden = false;
            }
        }
        return new AGResponseHandle<>(new UpdateProgressResponse(achievement == null));
    }

    public AGResponseHandle<RequestResponse> resetAchievement(String id, Object... userData) {
        Achievement achievement = achievements.get(id);
        if (achievement != null) {
            achievement.progress = 0;
            achievement.unlocked = false;
        }
        return new AGResponseHandle<>(new RequestResponse(achievement == null));
    }

    public AGResponseHandle<RequestResponse> resetAchievements(Object... userData) {
        for (Achievement achievement : achievements.values()) {
            achievement.progress = 0;
            achievement.unlocked = false;
        }
        return new AGResponseHandle<>(new RequestResponse(false));
    }

    /**
     * Shows nothing in this stub, unlike GameCircle, which opens its achievements overlay; the
     * calls are only counted.
     */
    public void showAchievementsOverlay(Object... userData) {
        overlaysShown++;
    }
}
