// Stand-in for AdColony 1.9's V4VC (video for virtual currency) reward listener (com.jirbo.adcolony).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onV4VCResult(boolean success, String currencyName, int amount);
}
