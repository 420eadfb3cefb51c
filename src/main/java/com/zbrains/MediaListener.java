package com.zbrains;

import java.util.ArrayList;

/**
 * Receives the promo pages once MediaLoadTask has read the feed.
 */
public interface MediaListener {
    /**
     * Called on the main thread, and only when the whole feed was read.
     */
    void onMediaLoaded(ArrayList<MediaRecord> pages);
}
