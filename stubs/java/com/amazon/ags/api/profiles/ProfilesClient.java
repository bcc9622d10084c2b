// Stand-in for Amazon GameCircle's profiles client (com.amazon.ags.api.profiles.ProfilesClient):
// the signed-in player lives in a static field that a caller may fill (null: nobody signed in).
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGResponseHandle;

public class ProfilesClient {
    public static Player player = new Player("Player");

    public AGResponseHandle<RequestPlayerProfileResponse> getLocalPlayerProfile(Object... userData) {
        return new AGResponseHandle<>(new RequestPlayerProfileResponse(player));
    }
}
