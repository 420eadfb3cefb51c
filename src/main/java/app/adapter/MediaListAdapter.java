/*
 * Shows MediaItem entries in a RecyclerView and routes taps by whether an entry carries a
 * MediaRecord, not by its isPage flag. The activity supplies the list, and setItems swaps it and
 * redraws every row. Each holder gets its listeners once, and they look up the holder's current
 * position at tap time, so they stay correct when the holder is rebound to another entry.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.data.AppUtils;
import com.igsaver.success.R;

import java.io.File;
import java.util.ArrayList;

import photo.video.instasaveapp.InstasaveActivity;

/**
 * The main screen's horizontal list of saved files and promo pages. A tap on a file opens the
 * viewer, a long press its action menu; a tap on a promo page opens its promo dialog.
 */
public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.Holder> {
    private final InstasaveActivity activity;
    private ArrayList<MediaItem> items;
    private ImageAdapter.ItemActionListener actionListener;

    public MediaListAdapter(InstasaveActivity activity, ArrayList<MediaItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Replaces the whole list, so notifyDataSetChanged is needed; without it, visible rows would
     * keep showing the old entries' images.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Must be set before any long press on a saved file, because the long-press handler calls it
     * without a null check.
     */
    public void setActionListener(ImageAdapter.ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            MediaItem item = items.get(position);
            if (item.getRecord() != null) {
                AppUtils.showPromoDialog(activity, item.getRecord());
            } else {
                activity.openStoryViewer(position);
            }
        });
        // For a promo page this returns false, so the press is not consumed and no action menu
        // opens.
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (items.get(position).getRecord() != null) {
                return false;
            }
            actionListener.showActionMenu(position);
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MediaItem item = items.get(position);
        if (item.getRecord() != null) {
            Glide.with(activity).load(item.getRecord().path).into(holder.image);
        } else {
            // For a video Glide shows a frame of it.
            Glide.with(activity).load(new File(item.path)).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View view) {
            super(view);
            // The root of item_media must itself be an ImageView, or this cast fails.
            image = (ImageView) view;
        }
    }
}
