/*
 * Stand-in for the ads library's request, built with a test device as CapService builds it. No ad
 * is loaded, so the request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
