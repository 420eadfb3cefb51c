package app.adapter;

import com.zbrains.MediaRecord;

/**
 * One entry of the main screen's list: a saved file, or a promo page (isPage, with its record).
 */
public class MediaItem {
    public String path;
    public boolean isPage;
    /**
     * Null for saved files. MediaListAdapter tells promo pages apart by this field, not by isPage.
     */
    private MediaRecord record;

    public MediaItem(String path, boolean isPage) {
        this.path = path;
        this.isPage = isPage;
    }

    public void setRecord(MediaRecord record) {
        this.record = record;
    }

    public MediaRecord getRecord() {
        return record;
    }
}
