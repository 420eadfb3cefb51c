// Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener).
// The stand-in ads never load, so these are never called by them.
package com.google.android.gms.ads;

/** Ad callbacks that callers override. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
