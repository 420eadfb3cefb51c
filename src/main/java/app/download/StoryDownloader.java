/*
 * Resolves a pasted post, profile or story link into media download entries and publishes them as
 * an ArrayList of DownloadItem on the default EventBus, with most failure paths publishing an
 * empty list instead. run() sends story-style links straight to the fetch service, and for other
 * links loads the page with Jsoup and reads the window._sharedData JSON for post media or a
 * profile picture. When that fails, fetchPage posts to the page with OkHttp, retrying once and
 * then handing over to an Apache HttpClient path; both feed parsePage. Whatever parsePage cannot
 * read goes to fetchFromApi, whose failures fall back to Open Graph tags in the same HTML.
 * Captions found on the way are stored in CaptionDatabase under the post id, and the retryCount
 * field is shared across the OkHttp attempts.
 */
package app.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.data.AppUtils;
import com.data.CaptionDatabase;
import com.data.DownloadItem;
import com.igsaver.success.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import photo.video.instasaveapp.MyApplication;

/**
 * Work starts only in run(); from there OkHttp callbacks and an AsyncTask carry it on other
 * threads, so results never come back as a return value and reach subscribers only through
 * EventBus posts.
 */
public class StoryDownloader extends Thread {

    /**
     * Used for the notification service, for showing toasts and as the source of the application
     * context passed to CaptionDatabase.
     */
    Activity activity;
    String url;
    /**
     * Used here only by createNotificationChannel.
     */
    NotificationManager notificationManager;

    public StoryDownloader(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26 (Android O), so older devices skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    /**
     * Reads graphql.user from the first ProfilePage entry and queues its HD profile picture, named
     * after the user; for username "abc" the file is "abc_.jpg". A missing key or a non-object
     * value throws JSONException, which skips the queue and falls through to fetchPage with the
     * original link.
     */
    private void handleProfile(JSONArray entry) {
        try {
            JSONObject graphql = entry.getJSONObject(0).getJSONObject("graphql");
            JSONObject owner = graphql.getJSONObject("user");
            String mediaUrl = owner.getString("profile_pic_url_hd");
            this.queueDownload(mediaUrl, owner.getString("username") + "_.jpg", false, url);
            // Returning here keeps a successful profile result from also starting fetchPage.
            return;
        } catch (JSONException e) {
        }
        this.fetchPage(url);
    }

    private void queueDownload(String mediaUrl, String fileName, boolean isVideo, String pageUrl) {
        // A null URL, or one shorter than 10 characters, publishes nothing at all, not even an
        // empty list, so the subscriber gets no event from this call.
        if (mediaUrl != null) {
            if (mediaUrl.length() < 10) {
                return;
            }
            // A single item is still wrapped in a list because subscribers receive
            // ArrayList<DownloadItem>; the file name goes through toFileName first.
            ArrayList<DownloadItem> downloadItems = new ArrayList();
            DownloadItem downloadItem = new DownloadItem(mediaUrl, toFileName(fileName), isVideo, pageUrl);
            downloadItems.add(downloadItem);
            EventBus.getDefault().post(downloadItems);
        }
    }

    /**
     * Posts a whole batch as one event, so the children of a multi-item post reach the subscriber
     * together rather than one list per child.
     */
    private void publishItems(ArrayList<DownloadItem> list) {
        EventBus.getDefault().post(list);
    }

    /**
     * Turns both slash kinds into underscores so a user name or id cannot add path segments to the
     * saved file; "a/b\c" becomes "a_b_c".
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    private void tryOpenGraphTags(String body, String url) {
        try {
            String videoUrl = StoryDownloader.firstMatch(body, "property=\"og:video\" content=\"([^\"]+)\"");
            if (videoUrl != null && videoUrl.length() > 10) {
                String pageUrl = StoryDownloader.firstMatch(body, "property=\"og:url\" content=\"([^\"]+)\"");
                queueDownload(videoUrl, "___-" + new File(pageUrl).getName() + "___-.mp4", true, url);
            } else {
                String imageUrl = StoryDownloader.firstMatch(body, "property=\"og:image\" content=\"([^\"]+)\"");
                String pageUrl = StoryDownloader.firstMatch(body, "property=\"og:url\" content=\"([^\"]+)\"");
                String postId = new File(pageUrl).getName();
                if (imageUrl != null && imageUrl.length() > 10) {
                    queueDownload(imageUrl, "___-" + postId + "___-.jpg", false, url);
                } else {
                    // With neither tag present an empty list is posted, so the subscriber still
                    // gets an answer for this link.
                    EventBus.getDefault().post(new ArrayList<>());
                }
            }
        } catch (Exception ex) {
            // Any exception while reading the tags ends in an empty list instead of leaving the
            // subscriber without an event.
            EventBus.getDefault().post(new ArrayList<>());
        }
    }

    /**
     * Builds a new map on each call; the same set is sent by the Jsoup request in run() and,
     * through withHeaders, by every OkHttp request, with a desktop browser user agent.
     */
    public static Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-IG-Capabilities", "3Q==");
        headers.put("X-IG-Connection-Type", "WIFI");
        headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.81 Safari/537.36");
        return headers;
    }

    /**
     * Scans for the script that calls window.__additionalDataLoaded( and cuts from the first
     * {"graphql up to one character before ";</script>", which drops the call's closing
     * parenthesis: "...Loaded('/p/X/',{"graphql":{...}});</script>" yields {"graphql":{...}}.
     * Returns null when no script matches; a missing marker makes substring throw, which callers
     * catch as a general Exception.
     */
    private JSONObject extractGraphql(Elements scripts) throws JSONException {
        for (int i = 0; i < scripts.size(); i++) {
            if (String.valueOf(scripts.get(i)).contains("window.__additionalDataLoaded(")) {
                String jsTxt = String.valueOf(scripts.get(i));
                int start = jsTxt.indexOf("{\"graphql");
                int end = jsTxt.indexOf(";</script>");
                String gql = jsTxt.substring(start, end - 1);
                JSONObject data = new JSONObject(gql);
                return data.getJSONObject("graphql");
            }
        }
        return null;
    }

    /**
     * Posts the link to the address from AppUtils.getFetchUrl(); isCookie is "true" only when no
     * page HTML was passed, which is the story path from run(). The reply is handled
     * asynchronously on an OkHttp callback thread.
     */
    private void fetchFromApi(String cachedHtml, String storyUrl) {
        FormBody.Builder bodyBuilder = new FormBody.Builder()
                .add("storyurl", storyUrl)
                .add("isCookie", cachedHtml == null ? "true" : "false");
        Request.Builder requestBuilder = new Request.Builder()
                .url(AppUtils.getFetchUrl())
                .post(bodyBuilder.build());

        OkHttpClient client = MyApplication.getInstance().getHttpClient();

        Call call = client.newCall(withHeaders(requestBuilder.build()));
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure takes the same fallback as an unusable reply.
                fallBackToTags(cachedHtml, storyUrl);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // Any 2xx or 3xx status counts as a usable reply; other statuses close the body
                // and fall back below.
                if (code >= 200 && code < 400) {
                    try {
                        JSONObject jsonData = new JSONObject(response.body().string());
                        // Only one login flag is checked, because of the else-if:
                        // intsalogin_required set to true falls back to the page tags, while
                        // fblogin_required set to true ends with an empty list and no tag
                        // fallback. A false flag lets parsing continue.
                        if (jsonData.has("intsalogin_required")) {
                            boolean isRequired = jsonData.getBoolean("intsalogin_required");
                            if (isRequired){
                                fallBackToTags(cachedHtml, storyUrl);
                                return;
                            }
                        } else if (jsonData.has("fblogin_required")) {
                            boolean isRequired = jsonData.getBoolean("fblogin_required");
                            if (isRequired){
                                EventBus.getDefault().post(new ArrayList<>());
                                return;
                            }
                        }
                        // The "url" array and "isvideo" are required; a missing one throws
                        // JSONException and takes the tag fallback, while username and caption get
                        // defaults.
                        JSONArray urls = jsonData.getJSONArray("url");
                        boolean isVideo = jsonData.getBoolean("isvideo");
                        String username = jsonData.has("username") ? jsonData.getString("username") : "Post";
                        String caption = jsonData.has("caption") ? jsonData.getString("caption") : "";
                        String postId = null;
                        // A post id from the reply wins; otherwise it is cut from a "/p/" link.
                        if (jsonData.has("postId")) {
                            postId = jsonData.getString("postId");
                        } else if (storyUrl.contains("/p/")) {
                            // A link without a trailing slash ends with the post id itself.
                            postId = storyUrl.substring(storyUrl.indexOf("/p/") + 3);
                            postId = postId.contains("/") ? postId.substring(0, postId.lastIndexOf("/")) : postId;
                        }
                        // A caption is stored only when there is both a post id and non-empty
                        // caption text.
                        if (postId != null) {
                            if (caption.length() > 0) {
                                CaptionDatabase db = new CaptionDatabase(activity.getApplicationContext());
                                db.saveCaption(caption, postId);
                            }
                        }
                        String mediaUrl;
                        // Multi-item replies number files from 1; username "abc", post id "XYZ"
                        // and the second photo give "abc_2-___XYZ___-.jpg". Without a post id, a
                        // random number from 0 to 9999 is appended instead, so the names differ
                        // between runs.
                        if (urls.length() > 1) {
                            for (int i = 0; i < urls.length(); i++) {
                                mediaUrl = urls.getString(i);
                                if (postId != null) {
                                    queueDownload(mediaUrl, (username + "_" + (i + 1) + "-___" + postId + "___-" + (isVideo ? ".mp4" : ".jpg")), isVideo, storyUrl);
                                } else {
                                    queueDownload(mediaUrl, (username + "_" + (i + 1) + "_" + new Random().nextInt(10000) + (isVideo ? ".mp4" : ".jpg")), isVideo, storyUrl);
                                }
                            }
                        } else {
                            // A single-item reply uses index 0; an empty url array throws here and
                            // takes the tag fallback.
                            mediaUrl = urls.getString(0);
                            if (postId != null) {
                                queueDownload(mediaUrl, (username + "-___" + postId + "___-" + (isVideo ? ".mp4" : ".jpg")), isVideo, storyUrl);
                            } else {
                                queueDownload(mediaUrl, (username + "_" + new Random().nextInt(10000) + (isVideo ? ".mp4" : ".jpg")), isVideo, storyUrl);
                            }
                        }
                        return;
                    } catch (JSONException ex) {
                        fallBackToTags(cachedHtml, storyUrl);
                    }
                    return;
                }
                // Only the non-success path closes the response explicitly; the success path
                // consumed the body through string().
                response.close();
                fallBackToTags(cachedHtml, storyUrl);
            }
        });
    }

    /**
     * Falls back to the page's Open Graph tags, or reports an empty list when there is no page.
     */
    private void fallBackToTags(String cachedHtml, String storyUrl) {
        // cachedHtml is null only on the story path started by run(), so that path ends with an
        // empty list when the fetch service fails.
        if (cachedHtml != null) {
            tryOpenGraphTags(cachedHtml, storyUrl);
        } else {
            EventBus.getDefault().post(new ArrayList<>());
        }
    }

    /**
     * Compiles the pattern on each call and returns capture group 1 of the first match, or "" when
     * nothing matches, so callers never receive null from it.
     */
    private static String firstMatch(String code, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(code);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Posts to the page URL itself with an ig_sig_key_version field and a signed_body computed by
     * AppUtils.hmacSha256, using the shared headers from withHeaders.
     */
    private void fetchPage(String urlPage) {
        FormBody.Builder bodyBuilder = new FormBody.Builder()
                .add("ig_sig_key_version", "4")
                .add("signed_body", AppUtils.hmacSha256("", "YOUR_SIGNATURE_KEY"));
        Request.Builder requestBuilder = new Request.Builder()
                .url(urlPage)
                .post(bodyBuilder.build());

        OkHttpClient client = MyApplication.getInstance().getHttpClient();

        Call call = client.newCall(withHeaders(requestBuilder.build()));
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // try again
                if (retryCount < 1) {
                    // retryCount is a field shared by all attempts: the first failure raises it to
                    // 1 and repeats the call, and the second resets it to 0 and moves on to the
                    // legacy client, so one chain makes at most two OkHttp attempts.
                    retryCount++;
                    fetchPage(urlPage);
                } else {
                    retryCount = 0;
                    fetchWithLegacyClient(urlPage);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code >= 200 && code < 400) {
                    // The body is read on the OkHttp callback thread and parsed there; parsePage
                    // may in turn start fetchFromApi.
                    String body = response.body().string();
                    parsePage(body, urlPage);
                } else if (code == 404) {
                    response.close();
                    EventBus.getDefault().post(new ArrayList<>());
                    // The toast is shown on the main thread, as in the legacy client's 404 path.
                    activity.runOnUiThread(() -> {
                        try {
                            Toast.makeText(activity, R.string.post_does_not_exis, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    });
                } else {
                    // Any status other than 2xx, 3xx or 404 gets one more fetchPage attempt and
                    // then the legacy client, as on a network failure. A 404 instead publishes an
                    // empty list and shows a toast.
                    response.close();
                    if (retryCount < 1) {
                        retryCount++;
                        fetchPage(urlPage);
                        return;
                    }
                    retryCount = 0;
                    fetchWithLegacyClient(urlPage);
                }
            }
        });
    }

    /**
     * Repeats the page extraction from run() for HTML fetched by fetchPage or the legacy client,
     * but every failure goes to fetchFromApi with the HTML kept, so that the Open Graph fallback
     * stays possible later.
     */
    private void parsePage(String result, String urlPage) {
        Document doc = Jsoup.parse(result);
        String jsTxt = null;
        Elements scripts = null;
        try {
            scripts = doc.select("script[type=text/javascript]");
        } catch (Exception ex) {
            // use API fallback
            fetchFromApi(result, urlPage);
            return;
        }
        if (scripts != null) {
            // The loop keeps the last script containing the marker; literal replacement turns
            // "<script type="text/javascript">window._sharedData = {...};</script>" into "{...}".
            // Any other prefix stays in the text and makes the JSON parse fail, which leads to
            // fetchFromApi.
            for (int i = 0; i < scripts.size(); i++) {
                if (String.valueOf(scripts.get(i)).contains("window._sharedData =")) {
                    jsTxt = String.valueOf(scripts.get(i));
                    jsTxt = jsTxt.replace("<script type=\"text/javascript\">window._sharedData = ", "");
                    jsTxt = jsTxt.replace(";</script>", "");
                }
            }
            if (jsTxt == null) {
                // use API fallback
                fetchFromApi(result, urlPage);
                return;
            }
            String displayUrl;
            boolean isVideo;
            String videoUrl;
            JSONObject graphql;
            JSONObject post;
            String username;
            String postId;
            String caption;
            try {
                JSONObject sharedData = new JSONObject(jsTxt);
                // entry_data and PostPage are read as strings and parsed again; getString on an
                // object value returns its JSON text, so this yields the same structure.
                JSONObject entry = new JSONObject(sharedData.getString("entry_data"));
                JSONArray postPage = new JSONArray(entry.getString("PostPage"));
                graphql = postPage.getJSONObject(0);
                // Media data sits either inside the PostPage entry or in a separate
                // __additionalDataLoaded script, which extractGraphql searches.
                if (graphql.has("graphql")) {
                    graphql = new JSONObject(graphql.getString("graphql"));
                } else {
                    graphql = extractGraphql(scripts);
                }
                if (graphql == null || !graphql.has("shortcode_media")) {
                    // use API fallback
                    fetchFromApi(result, urlPage);
                    return;
                }
                graphql = new JSONObject(graphql.getString("shortcode_media"));
                // Owner
                post = new JSONObject(graphql.getString("owner"));
                username = post.getString("username");
                postId = graphql.getString("shortcode");
                caption = "";
                // The caption is optional: a missing key leaves it empty and skips saving, without
                // aborting the post.
                try {
                    JSONObject captionEdge = graphql.getJSONObject("edge_media_to_caption");
                    JSONArray edges = captionEdge.getJSONArray("edges");
                    JSONObject edgeNode = edges.getJSONObject(0).getJSONObject("node");
                    caption = edgeNode.getString("text");
                    if (caption.length() > 0) {
                        CaptionDatabase db = new CaptionDatabase(activity.getApplicationContext());
                        db.saveCaption(caption, postId);
                    }
                } catch (Exception e) {
                }
                displayUrl = graphql.getString("display_url");
                isVideo = graphql.getBoolean("is_video");
                // For a video the video_url replaces display_url, which for a video post holds a
                // still image.
                if (isVideo) {
                    displayUrl = graphql.getString("video_url");
                }
            } catch (Exception e) {
                // use API fallback
                fetchFromApi(result, urlPage);
                return;
            }
            try {
                // Multi-item posts are published as one batch with numbered names; user "abc",
                // post "XYZ", first child gives "abc_1-___XYZ___-.jpg".
                if (graphql.has("edge_sidecar_to_children")) {
                    JSONObject edge = new JSONObject(graphql.getString("edge_sidecar_to_children"));
                    JSONArray edges = new JSONArray(edge.getString("edges"));
                    ArrayList<DownloadItem> items = new ArrayList<>();
                    for (int x = 0; x < edges.length(); x++) {
                        JSONObject node = edges.getJSONObject(x);
                        post = new JSONObject(node.getString("node"));
                        displayUrl = post.getString("display_url");
                        isVideo = post.getBoolean("is_video");
                        if (isVideo) {
                            videoUrl = post.getString("video_url");
                            displayUrl = videoUrl;
                        }
                        DownloadItem item = new DownloadItem(displayUrl, toFileName(username + "_" + (x + 1) + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, urlPage);
                        items.add(item);
                    }
                    publishItems(items);
                } else {
                    queueDownload(displayUrl, (username + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, urlPage);
                }
            } catch (Exception e) {
                // If reading any child fails, the batch is abandoned and one item is queued from
                // the current URL and video flag.
                queueDownload(displayUrl, (username + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, urlPage);
            }
        } else {
            // use API fallback
            fetchFromApi(result, urlPage);
            return;
        }
    }

    /**
     * Builds an Apache DefaultHttpClient with a thread-safe connection manager, HTTP/1.1, UTF-8
     * content charset, and plain and SSL schemes on ports 80 and 443, then runs a single POST to
     * the page in an AsyncTask.
     */
    private void fetchWithLegacyClient(String urlPage) {
        try {
            SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            DefaultHttpClient client = new DefaultHttpClient(ccm, params);
            // Running on THREAD_POOL_EXECUTOR keeps this task from waiting behind other serially
            // executed AsyncTasks.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    HttpPost post = new HttpPost(urlPage);
                    HttpResponse response;
                    try {
                        response = client.execute(post);
                        int responseCode = response.getStatusLine().getStatusCode();
                        // Only status 200 returns the page body; a 404 returns a message string,
                        // and every other status posts an empty list and returns null.
                        if (responseCode == 200) {
                            return EntityUtils.toString(response.getEntity());
                        } else {
                            if (responseCode == 404) {
                                // The empty list is posted here, on the background thread, while
                                // the matching toast is left to onPostExecute on the main thread.
                                EventBus.getDefault().post(new ArrayList<>());
                                return "The page does not exists or removed.";
                            } else {
                                EventBus.getDefault().post(new ArrayList<>());
                                return null;
                            }
                        }
                    } catch (IOException ex) {
                        // A network error posts an empty list and falls through to return null, so
                        // onPostExecute does nothing more.
                        EventBus.getDefault().post(new ArrayList<>());
                    } finally {
                        // The connection manager is shut down after this one request, so the
                        // client is not reused.
                        ccm.shutdown();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // onPostExecute runs on the main thread, so the toast below needs no
                    // runOnUiThread, and parsePage then also runs on the main thread.
                    if (s == null) {
                        return;
                    }
                    // The 404 message is recognised by its "The" prefix.
                    if (s.startsWith("The")) {
                        try {
                            Toast.makeText(activity, activity.getString(R.string.post_does_not_exis), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {}
                        return;
                    }
                    parsePage(s, urlPage);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            // A failure while setting up the SSL socket factory posts an empty list, so the
            // subscriber still gets an answer.
            EventBus.getDefault().post(new ArrayList<>());
            return;
        }
    }

    /**
     * Creates a low-importance channel with no lights or vibration that stays hidden on the lock
     * screen. It needs API 26, which the constructor checks before calling it; calling it again
     * with the same channel id does not create a second channel.
     */
    public void createNotificationChannel() {
        CharSequence channelName = "Detection Channel";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("58546214", channelName, importance);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        this.notificationManager.createNotificationChannel(channel);
    }

    /**
     * headers() replaces every header already on the request with the set from buildHeaders, so
     * headers added earlier to the builder are dropped.
     */
    public Request withHeaders(Request request) {
        return request.newBuilder()
                .headers(Headers.of(buildHeaders()))
                .build();
    }

    /**
     * Counts fetchPage retries; run() sets it to 0 before its fetchPage calls, and fetchPage's
     * callbacks read and reset it on OkHttp threads.
     */
    int retryCount = 0;


    @Override
    public void run() {
        Document doc = null;
        // Story, /s/ and the third listed link prefix skip page scraping and go straight to the
        // fetch service with no HTML, so their failures end in an empty list.
        if (url.contains("/stories/") || url.contains("/s/") || url.startsWith("https://www.facebook.com/")) {
            fetchFromApi(null, url);
        } else {
            try {
                // A GET with the shared headers, a 10-second timeout, redirects followed and any
                // content type accepted; an IOException moves on to fetchPage.
                Connection connection = Jsoup.connect(url);
                connection.ignoreContentType(true);
                connection.followRedirects(true);
                connection.headers(buildHeaders());
                connection.timeout(10000);
                doc = connection.get();
            } catch (IOException ex) {
                fetchPage(url);
                return;
            }
            JSONObject entry = null;
            JSONArray postPage = null;
            JSONObject graphql;
            String jsTxt = null;
            Elements scripts = null;
            try {
                scripts = doc.select("script[type=text/javascript]");
            } catch (Exception ex) {
                // Retry again
                retryCount = 0;
                fetchPage(url);
                return;
            }
            if (scripts != null) {
                // As in parsePage, the last script holding the marker wins and its wrapper is
                // stripped to leave bare JSON.
                for (int i = 0; i < scripts.size(); i++) {
                    if (String.valueOf(scripts.get(i)).contains("window._sharedData =")) {
                        jsTxt = String.valueOf(scripts.get(i));
                        jsTxt = jsTxt.replace("<script type=\"text/javascript\">window._sharedData = ", "");
                        jsTxt = jsTxt.replace(";</script>", "");
                    }
                }
                if (jsTxt == null) {
                    // Retry again
                    retryCount = 0;
                    fetchPage(url);
                    return;
                }
                String displayUrl;
                String videoUrl;
                boolean isVideo;
                JSONObject timelineMedia;
                String postId;
                String caption;
                try {
                    JSONObject sharedData = new JSONObject(jsTxt);
                    entry = new JSONObject(sharedData.getString("entry_data"));
                    // PostPage leads to media, ProfilePage to the profile picture, and anything
                    // else restarts through fetchPage.
                    if (entry.has("PostPage")) {
                        postPage = new JSONArray(entry.getString("PostPage"));
                        graphql = postPage.getJSONObject(0);
                        if (graphql.has("graphql")) {
                            graphql = new JSONObject(graphql.getString("graphql"));
                        } else {
                            graphql = extractGraphql(scripts);
                        }
                        if (graphql != null && graphql.has("shortcode_media")) {
                            graphql = new JSONObject(graphql.getString("shortcode_media"));
                            timelineMedia = graphql;
                            JSONObject owner = new JSONObject(graphql.getString("owner"));
                            String username = owner.getString("username");
                            postId = graphql.getString("shortcode");

                            caption = "";
                            try {
                                JSONObject captionEdge = graphql.getJSONObject("edge_media_to_caption");
                                JSONArray edges = captionEdge.getJSONArray("edges");
                                JSONObject edgeNode = edges.getJSONObject(0).getJSONObject("node");
                                caption = edgeNode.getString("text");
                                if (caption.length() > 0) {
                                    CaptionDatabase db = new CaptionDatabase(activity.getApplicationContext());
                                    db.saveCaption(caption, postId);
                                }
                            } catch (Exception e) {
                            }

                            displayUrl = graphql.getString("display_url");
                            // mediaUrl keeps the top-level media URL apart from displayUrl, which
                            // the sidecar loop overwrites, so the fallback in the catch below
                            // still queues the post's own media.
                            String mediaUrl = displayUrl;
                            isVideo = graphql.getBoolean("is_video");
                            if (isVideo) {
                                videoUrl = graphql.getString("video_url");
                                mediaUrl = videoUrl;
                            }
                            try {
                                if (timelineMedia.has("edge_sidecar_to_children")) {
                                    JSONObject edge = new JSONObject(timelineMedia.getString("edge_sidecar_to_children"));
                                    JSONArray edges = new JSONArray(edge.getString("edges"));
                                    ArrayList<DownloadItem> items = new ArrayList<>();
                                    for (int x = 0; x < edges.length(); x++) {
                                        JSONObject node = edges.getJSONObject(x);
                                        JSONObject obj = new JSONObject(node.getString("node"));
                                        displayUrl = obj.getString("display_url");
                                        isVideo = obj.getBoolean("is_video");
                                        if (isVideo) {
                                            videoUrl = obj.getString("video_url");
                                            displayUrl = videoUrl;
                                        }
                                        DownloadItem item = new DownloadItem(displayUrl, toFileName(username + "_" + (x + 1) + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, url);
                                        items.add(item);
                                    }
                                    publishItems(items);
                                } else {
                                    queueDownload(mediaUrl, (username + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, url);
                                }
                            } catch (Exception e) {
                                queueDownload(mediaUrl, (username + "-___" + postId + "___-" + (isVideo ? ".mp4": ".jpg")), isVideo, url);
                            }
                        } else {
                            // Retry again
                            retryCount = 0;
                            // With no shortcode_media there is nothing to download from this page,
                            // so the POST path is tried.
                            fetchPage(url);                            
                        }
                    } else if (entry.has("ProfilePage")) {
                        // Profile links are handled by handleProfile, which tries fetchPage itself
                        // if the picture cannot be read.
                        postPage = entry.getJSONArray("ProfilePage");
                        this.handleProfile(postPage);
                    } else {
                        // Retry again
                        retryCount = 0;
                        fetchPage(url);                        
                    }
                } catch (Exception e) {
                    // Retry again
                    retryCount = 0;
                    // Any failure while reading the page JSON, including missing keys, restarts
                    // through fetchPage with a fresh retry count.
                    fetchPage(url);                    
                }
            }
        }
    }
}
