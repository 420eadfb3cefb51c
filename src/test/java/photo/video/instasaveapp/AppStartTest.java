/*
 * Builds the launcher activity through a full lifecycle setup and checks that MyApplication's
 * singleton is the application Robolectric created. It then runs the main looper until
 * btnDownloaded is hidden and asserts the empty state: switch off, info text showing demo1, list
 * hidden, spacer visible. Finally, in native graphics mode, it draws the decor view into a bitmap
 * and writes it as a PNG under target.
 */
package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import com.igsaver.success.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app starts as its host starts it: MyApplication from the manifest, then the launcher
 * screen. Also the start command of the README: it leaves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Test
    public void mainScreenComesUpEmpty() throws Exception {
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        TextView infoText = activity.findViewById(R.id.ivInfo);
        Idle.until(() -> activity.findViewById(R.id.btnDownloaded).getVisibility() == View.GONE);

        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_compat2)).isChecked());
        assertEquals(activity.getString(R.string.demo1), infoText.getText().toString());
        assertEquals(View.VISIBLE, infoText.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extraSpacingView).getVisibility());

        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view; in native graphics mode, draw fills it
        // with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory; if the target folder is missing,
        // opening the stream throws.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
