/*
 * Stand-in for the ads library's interstitial ad (not served by any registry here), with the members
 * CapService and HelpActivity call, under the names they call. No ad is ever loaded: a() (is loaded)
 * is always false, so b() (show) is never reached and loadAd only remembers the request.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Is an ad loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
