/*
 * Exercises the main screen with the backend address read from the instasave.backend system
 * property. Each test starts offline, pointed at a loopback port where nothing listens, and tests
 * that need answers swap in a MockWebServer. Before each test, Idle.forgetEarlierTests drops the
 * FileProvider roots and EventBus registrations left by earlier tests. saved() creates files with
 * set modification times, so the list order is known in advance. pick() long-presses a row and
 * chooses a menu entry by label, and returnFromDownloads() simulates coming back from
 * MyDownloadsActivity with a chosen showCount.
 */
package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaItem;

import com.igsaver.success.R;
import com.zbrains.MediaRecord;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: the clipboard, the recent list, the action menu, returns, the permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void offline() {
        // Nothing listens here: the feed and the fetch service fail at once.
        System.setProperty("instasave.backend", "http://127.0.0.1:9");
        // Runs before any activity in the test is built, so the new screen registers on a new
        // default EventBus and gets FileProvider roots for this test's storage.
        Idle.forgetEarlierTests();
    }

    @After
    public void clearBackend() {
        // Cleared so the address does not carry into other test classes run in the same JVM.
        System.clearProperty("instasave.backend");
    }

    /**
     * Creates folder/FastSave/name under external storage with the given modification time in
     * milliseconds. The assertion fails if the file already exists or the time cannot be set.
     */
    static File saved(String folder, String name, long time) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/FastSave/" + name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && file.setLastModified(time));
        return file;
    }

    static String title(Dialog dialog) {
        // Reads AppCompat's dialog title view; a dialog without that id gives a
        // NullPointerException here.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void copiedLinkStartsOneDownloadOnStart() throws Exception {
        // Switch on and an empty lastPath, so the copied link counts as new.
        prefs.edit().putBoolean("isEnabled", true).putString("lastPath", "").commit();
        // A story link goes straight to the fetch service, which is on loopback and keeps the
        // download waiting.
        MockWebServer silent = new MockWebServer();
        // NO_RESPONSE keeps each connection open without an answer, so the download never finishes
        // and its progress dialog stays up. Two are queued, one for each of up to two requests.
        for (int i = 0; i < 2; i++) silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        silent.start();
        System.setProperty("instasave.backend", "http://127.0.0.1:" + silent.getPort());
        String link = "https://www.instagram.com/stories/someone/123/";
        // The link sits inside other text, so the app must pick it out.
        copy("Look at this " + link);
        ActivityController<InstasaveActivity> controller = Robolectric.buildActivity(InstasaveActivity.class).setup();
        // lastPath is still empty right after setup; only after the looper clock moves on 600 ms
        // is the link recorded.
        assertEquals("", prefs.getString("lastPath", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(link, prefs.getString("lastPath", null));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing() && progress.findViewById(R.id.btnCancel) != null);

        // The same post with a query parameter, and later plain text with no link, must not change
        // lastPath or show another dialog after a restart.
        copy(link + "?igsh=1");
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        copy("hello");
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(link, prefs.getString("lastPath", null));
        // Counts the dialogs shown across all three resumes: only the first download's progress
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        silent.shutdown();
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    @Test
    public void savedFilesNewestFirstWithFeedPagesAndUpdatePrompt() throws Exception {
        // Even i go to Pictures and odd i to Movies. Times run from 1,000,000 ms for f0 to
        // 7,000,000 ms for f6, so f6 is the newest.
        for (int i = 0; i < 7; i++) {
            saved(i % 2 == 0 ? "Pictures" : "Movies", "f" + i, 1000000L * (i + 1));
        }
        prefs.edit().putBoolean("isDemoOpened", true).commit();
        MockWebServer server = new MockWebServer();
        // Responses are served in order: the first activity reads version 2, the second version 1.
        server.enqueue(new MockResponse().setBody(feed(2)));
        server.enqueue(new MockResponse().setBody(feed(1)));
        server.start();
        System.setProperty("instasave.backend", "http://127.0.0.1:" + server.getPort());
        try {
            InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
            // Nine items are the seven files plus two feed pages; the update dialog arrives
            // separately, so both conditions are awaited.
            Idle.until(() -> activity.mediaList.size() == 9 && ShadowDialog.getLatestDialog() != null);
            ArrayList<String> names = new ArrayList<>();
            for (MediaItem item : activity.mediaList) {
                names.add(new File(item.path).getName());
            }
            // Files come newest first. Of the three pages, page0 sits before f6 and page1 before
            // f1, and page2 is not shown.
            assertEquals("[page0, f6, f5, f4, f3, f2, page1, f1, f0]", names.toString());
            assertEquals(9, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            Dialog update = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.update), title(update));
            // The message is the feed's dialogMessage.
            assertEquals("A newer version is ready", ((TextView) update.findViewById(android.R.id.message)).getText().toString());

            // The second read says version 1, which the app already is: no prompt.
            ShadowDialog.reset();
            InstasaveActivity second = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
            Idle.until(() -> second.mediaList.size() == 9);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Builds the feed JSON with verCode, doUpgrade 0, the update message, and three pages named
     * page0 to page2 with empty slides.
     */
    private static String feed(int verCode) {
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // A comma goes before every page but the first, giving a three-element array.
            pages.append(i > 0 ? "," : "").append("{\"title\":\"T\",\"path\":\"page").append(i).append("\",\"slides\":[]}");
        }
        return "{\"verCode\":" + verCode + ",\"doUpgrade\":0,\"dialogMessage\":\"A newer version is ready\",\"pages\":[" + pages + "]}";
    }

    @Test
    public void actionMenuSharesRepostsHidesAndDeletes() throws Exception {
        // a.jpg is older than b.mp4, so row 0 is b.mp4 and row 1 is a.jpg.
        File jpg = saved("Pictures", "a.jpg", 1000000L);
        File mp4 = saved("Movies", "b.mp4", 2000000L);
        prefs.edit().putBoolean("isDemoOpened", true).commit();
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until both rows are laid out, because pick clicks child views.
        Idle.until(() -> list.getChildCount() == 2);
        // Drops the starts from setup, so the share chooser is the next started activity.
        shadowOf(app).clearNextStartedActivities();

        pick(list, 1, app.getString(R.string.share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a URI naming a.jpg, the file in row 1.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/a.jpg"));

        // Repost is matched as a literal label, not a string resource.
        pick(list, 1, "Repost");
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals(RepostActivity.class.getName(), repost.getComponent().getClassName());
        assertEquals(jpg.getAbsolutePath(), repost.getStringExtra("filePath"));

        String hide = app.getString(R.string.hide_into_locker);
        for (int row = 0; row < 2; row++) {
            // Both rows, photo and video, open the same locker promo, which is dismissed before
            // the next pick.
            pick(list, row, hide);
            Dialog promo = ShadowDialog.getLatestDialog();
            assertEquals("Photo, Video Locker-Calculator", ((TextView) promo.findViewById(R.id.tvTitle)).getText().toString());
            promo.dismiss();
        }

        // Deletes row 0, the video, once the confirm dialog's positive button is pressed.
        pick(list, 0, app.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> activity.mediaList.size() == 1);
        assertTrue(!mp4.exists() && jpg.exists());
        assertEquals(jpg.getAbsolutePath(), activity.mediaList.get(0).path);
        assertEquals(1, list.getAdapter().getItemCount());

        // A download that lands in the second slot while the delete waits to be confirmed.
        File c = saved("Pictures", "c.jpg", 3000000L);
        // c.jpg and d.jpg are both newer than a.jpg.
        File d = saved("Pictures", "d.jpg", 4000000L);
        activity.addNewMedia(c.getAbsolutePath());
        // c now shows in row 1, which the pick below selects for deletion.
        Idle.until(() -> list.getChildCount() == 2);
        pick(list, 1, app.getString(R.string.delete));
        // d arrives before the confirmation and takes index 1. The confirm must still delete c,
        // the file picked, and keep d, which ends at index 1 beside a.jpg.
        activity.addNewMedia(d.getAbsolutePath());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !c.exists());
        assertTrue(d.exists());
        Idle.until(() -> activity.mediaList.size() == 2);
        assertEquals(d.getAbsolutePath(), activity.mediaList.get(1).path);
    }

    /** Long-presses a row and picks the menu entry with that label. */
    private void pick(RecyclerView list, int row, String label) {
        // The row must handle the long press, which opens the action menu as an AlertDialog list.
        assertTrue(list.getChildAt(row).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their toString, so the label must equal the shown text
            // exactly.
            if (label.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                // Runs the work the chosen entry posted before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry carries the label.
        fail("no entry " + label);
    }

    @Test
    public void returnFromDownloadsAsksToRateOrShowsPromo() {
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        // Lets startup work finish, so its dialogs are not taken for those of a return.
        Idle.settle();
        String rateNow = app.getString(R.string.rate_now);
        // With rating still possible, a return at showCount 0 or 2 shows nothing, and one at 1 or
        // 3 asks to rate.
        assertNull(returnFromDownloads(activity, 0));
        assertEquals(rateNow, ((AlertDialog) returnFromDownloads(activity, 1)).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(returnFromDownloads(activity, 2));
        assertEquals(rateNow, ((AlertDialog) returnFromDownloads(activity, 3)).getButton(AlertDialog.BUTTON_POSITIVE).getText());

        MediaRecord page = new MediaRecord();
        page.title = "Promo A";
        page.slides = new ArrayList<>();
        // The application's page list now holds a single promo page.
        MyApplication.getInstance().pages = new ArrayList<>();
        MyApplication.getInstance().pages.add(page);
        // With neverRate set, the return at showCount 3 shows the promo page instead of the rate
        // dialog, and the return at 4 shows nothing.
        prefs.edit().putBoolean("neverRate", true).commit();
        Dialog promo = returnFromDownloads(activity, 3);
        assertEquals("Promo A", ((TextView) promo.findViewById(R.id.tvTitle)).getText().toString());
        assertNull(returnFromDownloads(activity, 4));
        // The return set at 4 left showCount at 5, so each return counts once.
        assertEquals(5, prefs.getInt("showCount", 0));
    }

    private Dialog returnFromDownloads(InstasaveActivity activity, int showCount) {
        prefs.edit().putInt("showCount", showCount).commit();
        ShadowDialog.reset();
        // The downloads menu item must start MyDownloadsActivity for a result. receiveResult
        // delivers RESULT_OK to the request whose intent matches.
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        shadowOf(activity).receiveResult(new Intent(app, MyDownloadsActivity.class), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void refusedStoragePermissionExplainsOrLeadsToSettings() {
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        // Request code 542 with result -1, the platform's PERMISSION_DENIED.
        activity.onRequestPermissionsResult(542, permissions, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_required), title(dialog));
        // Kept to show that the positive button makes a new request instead of leaving the old one
        // as the last.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // The new request reuses code 542.
        assertEquals(542, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        // Without a rationale, the app offers the settings screen instead.
        activity.onRequestPermissionsResult(542, permissions, new int[]{-1});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.perm_denied), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:photo.video.instasaveapp", settings.getDataString());
        // After opening the app's details settings, the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
