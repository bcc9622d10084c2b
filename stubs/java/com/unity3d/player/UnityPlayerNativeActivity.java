// Stand-in for the Unity engine's native launcher activity. The real one is a NativeActivity,
// which cannot load under Robolectric, so this one is the plain UnityPlayerActivity.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
