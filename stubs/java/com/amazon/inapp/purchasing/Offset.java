// Stand-in for Amazon In-App Purchasing v1: where a purchase updates request starts.
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return Integer.toString(position);
    }
}
