// Stand-in for the game's native code behind com.nordanix.android.GluGServeCallback: logs every
// call under the tag "GameNative"; the game is never paused.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.nordanix.android.GluGServeCallback", isInAndroidSdk = false)
public class ShadowGluGServeCallback {
    @Implementation
    protected static void javaToNativeSendMessage(int messageID, int value) {
        GameNative.log("javaToNativeSendMessage", messageID, value);
    }

    @Implementation
    protected static void javaToNativeSocialNetwork(int networkType, int event, int maskOrIndex, byte[] valueData, char[][] friendData) {
        GameNative.log("javaToNativeSocialNetwork", networkType, event, maskOrIndex, valueData, friendData);
    }

    @Implementation
    protected static int isGamePaused() {
        GameNative.log("isGamePaused");
        return 0;
    }
}
