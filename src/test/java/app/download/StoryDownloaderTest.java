/*
 * Tests StoryDownloader against two local servers: a MockWebServer serving bodies from the html
 * map by request path (404 for unknown paths), and a BackendServer whose address goes into the
 * instasave.backend system property. Results arrive through EventBus; the test registers itself,
 * collects each posted list of DownloadItem, and fetch waits with Idle for the first list, then
 * flattens it to url, file name and video flag per item. Captions are checked in CaptionDatabase
 * by post id, and failures by toast and the progress dialog.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;

import backend.BackendServer;
import com.data.CaptionDatabase;
import com.data.DownloadItem;
import com.igsaver.success.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import photo.video.instasaveapp.Idle;
import photo.video.instasaveapp.InstasaveActivity;

/** StoryDownloader finds a link's files in pages served on loopback and posts them. */
@RunWith(RobolectricTestRunner.class)
public class StoryDownloaderTest {
    private final MockWebServer pages = new MockWebServer();
    private final Map<String, String> html = new HashMap<>();
    /**
     * Copy-on-write because a POSTING subscriber runs on whichever thread posts, while the test
     * thread reads the list.
     */
    private final List<ArrayList<DownloadItem>> results = new CopyOnWriteArrayList<>();
    private BackendServer backend;
    private Activity activity;

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void on(ArrayList<DownloadItem> items) {
        results.add(items);
    }

    @Before
    public void setUp() throws Exception {
        Idle.forgetEarlierTests();
        pages.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = html.get(request.getPath());
                // Unknown paths answer 404, which drives the fallback and failure cases.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        pages.start();
        // Started on port 0; its actual port is read back with getPort for the property.
        backend = BackendServer.start(0, null);
        System.setProperty("instasave.backend", "http://127.0.0.1:" + backend.getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so later tests do not inherit this backend address.
        System.clearProperty("instasave.backend");
        backend.stop();
        pages.shutdown();
    }

    /** Serves body (single quotes for double) at path, runs StoryDownloader on it, returns what it posts. */
    private String fetch(String path, String body) {
        // Quotes are swapped so JSON and HTML can be written inside Java strings with single
        // quotes.
        html.put(path, body.replace('\'', '"'));
        // Cleared before the start so the wait below sees only this run's post.
        results.clear();
        new StoryDownloader(activity, pages.url(path).toString()).start();
        Idle.until(() -> !results.isEmpty());
        StringBuilder found = new StringBuilder();
        for (DownloadItem item : results.get(0)) {
            found.append(item.url).append(' ').append(item.fileName).append(' ').append(item.isVideo).append(';');
        }
        return found.toString();
    }

    private static String sharedData(String entryData) {
        // Wraps entry data in a script assigning window._sharedData, the page form the post and
        // profile cases use.
        return "<html><body><script type='text/javascript'>window._sharedData = {'entry_data':{" + entryData + "}};</script></body></html>";
    }

    private String caption(String postId) {
        // try-with-resources closes the database after the lookup.
        try (CaptionDatabase db = new CaptionDatabase(activity)) {
            return db.getCaption(postId);
        }
    }

    @Test
    public void pageDataGivesPostSidecarAndProfileFiles() {
        String post = "'PostPage':[{'graphql':{'shortcode_media':{'owner':{'username':'user'},'shortcode':'ID',"
                + "'display_url':'http://127.0.0.1/ID.jpg','is_video':false%s,"
                + "'edge_media_to_caption':{'edges':[{'node':{'text':'Hello'}}]}}}}]";
        // A plain post (empty %s): the name joins owner user and shortcode ID as
        // user-___ID___-.jpg, the caption is stored under ID, and pageUrl is the fetched link.
        assertEquals("http://127.0.0.1/ID.jpg user-___ID___-.jpg false;", fetch("/p/ID/", sharedData(String.format(post, ""))));
        assertEquals("Hello", caption("ID"));
        assertEquals(pages.url("/p/ID/").toString(), results.get(0).get(0).pageUrl);

        String children = ",'edge_sidecar_to_children':{'edges':[{'node':{'display_url':'http://127.0.0.1/a.jpg','is_video':false}},"
                + "{'node':{'display_url':'http://127.0.0.1/b.jpg','is_video':true,'video_url':'http://127.0.0.1/b.mp4'}}]}";
        // Sidecar children are numbered from 1 in the name; the video child takes video_url rather
        // than display_url and gets .mp4.
        assertEquals("http://127.0.0.1/a.jpg user_1-___ID___-.jpg false;http://127.0.0.1/b.mp4 user_2-___ID___-.mp4 true;",
                fetch("/p/SC/", sharedData(String.format(post, children))));

        // A profile page gives the HD picture, named user_.jpg.
        assertEquals("http://127.0.0.1/pic.jpg user_.jpg false;", fetch("/user/",
                sharedData("'ProfilePage':[{'graphql':{'user':{'username':'user','profile_pic_url_hd':'http://127.0.0.1/pic.jpg'}}}]")));
    }

    @Test
    public void storyGoesToBackendAndTagsOnlyPageFallsBackToItsTags() {
        String story = "<html><head><meta property='og:video' content='http://127.0.0.1/v.mp4'>"
                + "<meta property='og:url' content='http://127.0.0.1/stories/user/ST/'>"
                + "<meta property='profile:username' content='user'><meta property='og:description' content='Story'></head></html>";
        // A story goes through the backend, which reads the og tags: og:video gives the .mp4,
        // profile:username and the id ST from og:url name it, and og:description becomes the
        // caption.
        assertEquals("http://127.0.0.1/v.mp4 user-___ST___-.mp4 true;", fetch("/stories/user/ST/", story));
        assertEquals("Story", caption("ST"));

        // The backend at the page server has no /fetch: its 404 sends the app to the page's tags.
        System.setProperty("instasave.backend", pages.url("/").toString().replaceAll("/$", ""));
        String tags = "<html><head><meta property='og:image' content='http://127.0.0.1/og.jpg'>"
                + "<meta property='og:url' content='http://127.0.0.1/p/OG/'></head></html>";
        // With no username tag the user part of the name is empty, giving ___-OG___-.jpg.
        assertEquals("http://127.0.0.1/og.jpg ___-OG___-.jpg false;", fetch("/p/OG/", tags));

        // A post link without its trailing slash, and an answer without a post id: the link names it.
        html.put("/fetch", "{'url':['http://127.0.0.1/np.jpg'],'isvideo':false}".replace('\'', '"'));
        assertEquals("http://127.0.0.1/np.jpg Post-___NS___-.jpg false;", fetch("/p/NS", "<html></html>"));
    }

    @Test
    public void noMediaEndsInUnableToFindPostToast() {
        InstasaveActivity screen = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        String pagesAddress = pages.url("/").toString().replaceAll("/$", "");
        String story = pages.url("/stories/none/1/").toString();
        // An empty /fetch body, and a login-required flag at /login/fetch.
        html.put("/fetch", "");
        html.put("/login/fetch", "{\"intsalogin_required\":true}");
        // The backend finds no page for the story (404), a backend that answers an empty body, one
        // that asks for a login, none listening, and a post page that is not there (404).
        String[][] cases = {{System.getProperty("instasave.backend"), story}, {pagesAddress, story},
                {pagesAddress + "/login", story}, {"http://127.0.0.1:9", story}, {pagesAddress, pages.url("/p/gone/").toString()}};
        // Each case pairs a backend address with a link, set before StoryDownloader starts.
        for (String[] backendAndLink : cases) {
            System.setProperty("instasave.backend", backendAndLink[0]);
            ShadowToast.reset();
            // A freshly shown dialog per case, so the check below sees this run close it.
            screen.progressDialog = new Dialog(screen);
            screen.progressDialog.show();
            new StoryDownloader(screen, backendAndLink[1]).start();
            Idle.until(() -> ShadowToast.showedToast(screen.getString(R.string.unable_to_find_post)));
            // Every failure path must dismiss the progress dialog as well as show the toast.
            assertFalse(screen.progressDialog.isShowing());
        }
    }
}
