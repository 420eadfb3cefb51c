/*
 * Robolectric tests of the downloads screen that drive AlbumFragment through its real views. They
 * create picture files with chosen modification times, open MyDownloadsActivity, wait with Idle
 * until the grid has laid out the expected number of rows, then act through long presses, the
 * options menu, dialogs and key events. Edit mode is judged from the fragment's menu, and
 * selection from each row's check overlay.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.igsaver.success.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import photo.video.instasaveapp.Idle;
import photo.video.instasaveapp.MyDownloadsActivity;

/** The downloads screen, its grid of saved pictures, the action menu and edit mode. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the album lists; files created here are what the grid shows.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave");
    private MyDownloadsActivity activity;
    private RecyclerView grid;
    private TextView emptyText;

    @Before
    public void forgetEarlierTests() {
        Idle.forgetEarlierTests();
    }

    /** Saves a picture file with the given time. */
    private File save(String name, long time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // Fails at once if the file already exists or its time cannot be set, since the order
        // checks depend on these times.
        assertTrue(file.createNewFile() && file.setLastModified(time));
        return file;
    }

    /** Opens the screen and waits until the grid shows rows pictures. */
    private void open(int rows) {
        activity = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        // The grid and its adapter may appear only after later main-thread work, so the lookup
        // waits for both.
        Idle.until(() -> activity.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter() != null);
        grid = activity.findViewById(R.id.recycler_view);
        emptyText = activity.findViewById(R.id.tvLoading);
        // getChildCount counts laid-out rows; with rows 0 this returns as soon as the grid exists.
        Idle.until(() -> grid.getChildCount() == rows);
    }

    private String path(int position) {
        return AlbumFragment.items.get(position).path;
    }

    private boolean checked(int position) {
        // Reads the check overlay ImageAdapter shows for selected items; the row must be laid out,
        // or the holder lookup gives null.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.vCheck).getVisibility() == View.VISIBLE;
    }

    private boolean editing() {
        // Edit mode swaps the menu, showing select-all and hiding edit, so both are checked.
        return AlbumFragment.currentInstance.menu.findItem(R.id.item_selectall).isVisible()
                && !AlbumFragment.currentInstance.menu.findItem(R.id.item_edit).isVisible();
    }

    private void confirmDelete() {
        // The latest dialog must be the delete confirmation; its message is checked before
        // pressing the positive button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_delete_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Long-presses a grid row and picks entry which of the action menu. */
    private void action(int position, int which, int label) {
        grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The long-press menu has seven entries; index and label together pin the entry, so a
        // reordering fails here.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(app.getString(label), list.getAdapter().getItem(which).toString());
        list.performItemClick(null, which, which);
    }

    @Test
    public void gridNewestFirstAndActionMenu() throws Exception {
        File old = save("old.jpg", 1000000);
        File newest = save("newest.jpg", 3000000);
        File middle = save("middle.jpg", 2000000);
        save("clip.mp4", 4000000);
        open(3);
        // Times 3000000, 2000000 and 1000000 give newest, middle, old; the .mp4, though newest of
        // all, is not listed, hence three rows.
        assertEquals(Arrays.asList(newest.getPath(), middle.getPath(), old.getPath()),
                Arrays.asList(path(0), path(1), path(2)));
        assertEquals(View.GONE, emptyText.getVisibility());

        // Multiple selection: edit mode with that picture chosen; back leaves it.
        action(1, 6, R.string.multiple_selection);
        Idle.until(() -> checked(1));
        assertTrue(editing());
        assertFalse(checked(0));
        View root = AlbumFragment.currentInstance.getView();
        // The back key on the fragment's root view must be reported handled and leave edit mode.
        assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        Idle.until(() -> !checked(1));
        assertFalse(editing());

        // Delete asks first, then removes the file and its row.
        action(0, 3, R.string.delete);
        confirmDelete();
        // After confirming, the file goes and the grid drops to two rows in the same order.
        Idle.until(() -> !newest.exists() && grid.getChildCount() == 2);
        assertEquals(Arrays.asList(middle.getPath(), old.getPath()), Arrays.asList(path(0), path(1)));
        assertEquals(View.GONE, emptyText.getVisibility());
    }

    @Test
    public void editModeSelectAllShareDelete() throws Exception {
        File first = save("first.jpg", 1000000);
        File second = save("second.jpg", 2000000);
        open(2);

        // The edit menu item enters edit mode and cancel leaves it again.
        shadowOf(activity).clickMenuItem(R.id.item_edit);
        assertTrue(editing());
        shadowOf(activity).clickMenuItem(R.id.item_cancel);
        assertFalse(editing());

        shadowOf(activity).clickMenuItem(R.id.item_edit);
        shadowOf(activity).clickMenuItem(R.id.item_selectall);
        Idle.until(() -> checked(0) && checked(1));
        shadowOf(activity).clickMenuItem(R.id.item_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // second.jpg (time 2000000) comes before first.jpg (1000000): the grid's newest-first
        // order, not the order of saving, as FileProvider content URIs.
        assertEquals(Arrays.asList(uri(second), uri(first)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.item_delete);
        confirmDelete();
        // Deleting every item empties the grid, shows the empty text and ends edit mode.
        Idle.until(() -> !first.exists() && !second.exists() && emptyText.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.saved_pictures_will_be_listed_here), emptyText.getText().toString());
        assertFalse(editing());
    }

    @Test
    public void noPicturesShowsEmptyTextAndNothingToPlay() {
        open(0);
        assertEquals(app.getString(R.string.saved_pictures_will_be_listed_here), emptyText.getText().toString());
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        // Play with no pictures shows a toast and starts no activity.
        shadowOf(activity).clickMenuItem(R.id.item_play);
        assertEquals(app.getString(R.string.there_is_no_item_play), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Uri uri(File file) {
        // Builds the same content URI the share intent holds, with the package name as authority.
        return FileProvider.getUriForFile(app, app.getPackageName(), file);
    }
}
