/*
 * Registers a clipboard listener and two broadcast receivers in onCreate and removes them in
 * onDestroy, so all three live exactly as long as the service. onStartCommand creates the
 * notification channel on Android 8 and later, then promotes the service to the foreground. The
 * static downloadRecords map is shared with DIS: entries are added outside this class and removed
 * here when DownloadManager reports a finished download.
 */
package photo.video.instasaveapp;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.data.AppUtils;
import com.data.DownloadRecord;
import com.igsaver.success.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service (below Android 10) that watches the clipboard: a copied post link brings the
 * main screen up, which pastes it. It also finishes the DownloadManager downloads that DIS
 * recorded in downloadRecords. The stop broadcast ends it.
 */
public class FS extends Service {
    private static final String ACTION_STOP = "com.marothiatechs.foregroundservice.action.stopforeground";
    private static final String CHANNEL_ID = "clipboard_watcher";
    private static final int NOTIFICATION_ID = 4711;

    /** DownloadManager id to its file and batch notification; null while the service is not running. */
    public static Map<Long, DownloadRecord> downloadRecords;

    private ClipboardManager clipboardManager;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> {
        ClipData clip = clipboardManager.getPrimaryClip();
        // Only the first clip item is read; a clip with no text, such as a copied image, is
        // ignored.
        if (clip == null || clip.getItemAt(0).getText() == null) {
            return;
        }
        String text = clip.getItemAt(0).getText().toString();
        if (text.contains("https://www.instagram.com") || text.contains("https://instagram.com") || text.startsWith("https://ig.me/") || text.startsWith("https://www.facebook.com/")) {
            Intent intent = new Intent(this, InstasaveActivity.class);
            // A service has no task of its own, so NEW_TASK is required; REORDER_TO_FRONT brings
            // an existing main screen forward instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
            stopSelf();
            if (InstasaveActivity.activityInstance != null) {
                InstasaveActivity.activityInstance.uncheckServiceSwitch();
            }
        }
    };

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removing the entry means each download id is handled at most once; ids not in the
            // map, including other apps' downloads and the -1 fallback, stop here.
            DownloadRecord record = downloadRecords.remove(id);
            if (record == null) {
                return;
            }
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                // A download that failed or cannot be found returns before the media store and
                // list are updated, and its map entry is already gone.
                if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    return;
                }
            }
            String path = record.path;
            boolean isImage = path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".gif");
            AppUtils.addToMediaStore(FS.this, new File(path), isImage ? "image/*" : "video/*");
            if (InstasaveActivity.activityInstance != null) {
                InstasaveActivity.activityInstance.addNewMedia(path);
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(record.notificationId);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is created before the download receiver is registered, so the receiver never
        // sees it as null.
        downloadRecords = new HashMap<>();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.clipboard_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.clipboard_service_title))
                .setContentText(getString(R.string.clipboard_service_text))
                .setSmallIcon(R.drawable.download_icon)
                .build());
        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand is then called again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        unregisterReceiver(stopReceiver);
        unregisterReceiver(downloadReceiver);
        // Both receivers are unregistered first, so no completion broadcast can reach the download
        // receiver after the map is cleared.
        downloadRecords = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
