/*
 * Stand-in for the ads library's listener, with the callbacks CapService overrides. The ads
 * stand-in never loads an ad, so neither is called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
