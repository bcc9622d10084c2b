// Stand-in for Flurry's old static ads API (com.flurry.android.FlurryAds): the ad server's fill per
// ad space (which a caller gives), fetching and displaying full-screen video ads; it reports to the
// listener that is set at the time, on the main looper.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAds {
    /** How many ads each ad space can still fill; none until a caller gives some. */
    public static final Map<String, Integer> fill = new HashMap<>();

    private static final Set<String> fetched = new HashSet<>();

    private static FlurryAdListener listener;

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        Integer left = fill.get(adSpace);
        final boolean received = left != null && left > 0;
        if (received) {
            fill.put(adSpace, left - 1);
            fetched.add(adSpace);
        }
        report(new Runnable() {
            @Override
            public void run() {
                if (received) {
                    listener.spaceDidReceiveAd(adSpace);
                } else {
                    listener.spaceDidFailToReceiveAd(adSpace);
                }
            }
        });
    }

    /** Plays the fetched ad to the end. */
    public static void displayAd(Context context, final String adSpace, ViewGroup viewGroup) {
        final boolean shown = fetched.remove(adSpace);
        report(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    listener.onRenderFailed(adSpace);
                    return;
                }
                listener.onAdOpened(adSpace);
                if (listener != null) {
                    listener.onVideoCompleted(adSpace);
                }
                if (listener != null) {
                    listener.onAdClosed(adSpace);
                }
            }
        });
    }

    private static void report(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        });
    }
}
