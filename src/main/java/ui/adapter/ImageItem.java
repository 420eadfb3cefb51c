package ui.adapter;

/**
 * A saved picture in the album grid.
 */
public class ImageItem {
    /**
     * The file path of the picture on disk. Selections and removals match items by object, not by
     * this path.
     */
    public String path;

    public ImageItem(String path) {
        this.path = path;
    }
}
