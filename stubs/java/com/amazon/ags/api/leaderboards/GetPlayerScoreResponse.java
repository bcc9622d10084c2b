// Stand-in for Amazon GameCircle's player score response
// (com.amazon.ags.api.leaderboards.GetPlayerScoreResponse).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final int rank;
    private final long scoreValue;

    public GetPlayerScoreResponse(boolean error, int rank, long scoreValue) {
        super(error);
        this.rank = rank;
        this.scoreValue = scoreValue;
    }

    public int getRank() {
        return rank;
    }

    public long getScoreValue() {
        return scoreValue;
    }
}
