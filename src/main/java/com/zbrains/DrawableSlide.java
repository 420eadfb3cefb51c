package com.zbrains;

/**
 * One slide of a promo dialog: a drawable of the app, or a picture from the feed (imageUrl set).
 */
public class DrawableSlide {
    /**
     * 0 for slides from the feed. SlideAdapter uses it only when imageUrl is null.
     */
    public int drawable;
    public String imageUrl;

    public DrawableSlide(int drawable) {
        this.drawable = drawable;
    }
}
