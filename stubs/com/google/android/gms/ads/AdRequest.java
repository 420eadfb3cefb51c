// Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest). It carries nothing.
package com.google.android.gms.ads;

/** An ad request; the stand-in ad views ignore it. */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
