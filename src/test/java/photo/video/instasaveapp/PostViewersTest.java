package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.album.AlbumFragment;

import com.igsaver.success.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.adapter.ImageItem;

/** The album's full-screen viewer and slideshow; a post's details page. */
@RunWith(RobolectricTestRunner.class)
public class PostViewersTest {
    private static ViewImageActivity viewer(Intent intent) {
        return Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void albumViewerAndSlideshow() throws Exception {
        AlbumFragment.items.clear();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            AlbumFragment.items.add(new ImageItem(StoryViewerTest.jpeg(name, 60, Color.RED, 0).getPath()));
        }
        ViewImageActivity still = viewer(new Intent().putExtra("position", 1));
        ViewPager stillPager = still.findViewById(R.id.pager);
        assertEquals(1, stillPager.getCurrentItem());
        pass(4000);
        assertEquals(1, stillPager.getCurrentItem());

        ViewImageActivity show = viewer(new Intent().putExtra("position", 1).putExtra("play", true));
        ViewPager pager = show.findViewById(R.id.pager);
        pass(3100);
        assertEquals(2, pager.getCurrentItem());
        assertFalse(show.isFinishing());
        pass(3100);
        assertTrue(show.isFinishing());
    }

    @Test
    public void postDetailsShowEmbedPage() {
        for (String name : new String[] {"bob-___abc___-.jpg", "___-abc___-.jpg"}) {
            Intent intent = new Intent().putExtra("filePath", "/sdcard/Pictures/FastSave/" + name);
            IFrameActivity activity = Robolectric.buildActivity(IFrameActivity.class, intent).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/p/abc/"));
        }
    }
}
