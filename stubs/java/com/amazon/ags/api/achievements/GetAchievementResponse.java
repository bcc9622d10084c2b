// Stand-in for Amazon GameCircle's achievement response
// (com.amazon.ags.api.achievements.GetAchievementResponse): an error when there is no achievement.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class GetAchievementResponse extends RequestResponse {
    private final Achievement achievement;

    public GetAchievementResponse(Achievement achievement) {
        super(achievement == null);
        this.achievement = achievement;
    }

    public Achievement getAchievement() {
        return achievement;
    }
}
