// Stand-in for the Chartboost SDK's entry point (com.chartboost.sdk.Chartboost): keeps, in order,
// the calls it was given.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
    private static final Chartboost shared = new Chartboost();
    /** Each call as "name(arguments)", in order. */
    public static final List<String> calls = new ArrayList<>();
    public static Activity activity;

    public static Chartboost sharedChartboost() {
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        Chartboost.activity = activity;
        calls.add("onCreate(" + appId + "," + appSignature + ")");
    }

    public void onStart(Activity activity) {
        Chartboost.activity = activity;
        calls.add("onStart()");
    }

    public void startSession() {
        calls.add("startSession()");
    }

    public void onDestroy(Activity activity) {
        calls.add("onDestroy()");
    }
}
