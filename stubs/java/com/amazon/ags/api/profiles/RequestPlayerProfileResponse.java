// Stand-in for Amazon GameCircle's profile response
// (com.amazon.ags.api.profiles.RequestPlayerProfileResponse): an error when nobody is signed in.
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerProfileResponse extends RequestResponse {
    private final Player player;

    public RequestPlayerProfileResponse(Player player) {
        super(player == null);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
