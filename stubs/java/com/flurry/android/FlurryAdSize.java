// Stand-in for Flurry's ad sizes (com.flurry.android).
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
