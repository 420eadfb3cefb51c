package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.data.CaptionDatabase;
import com.igsaver.success.R;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Reposting a saved picture with the username tag drawn on it and its caption copied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepostTest {
    @Before
    public void forgetEarlierTests() {
        Idle.forgetEarlierTests();
    }

    private static RepostActivity open(String path) {
        Intent intent = new Intent().putExtra("filePath", path);
        return Robolectric.buildActivity(RepostActivity.class, intent).setup().get();
    }

    private static String text(RepostActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void repostWithTagAndCaption() throws Exception {
        File original = StoryViewerTest.jpeg("bob-___abc___-.jpg", 60, Color.BLUE, 0);
        new CaptionDatabase(RuntimeEnvironment.getApplication()).saveCaption("hello", "abc");
        RepostActivity activity = open(original.getPath());
        assertEquals("bob", text(activity, R.id.tvUsername));
        assertEquals("hello", text(activity, R.id.tvCaption));

        activity.findViewById(R.id.ivTagTopRight).performClick();
        activity.findViewById(R.id.btnRepost).performClick();
        Intent[] shared = new Intent[1];
        Idle.until(() -> (shared[0] = shadowOf(activity).getNextStartedActivity()) != null);
        File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        assertEquals("com.instagram.android", shared[0].getPackage());
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName(), temp),
                shared[0].getParcelableExtra(Intent.EXTRA_STREAM));
        // The copy has the light (white) tag in its top-right corner; elsewhere it is the blue picture.
        Bitmap tagged = BitmapFactory.decodeStream(new FileInputStream(temp));
        assertTrue(Color.red(tagged.getPixel(tagged.getWidth() - 2, 1)) > 200);
        assertTrue(Color.red(tagged.getPixel(1, tagged.getHeight() - 2)) < 50);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.pre_caption) + "bob\nhello",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.ivTagRemove).performClick();
        activity.findViewById(R.id.btnRepost).performClick();
        Uri stream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName(), original), stream);
    }

    @Test
    public void usernameAndCaptionFromFileName() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave");
        RepostActivity plain = open(new File(dir, "alice_12.jpg").getPath());
        assertEquals("alice", text(plain, R.id.tvUsername));
        assertEquals("", text(plain, R.id.tvCaption));
        assertEquals("a_b", text(open(new File(dir, "a_b-c.jpg").getPath()), R.id.tvUsername));
    }
}
