// Stand-in for the Chartboost SDK's analytics (com.chartboost.sdk.Analytics.CBAnalytics): keeps the
// events it was given.
package com.chartboost.sdk.Analytics;

import java.util.ArrayList;
import java.util.List;

public class CBAnalytics {
    private static final CBAnalytics shared = new CBAnalytics();
    public static final List<String> events = new ArrayList<>();

    public static CBAnalytics sharedAnalytics() {
        return shared;
    }

    public void trackEvent(String eventName) {
        events.add(eventName);
    }
}
