// Stand-in for AdColony 1.9 (com.jirbo.adcolony.AdColony): the app's configuration, its zones' ads
// (the ad server's state, which a caller fills) and the V4VC listeners that rewards are reported to.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    /** A zone's rewarded video as the ad server has it. */
    public static class Zone {
        public String name;
        public int amount;
        public int plays;
        public int cap;

        public Zone(String name, int amount, int plays, int cap) {
            this.name = name;
            this.amount = amount;
            this.plays = plays;
            this.cap = cap;
        }
    }

    /** Zones that have an ad, by zone id; none until a caller gives one. */
    public static final Map<String, Zone> ads = new HashMap<>();

    /** The app id and the zone ids given to configure; null before it. */
    public static String[] configured;

    public static boolean paused;

    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<>();

    public static void configure(Activity activity, String clientOptions, String... appIdThenZoneIds) {
        configured = appIdThenZoneIds;
    }

    public static void pause() {
        paused = true;
    }

    public static void resume(Activity activity) {
        paused = false;
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.remove(listener);
    }
}
