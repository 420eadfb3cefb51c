package com.zbrains;

import java.util.ArrayList;

/**
 * A promo page from the feed: its texts, icon, link, picture (path) and slides.
 */
public class MediaRecord {
    /**
     * As filled by MediaLoadTask, the text fields are never null and slides is never null.
     */
    public String title;
    public String description;
    public String buttonText;
    public String iconUrl;
    public String link;
    public String path;
    public ArrayList<DrawableSlide> slides;
}
