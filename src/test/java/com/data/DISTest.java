/*
 * Tests DIS, the service that stores download items, end to end under Robolectric. A MockWebServer
 * answers every request through the answer function each test sets; DIS runs by building the
 * service with an intent and calling startCommand, and services the app starts itself are taken
 * from the shadow application and run the same way. The tests check files under the external
 * Pictures and Movies folders, the notification, cancelling by broadcast, and the hand-off of a
 * failed item to DownloadManager with its record in FS.downloadRecords.
 */
package com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.igsaver.success.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import app.download.StoryDownloader;

import backend.BackendServer;

import photo.video.instasaveapp.FS;
import photo.video.instasaveapp.Idle;
import photo.video.instasaveapp.InstasaveActivity;

/** DIS saves a found post's files into the FastSave folders. */
@RunWith(RobolectricTestRunner.class)
public class DISTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Set by each test before requests arrive; the dispatcher calls it on the server's thread.
     */
    private Function<RecordedRequest, MockResponse> answer;
    private final Context app = RuntimeEnvironment.getApplication();
    private final File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures/FastSave");

    @Before
    public void setUp() throws Exception {
        Idle.forgetEarlierTests();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.apply(request);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadItem item(String path, boolean isVideo) {
        // The name is u-___ plus the path without its slash, so /ok.jpg gives u-___ok.jpg.
        return new DownloadItem(server.url(path).toString(), "u-___" + path.substring(1), isVideo, "page");
    }

    private static void startDis(Intent intent) {
        // create, then one startCommand with start id 1.
        Robolectric.buildService(DIS.class, intent).create().startCommand(0, 1);
    }

    private void runStartedDis(int count) {
        for (int i = 0; i < count; i++) {
            // Waits for the next service the app started, then runs it; count is how many such
            // starts are expected.
            Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            startDis(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    private Intent intentFor(DownloadItem... items) {
        return new Intent(app, DIS.class).putParcelableArrayListExtra("listSources", new ArrayList<>(Arrays.asList(items)));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void storyLinkThroughTheBackendEndsAsSavedFiles() throws Exception {
        String story = server.url("/stories/u/ST/").toString();
        String page = "<meta property='og:image' content='" + server.url("/2.jpg") + "'><meta property='og:image' content='"
                + server.url("/3.jpg") + "'><meta property='og:url' content='" + story + "'><meta property='profile:username' content='u'>";
        // Story pages get the HTML with og tags; every other path answers "bytes of" plus its
        // path, so each saved file shows which address it came from.
        answer = request -> new MockResponse().setBody(request.getPath().startsWith("/stories/") ? page : "bytes of " + request.getPath());
        BackendServer backend = BackendServer.start(0, null);
        System.setProperty("instasave.backend", "http://127.0.0.1:" + backend.getPort());
        try {
            InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
            Idle.settle(); // the screen's own scans of the still empty folders
            activity.progressDialog = new Dialog(activity);
            // A shown dialog that the run must dismiss, checked at the end.
            activity.progressDialog.show();
            // As the screen's startDownload does; the backend reads the story page's tags.
            new StoryDownloader(activity, story).start();
            // Each address the backend finds is posted, and so handed to DIS, on its own.
            runStartedDis(2);
            // A video found afterwards goes to Movies/FastSave.
            EventBus.getDefault().post(new ArrayList<>(Arrays.asList(item("/1.mp4", true))));
            // Only the video's own start is expected here.
            runStartedDis(1);

            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // Two story pictures plus the video make three rows.
            Idle.until(() -> list.getAdapter().getItemCount() == 3);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertFalse(activity.progressDialog.isShowing());
            // The two images of one story are numbered u_1 and u_2 in page order.
            assertEquals("bytes of /2.jpg", new String(Files.readAllBytes(new File(pictures, "u_1-___ST___-.jpg").toPath())));
            assertEquals("bytes of /3.jpg", new String(Files.readAllBytes(new File(pictures, "u_2-___ST___-.jpg").toPath())));
            // The video keeps its item name under Movies/FastSave.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/FastSave/u-___1.mp4").isFile());
            // The first notification must carry the download title.
            Notification done = shadowOf(notifications()).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.download_title), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            // In finally so a failed assertion still clears the property and stops the backend.
            System.clearProperty("instasave.backend");
            backend.stop();
        }
    }

    @Test
    public void cancelDeletesThePartialFile() {
        // 400 KB at 1 KB per 50 ms: far longer than Idle waits, so only a cancel ends it in time.
        answer = request -> new MockResponse().setBody(new Buffer().write(new byte[400_000])).throttleBody(1024, 50, TimeUnit.MILLISECONDS);
        startDis(intentFor(item("/slow.jpg", false)));
        File file = new File(pictures, "u-___slow.jpg");
        // Waits until some bytes are on disk so the cancel lands mid-download.
        Idle.until(() -> file.length() > 0);
        // The stop action; DIS must then delete the partial file and remove its notification.
        app.sendBroadcast(new Intent("com.marothiatechs.foregroundservice.action.stopdownloadtask"));
        Idle.until(() -> !file.exists() && shadowOf(notifications()).size() == 0);
    }

    @Test
    public void failedItemIsHandedToDownloadManager() {
        // The first item of the batch is saved, asked for once; the second fails both attempts
        // (dropped, then an error page).
        List<String> asked = new CopyOnWriteArrayList<>();
        // /ok.jpg succeeds; for other paths the dispatcher tells the two attempts apart by method,
        // dropping the GET and answering 404 to the POST.
        answer = request -> {
            asked.add(request.getPath());
            return request.getPath().equals("/ok.jpg") ? new MockResponse().setBody("ok")
                    : request.getMethod().equals("POST") ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        };
        // FS is created before DIS starts and destroyed at the end.
        ServiceController<FS> fs = Robolectric.buildService(FS.class).create();
        DownloadItem item = item("/gone.jpg", false);
        startDis(intentFor(item("/ok.jpg", false), item));
        // One record means the failed item was queued with DownloadManager.
        Idle.until(() -> FS.downloadRecords.size() == 1);
        assertTrue(new File(pictures, "u-___ok.jpg").isFile());
        // Asked once: a saved item is not fetched again.
        assertEquals(1, asked.stream().filter("/ok.jpg"::equals).count());

        long id = FS.downloadRecords.keySet().iterator().next();
        File target = new File(pictures, "u-___gone.jpg");
        // The record keeps the absolute path of the file the item should become.
        assertEquals(target.getAbsolutePath(), FS.downloadRecords.get(id).path);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        assertEquals(item.url, request.getUri().toString());
        // The request writes straight to the target file.
        assertEquals(Uri.fromFile(target), request.getDestination());
        // No file is left at the target after the failed attempts.
        assertFalse(target.exists());
        fs.destroy();
    }
}
