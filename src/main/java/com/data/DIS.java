/*
 * Downloads batches of media files to external storage on the IntentService worker thread and
 * reports progress through one notification per batch. onHandleIntent takes the item list from the
 * intent and runs downloadQueue, which fetches each item over a URLConnection and, on any
 * exception, retries it once through downloadFile's HTTP POST path. Progress posts are throttled:
 * a timer sets progressDue every 500 ms, and updateProgress posts only while that flag is set,
 * then clears it. A cancel broadcast sets the volatile cancelled flag, which both read loops check
 * once per chunk. currentIndex, progress and isVideo are shared fields that these methods read and
 * write across calls.
 */
package com.data;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;

import androidx.core.app.NotificationCompat;

import com.igsaver.success.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

import photo.video.instasaveapp.FS;
import photo.video.instasaveapp.InstasaveActivity;
import photo.video.instasaveapp.MyDownloadsActivity;

/**
 * IntentService that downloads one batch of items per intent on the worker thread. It shows one
 * progress notification per batch and, when a batch fails, hands the failed item and the ones
 * after it to DownloadManager.
 */
public class DIS extends IntentService {
    /**
     * Created and started once in onCreate at a fixed 500 ms rate, and cancelled in onDestroy.
     */
    Timer progressTimer;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    PendingIntent cancelIntent;
    /**
     * Written by stopReceiver on the main thread and read by the worker's read loops, hence
     * volatile; reset at the start of each intent.
     */
    volatile boolean cancelled;
    /**
     * Replaced at the start of each batch, so each batch gets its own notification and the cancel
     * action clears only the current one.
     */
    int notificationId = 1;
    boolean progressDue;
    /**
     * Holds the running service, and is cleared when it is destroyed.
     */
    public static DIS instance;
    /**
     * Type of the item handled most recently; showCompletedNotification uses it to choose the
     * thumbnail method and the text, so in a mixed batch the last item decides.
     */
    boolean isVideo;
    public DIS()
    {
        super("");
    }


    // Allows one progress notification update per timer tick
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            DIS.this.progressDue = true;
        }
    };

    /**
     * Counts intents that have started but have not yet been picked up: incremented here on the
     * main thread and decremented when onHandleIntent begins; shown as the number of tasks in
     * queue.
     */
    private int queuedCount = 0;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queuedCount++;
        // The parent class queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_CANCEL)) {
                cancelled = true;
                // Hides the notification at once; the worker only notices the flag on its next
                // read chunk.
                notificationManager.cancel(notificationId);
            }
        }
    };

    @Override
    public void onCreate() {
        instance = this;
        Intent notificationIntent = new Intent(this, MyDownloadsActivity.class);
        notificationIntent.putExtra("isFromNotification", true);
        // isVideo still holds its default false here, since no item has been handled yet.
        notificationIntent.putExtra("isVideo", isVideo);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancelIntentI = new Intent(ACTION_CANCEL);
        // Broadcasts ACTION_CANCEL, which stopReceiver, registered below, turns into the cancelled
        // flag.
        cancelIntent = PendingIntent.getBroadcast(this, 0, cancelIntentI, 0);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the builder below posts to this
        // channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
        }
        notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),"47512436");


        notificationBuilder.setContentTitle(getString(R.string.download));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(Color.WHITE);
        notificationBuilder.setContentText(getString(R.string.download_started));

        notificationBuilder.setSmallIcon(R.drawable.download_icon);
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.downloads_cancel,getString(R.string.cancel),cancelIntent));
        // The timer ticks every 500 ms for the life of the service, whether or not a download is
        // running.
        if(progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(progressTask, 500,500);
        }

        IntentFilter filter = new IntentFilter(ACTION_CANCEL);
        registerReceiver(stopReceiver,filter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e){}
        try {
            progressTask.cancel();
            progressTimer.cancel();
        } catch (Exception e){}
        instance = null;

        super.onDestroy();

    }

    private static final String ACTION_CANCEL = "com.marothiatechs.foregroundservice.action.stopdownloadtask";
    public void createNotificationChannel() {
        CharSequence name = "Save Channel";
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Low importance, with lights and vibration off, keeps the frequent progress updates
        // quiet.
        NotificationChannel channel = new NotificationChannel("47512436", name, importance);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel);


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset so that a cancel aimed at the previous batch does not stop this one.
        cancelled = false;
        queuedCount--;
        // The cast keeps only the low 32 bits of the millisecond clock, giving a fresh id for each
        // batch.
        notificationId = (int)System.currentTimeMillis();
        ArrayList<DownloadItem> sources = intent.getParcelableArrayListExtra("listSources");
        DownloadResult result = downloadQueue(sources);
        // On success the completion notification has already been posted by downloadQueue.
        if (result == DownloadResult.SUCCEEDED){
        } else {
            if (result == DownloadResult.CANCELLED) {
                notificationManager.cancel(notificationId);
            }   else {
                notificationManager.cancel(notificationId);
                // currentIndex still holds the index of the item whose retry failed, so that item
                // and all items after it are handed to DownloadManager; the items before it are
                // already on disk.
                for (int i = currentIndex; i < sources.size(); i++)
                    enqueueDownload(sources.get(i)); }
        }
    }
    /**
     * Hands one item to the system DownloadManager, using the same destination path that the
     * direct download would use. When FS.downloadRecords exists, it records that path and the
     * current batch's notification id under the returned download id.
     */
    private void enqueueDownload(DownloadItem item){
        boolean isVideo =  item.isVideo;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                +(isVideo ? "/Movies":"/Pictures") + "/FastSave/"+item.fileName;
        request.setDestinationUri(Uri.fromFile(new File(path)));
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        if(FS.downloadRecords != null){
            FS.downloadRecords.put(id, new DownloadRecord(path,notificationId));

        }
    }

    private static enum DownloadResult {
        FAILED, SUCCEEDED, CANCELLED
    }

    /**
     * Takes a one-based item index, the item count and a percent. For example, (2, 3, 40) on a due
     * tick titles the notification with the queue text plus " 2/3" and shows "40%" plus the
     * completed text.
     */
    private void updateProgress(Integer... progress) {
        int index = progress[0];
        int length = progress[1];
        int percentage = progress[2];
        // Returns without posting unless the timer has ticked since the last post, which limits
        // posts to one per 500 ms; a call that is skipped is dropped, not deferred.
        if(progressDue){
            progressDue = false;
            // A single-item batch leaves out the index/count counter.
            if(length > 1){
                notificationBuilder.setContentTitle(getString(R.string.download_queue)
                        + " " + index + "/" + length);
            } else notificationBuilder.setContentTitle(getString(R.string.download_queue));
            notificationBuilder.setContentText( percentage + "% "+getString(R.string.completed));
            if (queuedCount > 0) {
                notificationBuilder.setSubText(queuedCount+" "+getString(R.string.tasks_in_queue));

            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Last computed percent. It is kept across items, so the first update for a new item of known
     * length shows the percent left over from the previous item.
     */
    int progress;
    /**
     * Zero-based index of the item being handled; onHandleIntent reads it after a failure to know
     * where to resume.
     */
    int currentIndex;
    int totalCount;
    int lastBytesRead;
    /**
     * Fallback path. It sends a form-encoded POST to the item URL and streams a 2xx response body
     * into the item's folder. It returns CANCELLED when the flag is set and FAILED on a non-2xx
     * status or on any exception.
     */
    private DownloadResult downloadFile(DownloadItem item){
        File downloadedFile = null;
        ThreadSafeClientConnManager ccm = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // http uses plain sockets on port 80 and https uses the default SSL factory on port
            // 443; the thread-safe connection manager built from them is shut down in the finally
            // block.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
            registry.register(new Scheme("https", sf, 443));

            ccm = new ThreadSafeClientConnManager(params, registry);


            DefaultHttpClient httpClient = new DefaultHttpClient(ccm,params);
            HttpPost request = new HttpPost(item.url);
            // Two form fields go into the request body; the second is an HMAC-SHA256 value
            // computed by AppUtils.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair(
                    "ig_sig_key_version", "4"));
            nameValuePairs.add(new BasicNameValuePair("signed_body", AppUtils.hmacSha256(
                    "", "YOUR_IG_SIG_KEY")));
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(request);
            // An error page is not the item.
            if (response.getStatusLine().getStatusCode() / 100 != 2) return DownloadResult.FAILED;

            // A negative content length means the length is unknown, which makes the progress
            // indeterminate.
            long lenghtOfFile = response.getEntity().getContentLength();

            InputStream is = new BufferedInputStream(response.getEntity().getContent(), 8192);

            File picturesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/FastSave");
            if(!picturesDir.exists())  picturesDir.mkdirs();
            File moviesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Movies/FastSave");
            if(!moviesDir.exists())
                moviesDir.mkdirs();
            File folder ;
            if(!item.isVideo) {
                folder = picturesDir;
                isVideo =false;
            }else{
                folder = moviesDir;
                isVideo = true;

            }

            downloadedFile = new File(folder+"/" + item.fileName);


            OutputStream output = new FileOutputStream(downloadedFile);
            byte data[] = new byte[1024];

            // With an unknown length, -1 is passed as the percent; otherwise the percent carried
            // over in the progress field is passed.
            boolean indeterminate= lenghtOfFile <= 0;
            int lastProgress = 0;
            updateProgress(currentIndex + 1, totalCount,indeterminate ? -1: progress);
            long total = 0;

            while ((lastBytesRead = is.read(data)) != -1) {


                // Checked before each chunk is written, so a cancel removes the partial file.
                if(cancelled) {
                    output.close();
                    if(downloadedFile.exists()) {
                        downloadedFile.delete();
                     }
                    return DownloadResult.CANCELLED;
                }

                total += lastBytesRead;
                if(lenghtOfFile > 0){
                    // Example: 30,000 of 120,000 bytes gives 3,000,000 / 120,000 = 25. Multiplying
                    // in long arithmetic before dividing keeps the result from truncating to 0.
                    progress = (int) ((total * 100) / lenghtOfFile);
                    // Posts only when the percent has grown by more than one point, so 25 to 26 is
                    // skipped while 25 to 27 is sent, still subject to the timer gate.
                    if (progress - lastProgress > 1) {
                        updateProgress(currentIndex + 1, totalCount,progress);
                        lastProgress = progress;
                    }
                }
                output.write(data, 0, lastBytesRead);
            }
            // Catches a cancel that arrives after the last chunk has been read.
            if(cancelled) {
                output.close();
                if(downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                return DownloadResult.CANCELLED;
            }
            if(!item.isVideo)
                AppUtils.addToMediaStore(getApplicationContext(), downloadedFile, "image/*");
            else
                AppUtils.addToMediaStore(getApplicationContext(), downloadedFile,"video/*");
            output.flush();
            output.close();
            is.close();




        }  catch (IOException e)
        {
            // Partial files are deleted on failure, so the later DownloadManager attempt for the
            // same path starts with no file there.
            if (downloadedFile != null && downloadedFile.exists())
            downloadedFile.delete();
            return DownloadResult.FAILED;}

        catch (Exception e) {
            if (downloadedFile != null && downloadedFile.exists())
                downloadedFile.delete();
            return DownloadResult.FAILED;
        } finally {
            // Runs on every return path, including the early FAILED and CANCELLED returns, and
            // releases the manager's connections.
            if (ccm != null) ccm.shutdown();
        }

        return DownloadResult.SUCCEEDED;
    }

    @SuppressLint("RestrictedApi")
    public DownloadResult downloadQueue(ArrayList<DownloadItem> items){
        totalCount = items.size();
        notificationBuilder.setContentTitle(getString(R.string.downloading));
        notificationBuilder.setContentText(getString(R.string.connecting));
        if(queuedCount > 0)
            notificationBuilder.setSubText(queuedCount+" "+getString(R.string.tasks_in_queue));
        // The builder is reused across batches and the completion and error notifications clear
        // its actions, so earlier actions are cleared before the cancel action is added again.
        notificationBuilder.mActions.clear();
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.downloads_cancel, getString(R.string.cancel), cancelIntent));
        notificationBuilder.setSmallIcon(R.drawable.download_icon);
        notificationManager.notify(notificationId, notificationBuilder.build());
        File  picturesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pictures/FastSave");
        if(!picturesDir.exists())  picturesDir.mkdirs();
        File moviesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Movies/FastSave");
        if(!moviesDir.exists())
            moviesDir.mkdirs();
        // Path of the last item handled. It stays null only for an empty list, which still
        // produces a completion notification.
        String lastPath = null;
        for (int i=0; i < totalCount; i++){
            currentIndex = i;
            DownloadItem item = items.get(i);
            File f = null;
            try {
                 File folder;
                if (!item.isVideo) {
                    folder = picturesDir;
                    isVideo = false;
                } else {
                    folder = moviesDir;
                    isVideo = true;

                }
                 f = new File(folder+"/"+item.fileName);
                lastPath = folder+"/"+item.fileName;
                // A file that already exists under this name counts as done: it is not downloaded
                // again, and progress shows 100%.
                if(!f.exists()) {
                    URL url = new URL(item.url);
                    URLConnection connection = url.openConnection();
                    // 30 s timeouts; a timed-out connect or read throws SocketTimeoutException,
                    // which leads to the fallback path below.
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.connect();
                    // Returns -1 when the server sends no length, and also when the length is
                    // above Integer.MAX_VALUE.
                    int lenghtOfFile = connection.getContentLength();
                    InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                    OutputStream output = new FileOutputStream(f);
                    byte data[] = new byte[1024];
                    boolean lengthKnown = lenghtOfFile > 0;
                    int lastProgress = 0;
                    updateProgress(currentIndex + 1, totalCount,lengthKnown ? progress: -1);
                    long total = 0;
                    while ((lastBytesRead = input.read(data)) != -1) {
                        if(cancelled) {
                            output.close(); input.close();
                            if(f.exists()) f.delete();
                            return DownloadResult.CANCELLED;
                        }
                        total += lastBytesRead;
                        if(lengthKnown){
                            progress = (int) ((total * 100) / lenghtOfFile);
                            if (progress - lastProgress > 1) {
                                updateProgress(currentIndex + 1, totalCount,progress);
                                lastProgress = progress;
                            }
                        }
                        output.write(data, 0, lastBytesRead);
                    }
                    if(cancelled) {
                        output.close(); input.close();
                        if(f.exists()) f.delete();
                        return DownloadResult.CANCELLED;
                    }
                    if (!item.isVideo)
                        AppUtils.addToMediaStore(getApplicationContext(), f, "image/*");
                    else
                        AppUtils.addToMediaStore(getApplicationContext(), f, "video/*");
                    output.flush();
                    output.close();
                    input.close();


                }else {
                    updateProgress(currentIndex + 1, totalCount, 100);}
            } catch (SocketTimeoutException e) {
                // Each failure deletes the partial file and retries the item once through
                // downloadFile. If the retry is cancelled or fails, the batch stops with that
                // result; otherwise the loop moves on to the next item.
                if (f != null && f.exists())
                    f.delete();
                DownloadResult result = downloadFile(item);
                if(result != DownloadResult.SUCCEEDED) return result;
            }catch (IOException e){
                if (f != null && f.exists())
                    f.delete();
                DownloadResult result = downloadFile(item);
                if(result != DownloadResult.SUCCEEDED) return result;
            }catch (Exception e){
                if (f != null && f.exists())
                    f.delete();
                DownloadResult result = downloadFile(item);
                if(result != DownloadResult.SUCCEEDED) return result;
            }
        }
        // lastPath is the final item's path, whether that file was just downloaded or already
        // existed.
        showCompletedNotification(lastPath,notificationId);
        return DownloadResult.SUCCEEDED;

    }

    /**
     * Reads only the image bounds first, then decodes with inSampleSize set to the longest side /
     * 128. For example, 1080 x 1350 gives 1350 / 128 = 10, which BitmapFactory rounds down to the
     * power of two 8, giving about 135 x 169. Images under 128 px give 0, which BitmapFactory
     * treats as 1.
     */
    Bitmap decodeSampledBitmap(String filePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Bounds of -1 mean the file could not be decoded as an image.
        if(options.outWidth == -1 || options.outHeight == -1)
            return null;
        int originalSize = Math.max(options.outHeight, options.outWidth);
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = originalSize / 128;
        return BitmapFactory.decodeFile(filePath, decodeOptions);
    }

    @SuppressLint("RestrictedApi")
    public void showErrorNotification(int notificationID) {
        try {
            notificationBuilder.setContentTitle(getString(R.string.download_issue_title));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.warning);
            notificationBuilder.setContentText(getString(R.string.try_another_network));
            notificationBuilder.setLargeIcon(BitmapFactory
                    .decodeResource(
                            getResources(), R.drawable.ic_error_large));
            notificationBuilder.mActions.clear();
            notificationManager.notify(notificationID, notificationBuilder.build());
        } catch (Exception e) {

        }

    }

    @SuppressLint("RestrictedApi")
    public void showCompletedNotification(String completedFilePath, int notificationID) {
        Bitmap resource=null;
        try {
            if (isVideo) {
                resource=
                        ThumbnailUtils.createVideoThumbnail(completedFilePath, Thumbnails.MICRO_KIND);
            } else  resource=
                    decodeSampledBitmap(completedFilePath);
        } catch (Exception e) {
        }

        notificationBuilder.setContentTitle(getString(R.string.download_title));

        Intent notificationIntent = new Intent(DIS.this, MyDownloadsActivity.class);
        notificationIntent.putExtra("isFromNotification", true);
        notificationIntent.putExtra("isVideo", isVideo);

        // A unique action makes this PendingIntent distinct from earlier ones, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of notifications already shown.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(DIS.this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        // Clears the queue count that earlier progress updates placed in the sub text.
        notificationBuilder.setSubText("");
        notificationBuilder.setSmallIcon(R.drawable.notif_tick);
        notificationBuilder.setContentText(getString(isVideo ? R.string.download_textV : R.string.download_text));
        if (resource!=null)
            notificationBuilder.setLargeIcon(resource);
        notificationBuilder.mActions.clear();
        notificationManager.notify(notificationID, notificationBuilder.build());
        // Called from the worker thread, not the main thread.
        if (InstasaveActivity.activityInstance != null)
            InstasaveActivity.activityInstance.addNewMedia(completedFilePath);

    }


}
