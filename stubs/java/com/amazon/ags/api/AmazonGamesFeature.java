// Stand-in for Amazon GameCircle's features (com.amazon.ags.api.AmazonGamesFeature).
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Whispersync, Achievements, Leaderboards
}
