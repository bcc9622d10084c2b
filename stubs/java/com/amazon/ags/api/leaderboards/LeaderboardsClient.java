// Stand-in for Amazon GameCircle's leaderboards client
// (com.amazon.ags.api.leaderboards.LeaderboardsClient): each leaderboard's scores by player alias
// live in a static map that a caller may fill; it keeps no time or friends, so every valid filter
// reads the same scores.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    /** Leaderboard id to player alias to best score. */
    public static final Map<String, Map<String, Long>> scores = new HashMap<>();
    public static LeaderboardFilter lastFilter;
    public static int overlaysShown;

    /** Keeps the local player's best score. */
    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData) {
        if (ProfilesClient.player == null) {
            return new AGResponseHandle<>(new SubmitScoreResponse(true));
        }
        Map<String, Long> board = scores.computeIfAbsent(leaderboardId, id -> new HashMap<>());
        board.merge(ProfilesClient.player.getAlias(), score, Math::max);
        return new AGResponseHandle<>(new SubmitScoreResponse(false));
    }

    /** An error without a filter or without a score of the local player; the rank counts better scores. */
    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter,
            Object... userData) {
        lastFilter = filter;
        Map<String, Long> board = scores.get(leaderboardId);
        Long mine = filter == null || board == null || ProfilesClient.player == null ? null
                : board.get(ProfilesClient.player.getAlias());
        if (mine == null) {
            return new AGResponseHandle<>(new GetPlayerScoreResponse(true, 0, 0));
        }
        int rank = 1;
        for (long other : board.values()) {
            if (other > mine) {
                rank++;
            }
        }
        return new AGResponseHandle<>(new GetPlayerScoreResponse(false, rank, mine));
    }

    public void showLeaderboardsOverlay(Object... userData) {
        overlaysShown++;
    }
}
