/*
 * Stand-in for the ads library's request: new AdRequest.Builder().b(testDevice).build(), as
 * CapService builds it. No ad is loaded, so the request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /** Adds a test device id. */
        public Builder b(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
