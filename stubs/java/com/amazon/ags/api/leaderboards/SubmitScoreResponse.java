// Stand-in for Amazon GameCircle's submit response
// (com.amazon.ags.api.leaderboards.SubmitScoreResponse).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    public SubmitScoreResponse(boolean error) {
        super(error);
    }
}
