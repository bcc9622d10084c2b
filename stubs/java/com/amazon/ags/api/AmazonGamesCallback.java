// Stand-in for Amazon GameCircle's service callback (com.amazon.ags.api.AmazonGamesCallback).
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady();

    void onServiceNotReady(AmazonGamesStatus status);
}
