/*
 * Stand-in for the ads library's interstitial ad (not served by any registry here), with the members
 * CapService and HelpActivity call, under the names they call. No ad is ever loaded: a() (is loaded)
 * is always false, so b() (show) is never reached, and a request loads nothing.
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

    /** Is an ad loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }

    public void loadAd(AdRequest request) {
    }
}
