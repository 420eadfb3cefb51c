/*
 * Lists the .jpg pictures from two fixed external-storage folders in a three-column grid. From
 * there the user can view, share, repost, delete or set a picture as wallpaper, or hand pictures
 * to an external locker app. onCreateView scans the folders on a background thread into the static
 * items list, then builds the ImageAdapter over that same list and registers this fragment as its
 * click and long-click listener. The action dialog, the options menu and the back key switch
 * between a default menu group and an edit-mode group, and each path that leaves edit mode also
 * clears the adapter's selection. Deletions run in inner AsyncTasks that remove files off the main
 * thread and update the adapter afterwards.
 */
package app.album;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.adapter.ImageAdapter;
import ui.adapter.ImageItem;
import ui.adapter.SpaceItemDecoration;

import com.data.AppUtils;
import com.google.android.gms.ads.AdView;
import com.igsaver.success.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import photo.video.instasaveapp.AppHelper;
import photo.video.instasaveapp.IFrameActivity;
import photo.video.instasaveapp.MyApplication;
import photo.video.instasaveapp.MyDownloadsActivity;
import photo.video.instasaveapp.RepostActivity;
import photo.video.instasaveapp.ViewImageActivity;

public class AlbumFragment extends Fragment implements ImageAdapter.ItemActionListener, ImageAdapter.OnItemLongClickListener {
    /**
     * Static reference, reassigned each time onCreateView runs, so it points at the fragment whose
     * view was created last.
     */
    public static AlbumFragment currentInstance;
    /**
     * Static list shared by this fragment, the adapter built over it and WallpaperTask, which
     * reads paths from it by position; it is cleared and refilled whenever the view is created.
     */
    public static ArrayList<ImageItem> items = new ArrayList<>();
    private ImageAdapter adapter;
    TextView emptyView;
    Context context;
    Menu menu;
    private AdView adView;
    /**
     * True while the edit-mode menu group is shown; onCreateOptionsMenu uses it to pick the
     * visible group and the back-key listener uses it to decide whether to consume the key.
     */
    private boolean editMode;
    /**
     * Position passed to the last showActionMenu call; onActivityResult removes this entry when a
     * single picture was moved to the locker without a multi-selection.
     */
    private int selectedPosition;

    private RecyclerView recyclerView;
    /**
     * Records which hide option was chosen; onActivityResult drops pictures from the list only
     * when this is true, since the other option keeps a copy.
     */
    private boolean cutMode;


    public AlbumFragment() {
    }

    /**
     * Relies on emptyView having been found in onCreateView.
     */
    private void updateEmptyView() {
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(R.string.saved_pictures_will_be_listed_here);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons launch the same intent action with the same paths and differ only in the doCut
     * extra; the result returns to onActivityResult under request code 215, and a launch that
     * throws shows the locker-unavailable notice instead.
     */
    private void showHideDialog(final ArrayList<String> list) {

        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        View delDialog = getActivity().getLayoutInflater().inflate(R.layout.delete_dialog, null);
        TextView title = delDialog.findViewById(R.id.textView1);
        title.setTypeface(AppUtils.typeface);


        title.setText(getString(R.string.hide_options));
        TextView message = delDialog.findViewById(R.id.tv_dialogText);
        message.setText(getString(R.string.choose_option_to_hide));
        message.setTypeface(AppUtils.typeface);


        dialog.setContentView(delDialog);
        ((TextView) delDialog.findViewById(R.id.tvDelete)).setText(R.string.move);
        ((TextView) delDialog.findViewById(R.id.tvCancel)).setText(R.string.keep_copy);


        delDialog.findViewById(R.id.rlDelete).setOnClickListener(v -> {
            // Set before launching so that onActivityResult, which runs later, knows the pictures
            // were moved and must leave the list.
            cutMode = true;
            Intent i = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");
            i.putExtra("doCut", cutMode);
            i.putExtra("type", "insta_pics");
            i.putStringArrayListExtra(Intent.EXTRA_STREAM, list);
            try {
                startActivityForResult(i, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(MyDownloadsActivity.instance);
            }

            dialog.dismiss();
        });

        delDialog.findViewById(R.id.rlCancel).setOnClickListener(v -> {
            cutMode = false;
            Intent i = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");
            i.putExtra("doCut", cutMode);
            i.putExtra("type", "insta_pics");
            i.putStringArrayListExtra(Intent.EXTRA_STREAM, list);
            try {
                startActivityForResult(i, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(MyDownloadsActivity.instance);
            }

            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Removal goes through the adapter, so it updates both the shared list and the grid; any
     * exception is ignored and the empty view is refreshed either way.
     */
    public void removeAt(int position) {
        try {
            adapter.removeItem(position);
        } catch (Exception ignored) {
        }
        updateEmptyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only a successful result for request 215 is handled; a cancelled locker screen leaves
        // the list, selection and edit mode untouched.
        if (requestCode == 215 && resultCode == Activity.RESULT_OK) {
            if (cutMode) {
                ArrayList<ImageItem> selectedItems = adapter.getSelectedItems();
                // A multi-selection takes priority; otherwise the single picture from the action
                // menu is removed, e.g. choosing Move on item 4 removes items.get(4).
                if (selectedItems.size() > 0) {
                    items.removeAll(selectedItems);
                } else {
                    items.remove(selectedPosition);

                }
            }
            // Leaves edit mode and restores the default menu group whether the pictures were moved
            // or copied.
            editMode = false;
            this.menu.setGroupVisible(R.id.defaultMenu, true);
            this.menu.setGroupVisible(R.id.editedMenu, false);
            adapter.clearSelection();
            updateEmptyView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openViewer(int position) {
        Intent i = new Intent(context, ViewImageActivity.class);
        i.putExtra("position", position);
        startActivity(i);
        if (MyDownloadsActivity.instance != null)
            MyDownloadsActivity.instance.showInterstitial();
    }

    @Override
    public void showActionMenu(final int position) {
        selectedPosition = position;


        // The array index is the value of which in the switch below, so reordering entries
        // requires reordering the cases too.
        CharSequence[] menu_array = {
                getString(R.string.details),
                getString(R.string.share),
                "Repost",
                getString(R.string.delete),
                getString(R.string.set_as_wallpaper),
                getString(R.string.hide_into_locker),
                getString(R.string.multiple_selection)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.take_action);
        builder.setItems(menu_array, (dialog, which) -> {
            switch (which) {
                case 0:
                    String filePath = items.get(position).path;
                    // Details only opens for files whose name contains the "___-" marker; any
                    // other file gets a toast and nothing is launched.
                    if (new File(filePath).getName().lastIndexOf("___-") < 0) {
                        Toast.makeText(context, R.string.post_info_not_available, Toast.LENGTH_LONG).show();
                        break;
                    }

                    Intent intent = new Intent(context, IFrameActivity.class);
                    intent.putExtra("filePath", filePath);
                    startActivity(intent);

                    MyDownloadsActivity.instance.showInterstitial();

                    break;
                case 1: //Share
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    File file = new File(items.get(position).path);
                    // The FileProvider authority is the package name, so a provider declared with
                    // that authority must exist or getUriForFile throws.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName(), file));
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.cancel)));
                    break;

                case 2:
                    Intent repostIntent = new Intent(context, RepostActivity.class);
                    repostIntent.putExtra("filePath", items.get(position).path);
                    startActivity(repostIntent);
                    break;
                case 3: //Delete
                    // The delete runs only after the user confirms, and then on the thread pool so
                    // file I/O stays off the main thread.
                    AppHelper.confirmDelete(MyDownloadsActivity.instance, () -> new DeleteSingleTask(position).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR));
                    break;
                case 4:
                    new WallpaperTask(AlbumFragment.this, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 5: {
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(items.get(position).path);
                    // The hide dialog is shown only when that package is installed; otherwise a
                    // promotion dialog is shown and nothing is sent.
                    if (!AppHelper.isPackageInstalled("smart.calculator.gallerylock", context.getPackageManager())) {
                        AppUtils.showLockerPromoDialog(MyDownloadsActivity.instance);
                    } else showHideDialog(list);
                    break;
                }
                case 6:
                    menu.setGroupVisible(R.id.defaultMenu, false);
                    menu.setGroupVisible(R.id.editedMenu, true);
                    editMode = true;
                    // Enters edit mode with the tapped position passed to the adapter, whereas the
                    // options-menu path passes -1.
                    adapter.startEditMode(position, 0);
                    break;
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests options-menu callbacks, and keeps the application context for toasts, intents
        // and FileProvider calls made after this point.
        setHasOptionsMenu(true);
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.view_album, menu);
        // Stored so other handlers can toggle the menu groups; they rely on this method having run
        // first.
        this.menu = menu;

        // When the menu is rebuilt, group visibility is restored from editMode, so edit mode
        // survives a menu recreation.
        if (!editMode) {
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
        } else {
            menu.setGroupVisible(R.id.defaultMenu, false);
            menu.setGroupVisible(R.id.editedMenu, true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.tab_myimages, viewGroup, false);
        currentInstance = this;

        adView = rootView.findViewById(R.id.adView);
        // The ad view stays hidden until an ad loads, when the listener below makes it visible.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The list is static and outlives the view, so without this clear a recreated view would
        // append every picture a second time.
        items.clear();
        emptyView = rootView.findViewById(R.id.tvLoading);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(5);
        recyclerView.addItemDecoration(itemDecoration);


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                String InstaSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InstaSave";
                String FastSave = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/FastSave";
                // The first folder comes from the public Pictures directory and the second from
                // the storage root plus a fixed subpath; a folder that does not exist is skipped.
                String[] arrPath = new String[]{InstaSavePath, FastSave};
                for (String path : arrPath) {
                    File f = new File(path);
                    File[] filesInThisDirectory = null;
                    if (f.exists())
                        filesInThisDirectory = f.listFiles(pathname -> pathname.getName().endsWith(".jpg"));
                    if (filesInThisDirectory == null) continue;
                    //Sort files by last modified date
                    Arrays.sort(filesInThisDirectory, (o1, o2) -> Long.valueOf(o1.lastModified()).compareTo(o2.lastModified()));
                    for (File file : filesInThisDirectory) {
                        // Items are added on the background thread before any adapter exists, so
                        // nothing observes the list while it grows.
                        items.add(new ImageItem(file.getAbsolutePath()));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (context == null) return;
                // Reversal puts the last-scanned folder first, each folder newest first: folder
                // one with a1 (time 1) and a2 (time 5), then folder two with b1 (time 3), scans as
                // a1, a2, b1 and displays as b1, a2, a1.
                if (!items.isEmpty()) Collections.reverse(items);
                // The adapter wraps the same static list rather than a copy, which is why adapter
                // removals change items directly.
                adapter = new ImageAdapter(getActivity(), items);
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 3);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
                adapter.setItemActionListener(AlbumFragment.this);
                adapter.setItemLongClickListener(AlbumFragment.this);
                updateEmptyView();

                super.onPostExecute(aVoid);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Ad view callbacks follow the fragment lifecycle here and in onPause and onResume; the
        // null checks cover calls made before onCreateView assigned the view.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.item_play:
                // Slideshow needs at least one picture; the viewer receives only a play flag, not
                // a position.
                if (items.size() < 1) {
                    AppUtils.showToast(context, getString(R.string.there_is_no_item_play));
                    return true;
                }

                i = new Intent(context, ViewImageActivity.class);
                i.putExtra("play", true);
                startActivity(i);
                break;
            // Enters edit mode only when there is something to select, swapping the menu groups
            // before telling the adapter.
            case R.id.item_edit:
                if (items.size() < 1) {
                    Toast.makeText(getActivity(), R.string.there_is_no_item, Toast.LENGTH_SHORT).show();
                    return true;
                }
                menu.setGroupVisible(R.id.defaultMenu, false);
                menu.setGroupVisible(R.id.editedMenu, true);
                editMode = true;
                adapter.startEditMode(-1, 0);
                break;

            case R.id.item_selectall:
                adapter.selectAll();
                break;

            case R.id.item_hide:
                // Hiding from edit mode uses the selected paths; an empty selection returns early
                // with a toast.
                final ArrayList<String> list = adapter.getSelectedPaths();
                if (list.isEmpty()) {
                    Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (!AppHelper.isPackageInstalled("smart.calculator.gallerylock", context.getPackageManager())) {
                    AppUtils.showLockerPromoDialog(MyDownloadsActivity.instance);
                } else showHideDialog(list);

                break;

            case R.id.item_cancel:
                editMode = false;
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
                adapter.clearSelection();
                break;

            case R.id.item_delete:
                // The selection is captured now, so the confirmation callback deletes exactly
                // these items even if the selection changes while the dialog is open.
                final ArrayList<ImageItem> selectedItems = adapter.getSelectedItems();
                if (selectedItems.size() < 1) {
                    Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }
                AppHelper.confirmDelete(MyDownloadsActivity.instance, () ->
                        new DeleteTask(selectedItems).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR));

                break;

            case R.id.item_share:
                ArrayList<String> selectedPaths = adapter.getSelectedPaths();
                if (selectedPaths.size() < 1) {
                    Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "Fastsave pictures share");
                shareIntent.setType("image/jpeg");
                // Each selected path becomes a content URI through the same FileProvider authority
                // used for single shares.
                ArrayList<Uri> selectedUris = new ArrayList<>();
                for (String path : selectedPaths) {
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName(), new File(path));
                    selectedUris.add(uri);
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
                i = Intent.createChooser(shareIntent, getString(R.string.share));
                startActivity(i);
                break;

            case R.id.item_rate:
                // Tries the store app's market scheme first and falls back to the web page when no
                // activity can handle it.
                try {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    startActivity(i);
                }
                break;
        }
        // Early returns above report the item as handled; every other case ends here and also
        // passes the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) adView.resume();

        // The root view must be focusable and focused to receive key events, so this is reapplied
        // on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key-up leaves edit mode and consumes the key; outside edit mode it
                // returns false so the activity handles back as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (!editMode) return false;
                    editMode = false;
                    menu.setGroupVisible(R.id.defaultMenu, true);
                    menu.setGroupVisible(R.id.editedMenu, false);
                    adapter.clearSelection();
                    return true;
                }
                return false;
            }
        });
        super.onResume();
    }

    /**
     * Deletes a list of pictures behind a horizontal progress dialog whose maximum is the item
     * count; onPreExecute creates the dialog before any progress update can arrive.
     */
    class DeleteTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<ImageItem> items;
        /**
         * Collects the items whose files are gone afterwards, so onPostExecute removes only those.
         */
        ArrayList<ImageItem> deleted = new ArrayList<>();
        ProgressDialog progressDialog;

        public DeleteTask(ArrayList<ImageItem> items) {
            this.items = items;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int totalFile = 0;
            for (ImageItem imageItem : items) {
                File deletedFile = new File(imageItem.path);
                // A file that was already gone also counts as deleted, so it is still removed from
                // the media store and, on the UI thread, from the list.
                if (deletedFile.delete() || !deletedFile.exists()) {
                    deleted.add(imageItem);
                    AppUtils.removeFromMediaStore(context, deletedFile, "image/*");

                }
                // Progress advances once per item whether or not its delete succeeded: for 3 items
                // where one file stays, the bar reaches 3 while deleted holds 2.
                publishProgress(++totalFile);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Everything here is inside a try block, so an exception skips the remaining steps
                // silently.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Edit mode is left, the selection cleared and the default menu group restored
                // after every batch delete.
                editMode = false;
                // The adapter removes the deleted items from the shared list; files that could not
                // be deleted stay listed.
                adapter.removeItems(deleted);
                updateEmptyView();
                adapter.clearSelection();
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
                MyApplication.getInstance().showInterstitialAd();

            } catch (Exception ignored) {
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {

            // The dialog is attached to the downloads activity's static instance rather than to
            // getActivity().
            progressDialog = new ProgressDialog(MyDownloadsActivity.instance);
            progressDialog.setTitle(R.string.delete);
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(items.size());
            super.onPreExecute();
        }
    }

    /**
     * Deletes the one picture at a position captured when the action dialog was used;
     * doInBackground reads items.get(position), so the list must still hold that entry at that
     * index.
     */
    class DeleteSingleTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        int position;
        /**
         * Set only when the file no longer exists after the attempt; onPostExecute removes the
         * entry only in that case.
         */
        boolean deleted;


        public DeleteSingleTask(int pos) {
            position = pos;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ImageItem imageItem = items.get(position);
            File deletedFile = new File(imageItem.path);
            // A file that was already missing counts as deleted, as in DeleteTask.
            if (deletedFile.delete() || !deletedFile.exists()) {
                deleted = true;
                AppUtils.removeFromMediaStore(context, new File(imageItem.path), "image/*");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Only the adapter removes the entry here, once its file is gone; the background
                // step does not touch the list.
                if (adapter != null && deleted) adapter.removeItem(position);
                updateEmptyView();
            } catch (Exception ignored) {
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {

            // Unlike DeleteTask, this dialog uses the fragment's own activity and its maximum is
            // 1.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }
    }


}
