// Stand-in for AdColony 1.9's video ad (com.jirbo.adcolony.AdColonyVideoAd): one zone's ad;
// showing it plays it to the end and reports to the listeners on the main looper.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AdColonyVideoAd {
    private final String zoneId;

    /** The default zone: the first zone given to configure. */
    public AdColonyVideoAd() {
        this(AdColony.configured != null && AdColony.configured.length > 1 ? AdColony.configured[1] : null);
    }

    public AdColonyVideoAd(String zoneId) {
        this.zoneId = zoneId;
    }

    private AdColony.Zone zone() {
        return zoneId == null ? null : AdColony.ads.get(zoneId);
    }

    public boolean getV4VCAvailable() {
        return zone() != null;
    }

    public int getV4VCPlayCap() {
        return zone() == null ? 0 : zone().cap;
    }

    public int getV4VCPlays() {
        return zone() == null ? 0 : zone().plays;
    }

    public int getV4VCAmount() {
        return zone() == null ? 0 : zone().amount;
    }

    public String getV4VCName() {
        return zone() == null ? null : zone().name;
    }

    /** Plays the ad and rewards the viewer while the zone's plays are under its cap. */
    public void showV4VC(AdColonyVideoListener listener) {
        play(listener, true);
    }

    public void show(AdColonyVideoListener listener) {
        play(listener, false);
    }

    private void play(final AdColonyVideoListener listener, final boolean v4vc) {
        final AdColony.Zone zone = zone();
        if (zone == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdColonyVideoStarted();
                if (v4vc) {
                    boolean success = zone.plays < zone.cap;
                    zone.plays++;
                    for (AdColonyV4VCListener l : new ArrayList<>(AdColony.v4vcListeners)) {
                        l.onV4VCResult(success, zone.name, zone.amount);
                    }
                }
                listener.onAdColonyVideoFinished();
            }
        });
    }
}
