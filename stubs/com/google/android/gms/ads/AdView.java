// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView).
// It is a stand-in: no ad service is rebuilt, so it never loads or shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot that stays hidden: loadAd never loads anything, so the listener is never called. */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden, unlike the real AdView, which is visible.
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
