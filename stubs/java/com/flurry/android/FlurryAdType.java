// Stand-in for Flurry's ad types (com.flurry.android).
package com.flurry.android;

public enum FlurryAdType {
}
