// Stand-in for Google Analytics v2's tracker (com.google.analytics.tracking.android.Tracker): keeps
// the hits it would send; a hit that starts a session is marked "start".
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public final List<String> hits = new ArrayList<>();
    private boolean startSession;

    public void setStartSession(boolean startSession) {
        this.startSession = startSession;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hits.add((startSession ? "start " : "") + category + "," + action + "," + label + "," + value);
        startSession = false;
    }
}
