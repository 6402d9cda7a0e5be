/*
 * Stand-in for the ads library's interstitial ad (not served by any registry here), with the members
 * CapService and HelpActivity call. No ad is ever loaded: isLoaded() is always false, so show() is
 * never reached, and a request loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void loadAd(AdRequest request) {
    }
}
