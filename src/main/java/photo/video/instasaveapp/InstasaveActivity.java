/*
 * The main screen lists downloaded images and videos from two picture folders and two movie
 * folders, newest first, in a horizontal strip, with promo pages placed among them. When the
 * service switch is on, onStart reads a copied post link from the clipboard and hands it to
 * handleSharedLink, which skips a repeat of the last link and otherwise opens the progress dialog
 * and starts StoryDownloader. Download results arrive through the EventBus subscriber, which
 * passes them with that same dialog to DownloadTask, and addNewMedia slots each finished file into
 * the list. EventBus registration is tied to onStart and onStop, and mediaList and mediaAdapter
 * are shared by every task and callback below.
 */
package photo.video.instasaveapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageAdapter;
import app.adapter.MediaItem;
import app.adapter.MediaListAdapter;
import app.download.DownloadTask;
import app.download.StoryDownloader;

import com.data.AppUtils;
import com.data.DownloadItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.igsaver.success.R;
import com.zbrains.DrawableSlide;
import com.zbrains.MediaListener;
import com.zbrains.MediaLoadTask;
import com.zbrains.MediaRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InstasaveActivity extends AppCompatActivity implements ImageAdapter.ItemActionListener, MediaListener {
    /**
     * Set in onCreate and read by addNewMedia to check that the activity is still alive, and used
     * as the context for several toasts and helper dialogs.
     */
    public static InstasaveActivity activityInstance;
    /**
     * Holds both downloaded files (flag false) and promo pages (flag true). LoadFilesTask swaps in
     * a fresh list on every resume, and onMediaLoaded then places the promo pages into it again.
     */
    ArrayList<MediaItem> mediaList = new ArrayList<>();
    MediaListAdapter mediaAdapter;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    ImageView appIcon;
    AppCompatButton openInstaButton;
    View whiteBgView, extraSpacingView, downloadedButton;
    TextView infoText;
    SwitchCompat serviceSwitch;
    /**
     * Created anew by each startDownload call; dataEventFromThread either dismisses it or hands it
     * to DownloadTask, so it must exist before any download result arrives.
     */
    public Dialog progressDialog;
    LinearLayoutManager layoutManager;
    String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Checked in onRequestPermissionsResult so that only this request's result opens the denial
     * dialogs.
     */
    private int permissionRequestCode = 542;
    /**
     * The tests "> 28" and "< 29" below both split on API 29: the clipboard and demo-video flow is
     * used from 29 on, and the FS service path only below it.
     */
    int sdkVersion = Build.VERSION.SDK_INT;
    private RecyclerView recyclerView;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instasave);
        // One shared editor serves the whole class; some writes use apply and others commit, so a
        // committed key such as lastPath is on disk before the next step reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();
        activityInstance = this;
        // Clears the cached promo pages before a new MediaLoadTask runs, so that a later
        // onMediaLoaded(null) from LoadFilesTask finds nothing stale to insert.
        MyApplication.getInstance().pages = null;
        // This activity implements MediaListener, so onMediaLoaded below is where the loaded pages
        // are handled.
        new MediaLoadTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The display size is stored in static AppUtils fields so that other code can read it
        // without an activity.
        AppUtils.screenWidth = dm.widthPixels;
        AppUtils.screenHeight = dm.heightPixels;

        whiteBgView = findViewById(R.id.whiteBg);
        extraSpacingView = findViewById(R.id.extraSpacingView);
        downloadedButton = findViewById(R.id.btnDownloaded);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Horizontal and not reversed, so position 0 is the left end; onMediaLoaded scrolls back
        // to it after inserting there.
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        mediaAdapter = new MediaListAdapter(this, mediaList);
        recyclerView.setAdapter(mediaAdapter);
        // Long actions on a strip item reach showActionMenu through the
        // ImageAdapter.ItemActionListener interface.
        mediaAdapter.setActionListener(this);

        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // The banner is made visible only once an ad has actually loaded, so a failed load leaves
        // no empty gap.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The write-storage permission is requested at every start until granted; a denial is
        // handled in onRequestPermissionsResult, which may close the activity.
        if (!isStoragePermissionGranted()) {
            ActivityCompat.requestPermissions(this, storagePermissions, permissionRequestCode);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The home button shows a rating icon, and onOptionsItemSelected answers android.R.id.home
        // with the rate dialog rather than navigating up.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.rate);

        infoText = findViewById(R.id.ivInfo);
        // The demo-video link appears only on API 29+ and only until it is first tapped, because
        // the tap stores showDemoVideo as false.
        if (sdkVersion > 28 && preferences.getBoolean("showDemoVideo", true)) {
            TextView tvWatchDemoVideo = findViewById(R.id.tvWatchDemoVideo);
            tvWatchDemoVideo.setVisibility(View.VISIBLE);
            tvWatchDemoVideo.setPaintFlags(tvWatchDemoVideo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvWatchDemoVideo.setOnClickListener(v -> {
                preferencesEditor.putBoolean("showDemoVideo", false).apply();
                onClickNeedHelp(v);
            });
        }

        openInstaButton = findViewById(R.id.openInsta);
        openInstaButton.setOnClickListener(view -> openInstagram("com.instagram.android"));

        serviceSwitch = findViewById(R.id.switch_compat2);
        // The saved switch state decides the starting icon, text and button state before the
        // switch listener is attached.
        boolean isEnabled = preferences.getBoolean("isEnabled", false);

        appIcon = findViewById(R.id.imageView1);
        appIcon.setImageResource(isEnabled ? R.drawable.app_icon_normal : R.drawable.app_icon_disabled);
        // When the switch is off this starting text is demo1, whereas turning the switch off later
        // shows service_text, and removeMediaAt shows demo1 again.
        infoText.setText(getString(isEnabled ? R.string.help_text : R.string.demo1));
        appIcon.setOnClickListener(v -> {
            if (serviceSwitch.isChecked()) {
                openInstagram("com.instagram.android");
            } else {
                Toast.makeText(this, getString(R.string.demo1), Toast.LENGTH_SHORT).show();
            }
        });

        openInstaButton.setEnabled(isEnabled);
        AppHelper.initialize();

        // Each change updates the icon, text and Open button, then persists isEnabled and
        // broadcasts the new state in ACTION_WIDGET_UPDATE_FROM_ACTIVITY so listeners outside the
        // activity can follow it.
        serviceSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            appIcon.setImageResource(isChecked ? R.drawable.app_icon_normal : R.drawable.app_icon_disabled);
            infoText.setText(getString(isChecked ? R.string.help_text : R.string.service_text));
            openInstaButton.setEnabled(isChecked);
            if (isChecked) {
                // Below API 29 turning on starts FS with the start action; from 29 on nothing is
                // started and a toast explains the copy-link flow that onStart handles instead.
                if (sdkVersion < 29) {
                    Intent serviceIntent = new Intent(this, FS.class);
                    serviceIntent.setAction("com.marothiatechs.foregroundservice.action.startforeground");
                    // From API 26 a service started while the app may be in the background has to
                    // go through startForegroundService.
                    if (sdkVersion >= 26) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.copy_link_open_fastsave, Toast.LENGTH_LONG).show();
                }
            } else {
                // Turning off sends the stop action as a broadcast rather than calling
                // stopService.
                sendBroadcast(new Intent("com.marothiatechs.foregroundservice.action.stopforeground"));
            }

            preferencesEditor.putBoolean("isEnabled", isChecked).apply();
            Intent widgetIntent = new Intent("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
            widgetIntent.putExtra("isEnabled", isChecked);
            sendBroadcast(widgetIntent);
        });

        // This runs after the listener is attached, so restoring a saved true state on a switch
        // that is not yet checked runs the whole listener, including the service start and
        // broadcasts.
        serviceSwitch.setChecked(isEnabled);

        // The help dialog offers four routes: the tutorial pager, the demo video, an Instagram
        // profile and email, and each one closes the dialog after acting.
        findViewById(R.id.btnHowTo).setOnClickListener(view -> {
            Dialog dialog = new Dialog(this, R.style.DialogHelpTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.need_help_layout, null);
            dialog.setContentView(dialogView);
            dialog.show();

            dialogView.findViewById(R.id.tvHowToUse).setOnClickListener(v -> {
                startActivity(new Intent(getApplicationContext(), DemoPagerActivity.class));
                dialog.dismiss();
            });

            // The demo video and its divider are hidden below API 29, matching onClickNeedHelp,
            // which falls back to the pager there.
            if (sdkVersion > 28) {
                dialogView.findViewById(R.id.tvDemoVideo).setOnClickListener(v -> {
                    onClickNeedHelp(v);
                    dialog.dismiss();
                });
            } else {
                dialogView.findViewById(R.id.tvDemoVideo).setVisibility(View.GONE);
                dialogView.findViewById(R.id.videoDivider).setVisibility(View.GONE);
            }

            dialogView.findViewById(R.id.tvMessage).setOnClickListener(v -> {
                openInstagramMessage();
                dialog.dismiss();
            });

            dialogView.findViewById(R.id.tvEmail).setOnClickListener(v -> {
                sendEmailHelp();
                dialog.dismiss();
            });
        });

        // Request code 999 is shared with openStoryViewer and the menu entry, so returning from
        // any of them runs the rate and ad logic in onActivityResult.
        downloadedButton.setOnClickListener(view -> startActivityForResult(new Intent(getApplicationContext(), MyDownloadsActivity.class), 999));
        // lastPath is null only on the first launch; storing an empty string shows the tutorial
        // once and gives isSameLink a non-null value to compare against later.
        if (preferences.getString("lastPath", null) == null) {
            startActivity(new Intent(getApplicationContext(), DemoPagerActivity.class));
            preferencesEditor.putString("lastPath", "").commit();
        }

        findViewById(R.id.ivNeedHelp).setOnClickListener(this::onClickNeedHelp);
    }

    /**
     * On API 29+ help means the in-app demo video, and below that the tutorial pager.
     */
    public void onClickNeedHelp(View view) {
        if (sdkVersion > 28) {
            showDemoVideo();
        } else {
            startActivity(new Intent(getApplicationContext(), DemoPagerActivity.class));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when Instagram is missing, and that path returns
     * a plain web profile link. When the app is found, the "_u" profile link is pinned to its
     * package so the app itself opens it.
     */
    private Intent getInstagramIntent(PackageManager packageManager) {
        Intent instaIntent = new Intent(Intent.ACTION_VIEW);
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.instagram.android", 0);
            if (packageInfo != null) {
                instaIntent.setData(Uri.parse("https://instagram.com/_u/example_account"));
                instaIntent.setPackage("com.instagram.android");
                return instaIntent;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            instaIntent.setData(Uri.parse("https://instagram.com/example_account"));
            return instaIntent;
        }
        instaIntent.setData(Uri.parse("https://instagram.com/example_account"));
        return instaIntent;
    }

    /**
     * SENDTO with a bare mailto URI limits the chooser to mail apps; the recipient and subject
     * come from the extras.
     */
    private void sendEmailHelp() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Need Help");
        startActivity(Intent.createChooser(emailIntent, "Email via..."));
    }

    /**
     * Two fallbacks: if the profile intent cannot start, the web profile is tried, and only if
     * that fails too does a "not installed" toast appear.
     */
    private void openInstagramMessage() {
        try {
            startActivity(getInstagramIntent(getPackageManager()));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_account")));
            } catch (Exception e2) {
                Toast.makeText(activityInstance, R.string.Instagram_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads only the first clip item and ignores clips that have no text.
     */
    private void pasteLinkFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip != null) {
            ClipData.Item clipItem = clip.getItemAt(0);
            if (clipItem == null || clipItem.getText() == null) {
                return;
            }
            String url = "" + clipItem.getText();
            // Text starting with one of the four accepted prefixes is used as it is. Otherwise an
            // embedded Instagram address is cut out, so "see this " followed by a www Instagram
            // post address becomes just the address. The ig.me and Facebook forms are accepted
            // only at the start, and any other text is dropped.
            if (!(url.startsWith("https://www.instagram.com") || url.startsWith("https://ig.me/") || url.startsWith("https://instagram.com") || url.startsWith("https://www.facebook.com/"))) {
                if (url.contains("https://www.instagram.com")) {
                    url = url.substring(url.indexOf("https://www.instagram.com"));
                } else if (url.contains("https://instagram.com")) {
                    url = url.substring(url.indexOf("https://instagram.com"));
                } else {
                    return;
                }
            }
            // Passing true makes handleSharedLink skip a link already downloaded, since this runs
            // on every start while the clipboard may still hold the same text.
            handleSharedLink(url, true);
        }
    }

    private void handleSharedLink(String url, boolean checkLast) {
        String lastPath = preferences.getString("lastPath", "");
        // With checkLast false the link is always downloaded; with true it is downloaded only when
        // it differs from lastPath once query strings are removed.
        if (!checkLast || !isSameLink(url, lastPath)) {
            // lastPath is committed before the download starts, so even a failed download is not
            // retried when the same link is read again.
            preferencesEditor.putString("lastPath", url).commit();
            startDownload(url);
        }
    }

    /**
     * Shown by LoadFilesTask on API 29+ once files exist; every way of closing it stores
     * isDemoOpened, so it appears only once.
     */
    private void showAndroidTenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Android 10");
        builder.setCancelable(false);
        builder.setMessage(R.string.android_ten_message);
        builder.setIcon(R.drawable.error);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.setNeutralButton(R.string.watch_demo_video, (dialog, which) -> {
            dialog.dismiss();
            showDemoVideo();
        });
        builder.setOnDismissListener(dialog -> preferencesEditor.putBoolean("isDemoOpened", true).commit());
        builder.create().show();
    }

    /**
     * Plays the bundled demo video in a dialog. The play button is visible only while playback is
     * paused or finished, and tapping either the video or the button toggles playback.
     */
    private void showDemoVideo() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.demo_video);
        dialog.show();

        final View playButton = dialog.findViewById(R.id.btnPlay);
        // An android.resource URI built from the package name and raw resource id lets VideoView
        // play the file bundled in the APK.
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.demo_video;
        VideoView videoView = dialog.findViewById(R.id.demoVideoView);
        videoView.setVideoURI(Uri.parse(videoPath));

        // If playback finishes, show the play button
        videoView.setOnCompletionListener(mp -> playButton.setVisibility(View.VISIBLE));

        // Tapping the video toggles playback
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(View.VISIBLE);
            } else {
                videoView.start();
                playButton.setVisibility(View.INVISIBLE);
            }
        });

        // Playback starts at once, so the play button begins in whatever state the layout gives it
        // until the first toggle.
        videoView.start();

        dialog.findViewById(R.id.btnOK).setOnClickListener(v -> dialog.dismiss());

        // The play button toggles playback as well
        playButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(View.VISIBLE);
            } else {
                videoView.start();
                playButton.setVisibility(View.INVISIBLE);
            }
        });

        // Pausing on dismiss stops audio from carrying on after the dialog is gone.
        dialog.setOnDismissListener(dialogInterface -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        });
    }

    /**
     * Both choices send the same ACTION_LOCK_FROM_SHARE_ACTIVITY intent with the paths in
     * EXTRA_STREAM; only doCut differs, true for Move and false for Keep copy.
     */
    private void showHideOptionsDialog(ArrayList<String> contentPaths) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
        TextView textView = dialogView.findViewById(R.id.textView1);
        textView.setTypeface(AppUtils.typeface);
        textView.setText(getString(R.string.hide_options));
        TextView dialogText = dialogView.findViewById(R.id.tv_dialogText);
        dialogText.setTypeface(AppUtils.typeface);
        dialogText.setText(getString(R.string.choose_option_to_hide));
        dialog.setContentView(dialogView);
        ((TextView) dialogView.findViewById(R.id.tvDelete)).setText(getString(R.string.move));
        ((TextView) dialogView.findViewById(R.id.tvCancel)).setText(getString(R.string.keep_copy));

        dialogView.findViewById(R.id.rlDelete).setOnClickListener(view -> {
            Intent filesIntent = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");
            filesIntent.putExtra("doCut", true);
            filesIntent.putExtra("type", "insta_pics");
            filesIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, contentPaths);
            try {
                // If no activity answers the action, startActivityForResult throws and the
                // helper's "locker unavailable" message is shown instead.
                startActivityForResult(filesIntent, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(activityInstance);
            }
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.rlCancel).setOnClickListener(view -> {
            Intent filesIntent = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");
            filesIntent.putExtra("doCut", false);
            filesIntent.putExtra("type", "insta_pics");
            filesIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, contentPaths);
            try {
                startActivityForResult(filesIntent, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(activityInstance);
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * The market scheme opens a store app; if none can handle it, ActivityNotFoundException leads
     * to the web store page.
     */
    private void showInstallInstaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Instagram_not_installed);
        builder.setMessage(R.string.install_insta_from_play);
        builder.setPositiveButton(R.string.install, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    private void showInterstitialAd() {
        MyApplication.getInstance().showInterstitialAd();
    }

    /**
     * The dialog can be closed only with its Cancel button, which dismisses it without stopping
     * StoryDownloader.
     */
    private void startDownload(String url) {
        View shareView = getLayoutInflater().inflate(R.layout.activity_share, null);
        progressDialog = new Dialog(this);
        progressDialog.setContentView(shareView);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        shareView.findViewById(R.id.btnCancel).setOnClickListener(view -> progressDialog.dismiss());
        new StoryDownloader(this, url).start();
    }

    /**
     * Only the single write-storage permission in storagePermissions is checked.
     */
    private boolean isStoragePermissionGranted() {
        return ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cuts each link at its last '?', so "post/abc/?x=1" and "post/abc/?y=2" both become
     * "post/abc/" and count as the same link. An empty lastPath matches only an empty link.
     */
    private boolean isSameLink(String link1, String link2) {
        String s1 = link1.contains("?") ? link1.substring(0, link1.lastIndexOf("?")) : link1;
        String s2 = link2.contains("?") ? link2.substring(0, link2.lastIndexOf("?")) : link2;
        return s1.equals(s2);
    }

    /**
     * Tries the app's launch intent, then the website; the install dialog appears only if even the
     * website cannot be opened.
     */
    public void openInstagram(String packageName) {
        Intent instaIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (instaIntent != null){
            startActivity(instaIntent);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com")));
            } catch (Exception e) {
                showInstallInstaDialog();
            }
        }
    }

    /**
     * remove(pos) throws for an out-of-range pos such as -1 from indexOf; that exception is not
     * caught here, so callers must handle it.
     */
    public void removeMediaAt(int pos) {
        if (mediaList != null && mediaAdapter != null) {
            mediaList.remove(pos);
            try {
                mediaAdapter.notifyItemRemoved(pos);
                // When the last item goes, the screen returns to the empty state that
                // LoadFilesTask shows for an empty folder list.
                if (mediaList.isEmpty()) {
                    infoText.setVisibility(View.VISIBLE);
                    downloadedButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    whiteBgView.setVisibility(View.GONE);
                    extraSpacingView.setVisibility(View.VISIBLE);
                    infoText.setText(serviceSwitch.isChecked() ? getString(R.string.help_text) : getString(R.string.demo1));
                }
            } catch (Exception e) {
                try {
                    mediaAdapter.notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void showActionMenu(int pos) {
        CharSequence[] menuItems = {getString(R.string.details), getString(R.string.share), "Repost", getString(R.string.delete), getString(R.string.set_as_wallpaper), getString(R.string.hide_into_locker)};
        CharSequence[] postOptions = {getString(R.string.details), getString(R.string.share), "Repost", getString(R.string.delete), getString(R.string.hide_into_locker)};
        // Only a path ending in ".jpg" gets the six-entry menu with "set as wallpaper"; everything
        // else gets five entries, where index 4 is "hide into locker".
        if (!mediaList.get(pos).path.endsWith(".jpg") || mediaList.get(pos).path.endsWith(".png") || mediaList.get(pos).path.endsWith(".gif")) {
            menuItems = postOptions;
        }
        // The entry is kept, not its position: a download that arrives meanwhile shifts the list.
        final MediaItem item = mediaList.get(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.take_action);
        // The index i means different things in the two menus, so branch 4 checks the extension
        // again: for a JPG it sets the wallpaper, and for anything else it acts as the fifth
        // entry, hide into locker.
        builder.setItems(menuItems, (dialog, i) -> {

            if (i == 0) {
                String path = item.path;
                File file = new File(path);
                String name = file.getName();
                // Only file names that contain the "___-" separator can be opened in
                // IFrameActivity; others get a "post info not available" toast.
                int separatorIndex = name.lastIndexOf("___-");
                if (separatorIndex < 0) {
                    Toast.makeText(this, R.string.post_info_not_available, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), IFrameActivity.class);
                    intent.putExtra("filePath", path);
                    startActivity(intent);
                    showInterstitialAd();
                }
            } else if (i == 1) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                File file = new File(item.path);
                // The FileProvider authority passed here is the package name, so a provider
                // declared with that authority must cover these folders or getUriForFile throws.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName(), file));
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } else if (i == 2) {
                Intent intent = new Intent(getApplicationContext(), RepostActivity.class);
                intent.putExtra("filePath", item.path);
                startActivity(intent);
            } else if (i == 3) {
                // The delete task keeps the MediaItem rather than pos, and looks up its current
                // index only when removing it.
                AppHelper.confirmDelete(activityInstance, () -> new DeleteFileTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            } else if (i == 4) {
                if (item.path.endsWith(".jpg") && !item.path.endsWith(".png") && !item.path.endsWith(".gif")) {
                    new WallpaperTask(this, item.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(item.path);
                    // Hiding requires the locker package to be installed; otherwise a promo dialog
                    // for it is shown.
                    if (AppHelper.isPackageInstalled("smart.calculator.gallerylock", getPackageManager())) {
                        showHideOptionsDialog(list);
                    } else {
                        AppUtils.showLockerPromoDialog(this);
                    }
                }
            } else if (i == 5) {
                final ArrayList<String> list = new ArrayList<>();
                list.add(item.path);
                if (AppHelper.isPackageInstalled("smart.calculator.gallerylock", getPackageManager())) {
                    showHideOptionsDialog(list);
                } else {
                    AppUtils.showLockerPromoDialog(this);
                }
            }
        });
        builder.show();
    }

    /**
     * Can be called from any thread: it checks that the activity is still alive and then makes
     * every list change on the UI thread, swallowing any adapter error.
     */
    public void addNewMedia(String pathToAdd) {
        if (activityInstance != null && !AppUtils.isActivityDead(activityInstance)) {
            activityInstance.runOnUiThread(() -> {
                try {
                    if (mediaAdapter == null) {
                        return;
                    }
                    // The first item into an empty list also reveals the strip and the downloaded
                    // button, and hides the info text.
                    if (mediaList.isEmpty()) {
                        recyclerView.setVisibility(View.VISIBLE);
                        whiteBgView.setVisibility(View.VISIBLE);
                        extraSpacingView.setVisibility(View.GONE);
                        mediaList.add(new MediaItem(pathToAdd, false));
                        mediaAdapter.setItems(mediaList);
                        infoText.setVisibility(View.GONE);
                        try {
                            mediaAdapter.notifyItemInserted(0);
                        } catch (Exception e) {
                            try {
                                mediaAdapter.notifyDataSetChanged();
                            } catch (Exception ignored) {
                            }
                        }
                        downloadedButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        // A repeat download of the same path is found only at index 0 or 1, where
                        // new items are put, and is removed before being inserted again. Example:
                        // [promo, A, B] plus A becomes [promo, B] and then [promo, A, B].
                        if (pathToAdd.equals(mediaList.get(0).path)) {
                            mediaList.remove(0);
                            try {
                                mediaAdapter.notifyItemRemoved(0);
                            } catch (Exception e) {
                                try {
                                    mediaAdapter.notifyDataSetChanged();
                                } catch (Exception ignored) {
                                }
                            }
                        } else if (mediaList.size() > 1 && pathToAdd.equals(mediaList.get(1).path)) {
                            mediaList.remove(1);
                            try {
                                mediaAdapter.notifyItemRemoved(1);
                            } catch (Exception e) {
                                try {
                                    mediaAdapter.notifyDataSetChanged();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // New downloads are placed in the second slot, or the first when the list
                        // has just lost its only entry
                        int slot = Math.min(1, mediaList.size());
                        mediaList.add(slot, new MediaItem(pathToAdd, false));
                        mediaAdapter.notifyItemInserted(slot);
                    } catch (Exception e) {
                        mediaAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Builds StoryViewerActivity's static story list from the JPG items only, and passes the index
     * of the first item whose path matches the tapped one, or 0 when the tapped item is not a JPG.
     */
    public void openStoryViewer(int position) {
        StoryViewerActivity.stories = new ArrayList<>();
        int storyPosition = 0;
        String activePath = mediaList.get(position).path;
        boolean foundActive = false;
        for (MediaItem media : mediaList) {
            if (AppUtils.isJpgFile(getApplicationContext(), new File(media.path).getName())) {
                StoryViewerActivity.stories.add(media);
                if (!foundActive && media.path.equals(activePath)) {
                    storyPosition = StoryViewerActivity.stories.size() - 1;
                    foundActive = true;
                }
            }
        }
        Intent intent = new Intent(getApplicationContext(), StoryViewerActivity.class);
        intent.putExtra("position", storyPosition);
        startActivityForResult(intent, 999);
    }

    // Asks for a rating at a few download counts, otherwise shows an ad
    public void onDownloadComplete() {
        // The counter stops at 20, so a stored count of 20 always leads to an ad. Example: a
        // stored 3 shows the rate dialog unless isRatedAfterDownload is set, then stores 4.
        int downloadCount = preferences.getInt("downloadRateCount", 0);
        if ((downloadCount == 3 || downloadCount == 8 || downloadCount == 12 || downloadCount == 18) && !preferences.getBoolean("isRatedAfterDownload", false)) {
            AppHelper.showRateDialog(this, preferencesEditor, "isRatedAfterDownload");
        } else {
            showInterstitialAd();
        }
        if (downloadCount < 20) {
            preferencesEditor.putInt("downloadRateCount", downloadCount + 1);
            preferencesEditor.commit();
        }
    }

    /**
     * ASYNC mode delivers the event on a background thread, which is why both paths switch to the
     * UI thread before touching the dialog or starting a task.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void dataEventFromThread(final ArrayList<DownloadItem> downloadItems) {
        // A null or empty list means no media was found, so the progress dialog is closed and an
        // error toast is shown.
        if (downloadItems == null || downloadItems.isEmpty()) {
            runOnUiThread(() -> {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.unable_to_find_post, Toast.LENGTH_LONG).show();
            });
        } else {
            runOnUiThread(() -> new DownloadTask(this, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadItems));
        }
    }

    /**
     * setChecked(false) runs the switch listener when the switch was on, which sends the stop
     * broadcast and persists isEnabled as false.
     */
    public void uncheckServiceSwitch() {
        if (serviceSwitch != null) {
            serviceSwitch.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        // The folders are scanned again on every resume, so files added or deleted on other
        // screens show up when the user returns.
        if (mediaAdapter != null) {
            new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMediaLoaded(ArrayList<MediaRecord> pages) {
        // A null argument means "reuse the cached pages", as LoadFilesTask does after rebuilding
        // the list; a non-null list replaces the cache.
        if (pages == null) {
            pages = MyApplication.getInstance().pages;
        } else {
            MyApplication.getInstance().pages = pages;
        }

        if (pages != null && !pages.isEmpty()) {
            // Promo pages are placed at every sixth position
            int insertionIndex = 0;
            for (MediaRecord page: pages) {
                MediaItem item = new MediaItem(page.path, true);
                item.setRecord(page);
                // Pages go to indexes 0, 6, 12 and so on while the index is still inside the list.
                // Example: 8 files and 3 pages put pages at 0 (size 9) and 6 (size 10), then stop
                // because 10 <= 12. An empty list gets no page.
                if (mediaList.size() <= insertionIndex) {
                    break;
                }
                // Each page's slide images are preloaded through Glide before the page is shown.
                for (DrawableSlide slide: item.getRecord().slides) {
                    com.bumptech.glide.Glide.with(getApplicationContext()).load(slide.imageUrl).preload();
                }
                mediaList.add(insertionIndex, item);
                try {
                    mediaAdapter.notifyItemInserted(insertionIndex);
                } catch (Exception e) {
                    try {
                        mediaAdapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
                insertionIndex += 6;
            }
            // Pulls the view back to the page that was just inserted at 0 when the user was
            // already at the start.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                layoutManager.scrollToPosition(0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // showCount goes up by one on every return with code 999. Counts 1 and 3 show the rate
        // prompt unless neverRate is set; other multiples of 3 (0, 6, 9, ...) try an interstitial
        // and, if none is shown and promo pages exist, show the next promo page instead.
        if (requestCode == 999) {
            int showCount = preferences.getInt("showCount", 0);
            boolean neverRate = preferences.getBoolean("neverRate", false);

            if ((showCount == 1 || showCount == 3) && !neverRate) {
                AppHelper.showRatePrompt(this, preferences);
            } else if (showCount % 3 == 0) {
                if (!MyApplication.getInstance().showInterstitialAd() && MyApplication.getInstance().pages != null && !MyApplication.getInstance().pages.isEmpty()) {
                    AppUtils.showPromoDialog(this, MyApplication.getInstance().nextPage());
                }
            }
            preferencesEditor.putInt("showCount", showCount + 1).commit();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to a denial of this screen's own request; a grant needs no action.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            AlertDialog.Builder builder;
            DialogInterface.OnClickListener exitListener;
            // While the system still allows a rationale, the user can grant again from here;
            // otherwise the request would not be shown again, so the only route left is the app's
            // settings page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_required);
                builder.setMessage(R.string.write_stoage_perm_neccessary);
                builder.setPositiveButton(R.string.yes_grant_perm, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
                });
                exitListener = (dialog, i) -> {
                    dialog.dismiss();
                    finish();
                };
            } else {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.perm_denied);
                builder.setMessage(R.string.you_have_denied);
                builder.setPositiveButton(R.string.go_to_settings, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                });
                exitListener = (dialog, i) -> {
                    dialog.dismiss();
                    finish();
                };
            }
            // Both variants share the negative button, which closes the activity without the
            // permission.
            builder.setNegativeButton(R.string.no_exit_app, exitListener);
            builder.create().show();
        }
    }

    @Override
    protected void onStart() {
        // Syncs the switch with the stored isEnabled value on every start; a change here runs the
        // switch listener with its service and broadcast side effects.
        if (serviceSwitch != null && preferences != null) {
            boolean isChecked = preferences.getBoolean("isEnabled", false);
            serviceSwitch.setChecked(isChecked);
        }
        // The clipboard is read 500 ms after start, and only while the switch is on.
        if (serviceSwitch != null && serviceSwitch.isChecked()) {
            new Handler().postDelayed(() -> {
                InstasaveActivity.this.pasteLinkFromClipboard();
            }, 500);
        }
        // Registration here is paired with unregistering in onStop; EventBus rejects registering
        // the same subscriber twice, and events posted while stopped are not delivered to this
        // activity.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_downloads) {
	        startActivityForResult(new Intent(getApplicationContext(), MyDownloadsActivity.class), 999);
        } else if (id == android.R.id.home) {
            AppHelper.showRateDialog(this, preferencesEditor, "isRated");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.instasave, menu);
        return true;
    }

    /**
     * Scans the movie folders and then the picture folders, sorts all files by modification time
     * and reverses them, so the newest file comes first.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {
        @Override
        protected ArrayList<MediaItem> doInBackground(Void... voidArr) {
            ArrayList<MediaItem> mediaList = new ArrayList<>();
            String[] imagesPaths = new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InstaSave", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/FastSave"};
            String[] videoPaths = new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/InstaSave", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/FastSave"};
            int videoPathCount = videoPaths.length;
            List<File> fileList = new ArrayList<>();
            for (int i = 0; i < videoPathCount; i++) {
                String videoPath = videoPaths[i];
                try {
                    File videoDir = new File(videoPath);
                    if (videoDir.exists()) {
                        // A missing folder is skipped; listFiles can return null, and the
                        // exception this raises in Arrays.asList is swallowed, leaving that folder
                        // out.
                        fileList.addAll(Arrays.asList(videoDir.listFiles()));
                    }
                } catch (Exception ignored) {
                }
            }
            int imagePathCount = imagesPaths.length;
            for (int i = 0; i < imagePathCount; i++) {
                String imagePath = imagesPaths[i];
                try {
                    File imageDir = new File(imagePath);
                    if (imageDir.exists()) {
                        fileList.addAll(Arrays.asList(imageDir.listFiles()));
                    }
                } catch (Exception ignored) {
                }
            }
            File[] allFiles = fileList.toArray(new File[0]);
            if (allFiles != null && allFiles.length > 0) {
                try {
                    // Sorts ascending by lastModified; the reverse below then gives newest first,
                    // for images and videos together.
                    Arrays.sort(allFiles, (file, file2) -> Long.valueOf(file.lastModified()).compareTo(file2.lastModified()));
                } catch (Exception ignored) {
                }
                for (File file : allFiles) {
                    mediaList.add(new MediaItem(file.getAbsolutePath(), false));
                }
            }
            if (!mediaList.isEmpty()) {
                Collections.reverse(mediaList);
            }
            return mediaList;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaItem> downloadedFiles) {
            // On API 29+ the Android 10 dialog is shown once, the first time any downloaded file
            // is found.
            if (sdkVersion > 28 && !downloadedFiles.isEmpty() && !preferences.getBoolean("isDemoOpened", false)) {
                showAndroidTenDialog();
            }
            // Replaces the activity's list; the adapter is given the new list only when it has
            // items.
            mediaList = downloadedFiles;
            if (!downloadedFiles.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                whiteBgView.setVisibility(View.VISIBLE);
                extraSpacingView.setVisibility(View.GONE);
                mediaAdapter.setItems(mediaList);
                infoText.setVisibility(View.GONE);
                downloadedButton.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                downloadedButton.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                whiteBgView.setVisibility(View.GONE);
                extraSpacingView.setVisibility(View.VISIBLE);
            }
            // The cached promo pages are placed again because the fresh list holds only files.
            if (MyApplication.getInstance().pages != null) {
                onMediaLoaded(null);
            }
            super.onPostExecute(downloadedFiles);
        }
    }

    /**
     * Deletes one file off the UI thread behind its own progress dialog, separate from the
     * activity's download dialog, and then removes its entry from the strip.
     */
    class DeleteFileTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        MediaItem item;

        /**
         * The entry is fixed when the task is created; its position is looked up when it is
         * removed.
         */
        public DeleteFileTask(MediaItem i) {
            item = i;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InstasaveActivity.this);
            progressDialog.setMessage(InstasaveActivity.this.getString(R.string.deleting));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // One step is enough for the bar, since the task deletes a single file.
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String filePath = item.path;
            File imageFile = new File(filePath);
            // The media store entry is removed when the delete succeeded or the file was already
            // gone; the MIME family comes from the extension, with anything other than .jpg, .png
            // or .gif treated as video.
            if (imageFile.delete() || !imageFile.exists()) {
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".gif")) {
                    AppUtils.removeFromMediaStore(InstasaveActivity.this, new File(filePath), "image/*");
                } else {
                    AppUtils.removeFromMediaStore(InstasaveActivity.this, new File(filePath), "video/*");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (mediaAdapter != null) {
                    // indexOf returns -1 if the entry has already left the list, for example after
                    // a reload; removeMediaAt then throws and the catch below skips the rest,
                    // including the ad.
                    removeMediaAt(mediaList.indexOf(item));
                }
                showInterstitialAd();
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }
    }
}
