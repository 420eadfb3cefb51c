package photo.video.instasaveapp;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zbrains.MediaRecord;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

/**
 * The application: holds the shared HTTP client, the promo pages read from the feed and the
 * interstitial ad.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, which runs before any activity, so getInstance is non-null for every
     * screen.
     */
    private static MyApplication instance;
    /** Promo pages of the last feed read; null until MediaLoadTask delivers them. */
    public ArrayList<MediaRecord> pages;
    private int nextPageIndex;
    private OkHttpClient httpClient;
    private InterstitialAd interstitialAd;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpClient = new OkHttpClient();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** Returns the cached pages one after another, starting again after the last. */
    public MediaRecord nextPage() {
        // The pages list must be set and non-empty; an empty list divides by zero. The modulo
        // keeps an index from a longer earlier list in range: index 5 with 3 pages reads page 2.
        MediaRecord page = pages.get(nextPageIndex % pages.size());
        nextPageIndex = (nextPageIndex + 1) % pages.size();
        return page;
    }

    /** Shows the interstitial if one is loaded; returns whether it was shown. */
    public boolean showInterstitialAd() {
        return showInterstitialAdWithCallback(new AdListener() {
        });
    }

    /** Like showInterstitialAd; when the ad is shown, listener.onAdClosed() runs after it closes. */
    public boolean showInterstitialAdWithCallback(AdListener listener) {
        // When no ad is loaded, nothing is shown and the listener is never called, so callers must
        // go on by themselves on false.
        if (!interstitialAd.isLoaded()) {
            return false;
        }
        // This replaces any earlier listener, so only the most recent caller's onAdClosed runs.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad before handing back to the caller.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                listener.onAdClosed();
            }
        });
        interstitialAd.show();
        return true;
    }
}
