// Stand-in for the game's native code behind com.nordanix.android.magnet.GluJNI: logs every call
// with its arguments under the tag "GameNative".
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.nordanix.android.magnet.GluJNI", isInAndroidSdk = false)
public class ShadowGluJNI {
    @Implementation
    protected static void channelCreationCallback(char[] name, int result) {
        GameNative.log("channelCreationCallback", name, result);
    }

    @Implementation
    protected static void channelEmptyCallback() {
        GameNative.log("channelEmptyCallback");
    }

    @Implementation
    protected static void channelInfoCallback(char[] name, char[] owner, int userCount, int hasPassword, int maxUserCount) {
        GameNative.log("channelInfoCallback", name, owner, userCount, hasPassword, maxUserCount);
    }

    @Implementation
    protected static void channelUserCountCallback(int userCount) {
        GameNative.log("channelUserCountCallback", userCount);
    }

    @Implementation
    protected static void getUserMetadataCallback(char[] metadata) {
        GameNative.log("getUserMetadataCallback", (Object)metadata);
    }

    @Implementation
    protected static void jniTestCallback(byte[] byteArr, char[] charArr) {
        GameNative.log("jniTestCallback", byteArr, charArr);
    }

    @Implementation
    protected static void joinFailedCallback(char[] name) {
        GameNative.log("joinFailedCallback", (Object)name);
    }

    @Implementation
    protected static void magnetAvailability(boolean isOkay) {
        GameNative.log("magnetAvailability", isOkay);
    }

    @Implementation
    protected static void magnetInvalid() {
        GameNative.log("magnetInvalid");
    }

    @Implementation
    protected static void onIncomingRawPacket(byte[] b, char[] who) {
        GameNative.log("onIncomingRawPacket", b, who);
    }

    @Implementation
    protected static void userInfoCallback(char[] name, int num, char[] disp, char[] version, int isMM, int apiVersion) {
        GameNative.log("userInfoCallback", name, num, disp, version, isMM, apiVersion);
    }
}
