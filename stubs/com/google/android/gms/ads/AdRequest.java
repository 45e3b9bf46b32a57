// Stand-in for Google Mobile Ads' AdRequest (the ad network can't be had here): it carries
// nothing, since the stand-in network always has the same blank ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
