package ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.igsaver.success.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The album grid. It shows the list it is given (the same object the caller keeps, so removals by
 * either side are seen by both). A tap opens the viewer, or in edit mode toggles the item's
 * selection; a long press asks for the action menu.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    public interface ItemActionListener {
        void openViewer(int position);
    }

    public interface OnItemLongClickListener {
        void showActionMenu(int position);
    }

    private final Activity activity;
    /**
     * This is the caller's list, not a copy. Removals here change the caller's view of the items,
     * and the reverse holds too.
     */
    private final ArrayList<ImageItem> items;
    /** Selected items, kept by object so that removals do not shift the selection. */
    private final HashSet<ImageItem> selected = new HashSet<>();
    private boolean editMode;
    private ItemActionListener itemActionListener;
    private OnItemLongClickListener longClickListener;

    public ImageAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItemActionListener(ItemActionListener listener) {
        itemActionListener = listener;
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /** Enters multi-select with the item at position chosen; -1 chooses none. */
    public void startEditMode(int position, int unused) {
        editMode = true;
        selected.clear();
        if (position >= 0) selected.add(items.get(position));
        notifyDataSetChanged();
    }

    public void selectAll() {
        // This adds to the selection without entering edit mode, so taps only toggle once edit
        // mode is on.
        selected.addAll(items);
        notifyDataSetChanged();
    }

    /** Drops the selection and leaves edit mode. */
    public void clearSelection() {
        editMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    /** The selected items in list order, as a new list. */
    public ArrayList<ImageItem> getSelectedItems() {
        ArrayList<ImageItem> result = new ArrayList<>();
        // Walking the list rather than the set gives list order and drops selected items no longer
        // in the list.
        for (ImageItem item : items) {
            if (selected.contains(item)) result.add(item);
        }
        return result;
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (ImageItem item : getSelectedItems()) paths.add(item.path);
        return paths;
    }

    public void removeItem(int position) {
        // The removed object also leaves the selection, so it cannot come back through selectAll
        // or getSelectedItems.
        selected.remove(items.remove(position));
        notifyItemRemoved(position);
    }

    /** Removes the given items from the list if they are still there, and redraws the grid. */
    public void removeItems(ArrayList<ImageItem> removed) {
        // ImageItem has no equals, so items are matched by identity. A new ImageItem with the same
        // path removes nothing.
        items.removeAll(removed);
        selected.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageItem item = items.get(position);
        Glide.with(activity).load(new File(item.path)).into(holder.image);
        holder.check.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View check;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivImage);
            check = view.findViewById(R.id.vCheck);
            view.setOnClickListener(v -> {
                // The position is NO_POSITION while a removal is still being laid out; taps and
                // presses in that window are ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                if (editMode) {
                    ImageItem item = items.get(position);
                    // This toggles the item: remove returns false when the item was not selected,
                    // and the item is then added.
                    if (!selected.remove(item)) selected.add(item);
                    notifyItemChanged(position);
                } else {
                    // The item action listener must be set before the grid takes taps outside edit
                    // mode.
                    itemActionListener.openViewer(position);
                }
            });
            view.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return false;
                longClickListener.showActionMenu(position);
                // Returning true consumes the long press, so no tap follows it. The long-click
                // listener must be set before the grid takes long presses.
                return true;
            });
        }
    }
}
