/*
 * Starts the main screen with storage write permission granted, waits for its file list, then
 * drives the help button and the dialogs it opens. Starts within one test share the app's stored
 * state. That is how the walkthrough test tells a first launch from a second, and how the notice
 * test sees the notice only once. Dialog checks read ShadowDialog's latest and shown dialogs, so
 * each assertion depends on which dialog opened most recently.
 */
package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.igsaver.success.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The help dialog, the first-launch walkthrough and the Android 10 notice. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen (storage access granted) and waits until its files are listed. */
    private InstasaveActivity start() {
        // Granted before the activity is built, so it lists files instead of asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        // Waits until ivInfo and btnDownloaded differ in visibility, one shown and one hidden.
        // settle then gives remaining background work 300 ms to post its results.
        Idle.until(() -> activity.findViewById(R.id.ivInfo).getVisibility() != activity.findViewById(R.id.btnDownloaded).getVisibility());
        Idle.settle();
        return activity;
    }

    /** Taps the help button, then the entry id in its dialog; returns the dialog. */
    private Dialog help(InstasaveActivity activity, int id) {
        activity.findViewById(R.id.btnHowTo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks an entry in the dialog the help button just opened.
        dialog.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void walkthroughOnFirstLaunchOnly() {
        start();
        assertEquals(DemoPagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second start in the same test launches no walkthrough.
        start();
        assertNull(shadowOf(app).getNextStartedActivity());

        DemoPagerActivity demo = Robolectric.buildActivity(DemoPagerActivity.class).setup().get();
        demo.findViewById(R.id.btnDone).performClick();
        assertTrue(demo.isFinishing());
    }

    @Test
    public void helpDialogEntries() {
        InstasaveActivity activity = start();
        // Drops the walkthrough start queued by start(), so each getNextStartedActivity below sees
        // only what a help entry launched.
        shadowOf(app).clearNextStartedActivities();

        // How to use closes the help dialog and opens the walkthrough.
        assertFalse(help(activity, R.id.tvHowToUse).isShowing());
        assertEquals(DemoPagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        help(activity, R.id.tvDemoVideo);
        VideoView video = ShadowDialog.getLatestDialog().findViewById(R.id.demoVideoView);
        // The demo video plays from the raw resource, addressed by an android.resource URI built
        // from the package name and resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.demo_video, shadowOf(video).getVideoURIString());

        help(activity, R.id.tvMessage);
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        assertEquals("instagram.com", message.getData().getHost());

        help(activity, R.id.tvEmail);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Email goes through a chooser wrapping a SENDTO intent whose data is a bare mailto: with
        // no address.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());

        // Below Android 10 there is no demo video entry.
        activity.sdkVersion = 28;
        activity.findViewById(R.id.btnHowTo).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvDemoVideo).getVisibility());
    }

    @Test
    public void androidTenNoticeShowsOnce() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave");
        // Both calls must return true, so neither the folder nor the file may already exist.
        assertTrue(dir.mkdirs() && new File(dir, "a.jpg").createNewFile());

        start();
        // Fails while both LoadFilesTasks of the first start (onCreate and onResume) show it.
        assertEquals("notices shown", 1, notices());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.android_ten_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The notice counts as closed only once the click's posted work has run on the main
        // looper.
        Idle.until(() -> !notice.isShowing());

        start();
        // getShownDialogs keeps the dialogs from both starts, so a count still at 1 means the
        // second start showed no notice.
        assertEquals("notices shown", 1, notices());
    }

    private long notices() {
        // Counts every AlertDialog shown, whatever its text, so any other alert would also raise
        // the count.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }
}
