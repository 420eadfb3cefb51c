package app.adapter;

/**
 * Holds the listener through which the main screen's list asks for a file's action menu.
 */
public class ImageAdapter {
    /**
     * Implemented by the main screen; position indexes the MediaListAdapter's current items.
     */
    public interface ItemActionListener {
        void showActionMenu(int position);
    }
}
