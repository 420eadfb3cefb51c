package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MediaItem;

import com.igsaver.success.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The story viewer opened from the main list, its buttons and bars. Also the wallpaper tasks:
 * the main list's menu entry, and the viewer's failure toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoryViewerTest {
    @Before
    public void offline() {
        // Nothing listens here: the main screen's feed brings no promo pages into the list.
        System.setProperty("instasave.backend", "http://127.0.0.1:9");
        Idle.forgetEarlierTests();
    }

    @After
    public void clearBackend() {
        System.clearProperty("instasave.backend");
    }

    /** Writes a small solid JPEG, as a saved picture, into Pictures/FastSave. */
    static File jpeg(String name, int width, int color, long age) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** Starts the main screen over the saved files and waits until its list shows them all. */
    static InstasaveActivity mainScreen(int rows) {
        InstasaveActivity main = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Idle.until(() -> list.getAdapter().getItemCount() == rows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rows, list.getChildCount());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    private static Intent started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void storyViewerFromMainList() throws Exception {
        File tapped = jpeg("bob-___abc___-.jpg", 60, Color.BLUE, 30000);
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/FastSave/clip.mp4");
        video.getParentFile().mkdirs();
        new FileOutputStream(video).close();
        video.setLastModified(System.currentTimeMillis() - 20000);
        jpeg("plain.jpg", 40, Color.GREEN, 10000);

        InstasaveActivity main = mainScreen(3);
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        Intent intent = started(main);
        StoryViewerActivity viewer = Robolectric.buildActivity(StoryViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.jazzy_pager);
        assertEquals(1, viewer.currentPosition);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(tapped.getPath(), StoryViewerActivity.stories.get(viewer.currentPosition).path);

        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = started(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        viewer.findViewById(R.id.btnRepost).performClick();
        Intent repost = started(viewer);
        assertEquals(RepostActivity.class.getName(), repost.getComponent().getClassName());
        assertEquals(tapped.getPath(), repost.getStringExtra("filePath"));
        viewer.findViewById(R.id.btnInfo).performClick();
        Intent info = started(viewer);
        assertEquals(IFrameActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(tapped.getPath(), info.getStringExtra("filePath"));

        viewer.findViewById(R.id.btnSetWallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> viewer.getString(R.string.wallpaper_set).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(60, wallpaper.getWidth());

        View page = viewer.findViewById(R.id.jazzy_pager);
        tap(page);
        assertEquals(View.GONE, viewer.findViewById(R.id.rlTop).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.llBottom).getVisibility());
        tap(page);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.rlTop).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llBottom).getVisibility());

        pager.setCurrentItem(0, false);
        viewer.findViewById(R.id.btnInfo).performClick();
        assertEquals(viewer.getString(R.string.post_info_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainListMenuSetsWallpaper() throws Exception {
        jpeg("pic.jpg", 60, Color.BLUE, 0);
        InstasaveActivity main = mainScreen(1);
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
        Idle.until(() -> main.getString(R.string.wallpaper_set).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(60, wallpaper.getWidth());
    }

    /** As on a device, where the bitmap is written out: no bitmap (a missing picture) fails. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        @Override
        protected int setBitmap(Bitmap image, Rect crop, boolean backup, int which) {
            if (image == null) {
                throw new NullPointerException();
            }
            return super.setBitmap(image, crop, backup, which);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DeviceWallpaperManager.class)
    public void wallpaperOfMissingPictureFails() {
        File gone = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave/gone.jpg");
        StoryViewerActivity.stories = new ArrayList<>();
        StoryViewerActivity.stories.add(new MediaItem(gone.getPath(), false));
        StoryViewerActivity viewer = Robolectric.buildActivity(StoryViewerActivity.class).setup().get();
        viewer.findViewById(R.id.btnSetWallpaper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> viewer.getString(R.string.unable_set_wallpaper).equals(ShadowToast.getTextOfLatestToast()));
    }
}
