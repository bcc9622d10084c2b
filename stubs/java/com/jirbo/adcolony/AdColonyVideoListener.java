// Stand-in for AdColony 1.9's video listener interface (com.jirbo.adcolony).
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
    void onAdColonyVideoStarted();

    void onAdColonyVideoFinished();
}
