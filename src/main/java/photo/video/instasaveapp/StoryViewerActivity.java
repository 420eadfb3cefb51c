/*
 * Shows a swipeable full-screen viewer over the shared static stories list, starting at the index
 * passed as the "position" extra and keeping the visible index in currentPosition as pages scroll.
 * Each page is a StoryImageView filled by ImageLoader from the item's file path, inside a
 * JazzyViewPager with a cube transition. The bar buttons all act on the item at currentPosition:
 * hide it through an external locker app, open post info, set it as wallpaper, share it or repost
 * it. A confirmed move through the locker removes the item from whichever list screen is alive and
 * closes the viewer. stories must be filled before this activity starts, because the adapter reads
 * its size at once.
 */
package photo.video.instasaveapp;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.album.AlbumFragment;
import app.image.loader.ImageLoader;
import app.adapter.MediaItem;
import app.view.StoryImageView;

import com.data.AppUtils;
import com.google.android.material.snackbar.Snackbar;
import com.igsaver.success.R;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import java.io.File;
import java.util.ArrayList;


@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StoryViewerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set in onCreate to the latest created viewer and used as the Context for image loading and
     * the hide dialog.
     */
    public static StoryViewerActivity instance;

    /**
     * Display size in pixels, read once in onCreate and used as the decode size for every page.
     */
    int screenWidth, screenHeight;

    private JazzyViewPager pager;

    /**
     * Index into stories of the item the bar buttons act on; it starts from the launch extra and
     * then follows scrolling.
     */
    int currentPosition;

    View topBar;
    View bottomBar;

    /**
     * Shared list read by the adapter and every action; after a move, the index into this list is
     * passed to the caller's list for removal.
     */
    public static ArrayList<MediaItem> stories;

    /**
     * Stays null until the options menu is created, which is why both visibility updates check it
     * first.
     */
    MenuItem infoMenuItem;

    ImagePagerAdapter pagerAdapter;

    /**
     * Records which hide option was picked, so onActivityResult removes the item only after a
     * move, not after a copy.
     */
    private boolean moveRequested;

    /**
     * Fades both bars out when the bottom bar is visible and in otherwise, so the top bar's state
     * is taken to match the bottom bar's. setFillAfter keeps the final alpha, and the listeners
     * set the final visibility only once the fade ends. The same Animation instance drives both
     * bars.
     */
    public void toggleControls() {

        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        out.setFillAfter(true);
        in.setFillAfter(true);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                bottomBar.setVisibility(View.GONE);

                topBar.setVisibility(View.GONE);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                bottomBar.setVisibility(View.VISIBLE);

                topBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (bottomBar.getVisibility() == View.VISIBLE) {

            bottomBar.startAnimation(out);

            topBar.startAnimation(out);
        } else {

            bottomBar.startAnimation(in);

            topBar.startAnimation(in);
        }

    }

    /**
     * Runs repeatedly during a swipe with the index of the left page, so currentPosition changes
     * as soon as a drag starts, not only when a page is selected. The info item is visible only
     * when the file name starts with a letter. Any failure here, such as an empty file name, is
     * ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;

        try {
            String filePath = stories.get(currentPosition).path;
            String fileName = new File(filePath).getName();
            if (infoMenuItem != null) {
                infoMenuItem.setVisible(Character.isLetter(fileName.toCharArray()[0]));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Builds one StoryImageView per stories entry and registers it with the pager by position, so
     * that destroyItem can find the view again later.
     */
    private class ImagePagerAdapter extends PagerAdapter {


        public ImagePagerAdapter() {

        }

        @Override
        public int getCount() {
            return stories.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String filePath = stories.get(position).path;

            StoryImageView view = new StoryImageView(StoryViewerActivity.this);

            // Decodes at the screen width and 100 pixels less than the screen height; on a 1080 by
            // 1920 display, that is 1080 by 1820.
            ImageLoader.with(instance).load(new File(filePath)).resize(screenWidth, screenHeight - 100).prepare().configure().into(view);

            container.addView(view);
            // The pager maps this position to the view; destroyItem looks the view up through this
            // mapping instead of using its object argument.
            pager.setObjectForPosition(view, position);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pager.findViewFromObject(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pager may wrap each page in an outline container
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == object;
            } else {
                return view == object;
            }
        }

        /**
         * Returns no saved state, so the pager restores nothing from the adapter when it is
         * recreated.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Must run after currentPosition is read from the intent, because its last step opens that
     * page.
     */
    private void setupPager(JazzyViewPager.TransitionEffect transitionEffect) {

        pager = findViewById(R.id.jazzy_pager);

        pager.setTransitionEffect(transitionEffect);

        pagerAdapter = new ImagePagerAdapter();

        pager.setAdapter(pagerAdapter);

        pager.setPageMargin(0);

        pager.setOnPageChangeListener(this);

        pager.setCurrentItem(currentPosition);
    }

    /**
     * Both options send the same locker intent with request code 215 and differ only in the doCut
     * flag and in moveRequested. If no activity handles the action, the locker-unavailable message
     * is shown instead. The dialog is dismissed either way.
     */
    private void showMoveOrCopyDialog(final ArrayList<String> paths) {

        final Dialog dialog = new Dialog(instance, R.style.CustomDialogTheme);
        View view = instance.getLayoutInflater().inflate(R.layout.delete_dialog, null);

        TextView tv = view.findViewById(R.id.textView1);
        tv.setTypeface(AppUtils.typeface);
        tv.setText(getString(R.string.hide_options));

        TextView tvDialogText = view.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppUtils.typeface);
        tvDialogText.setText(getString(R.string.choose_option_to_hide));

        dialog.setContentView(view);

        TextView moveOption = view.findViewById(R.id.tvDelete);
        moveOption.setText(getString(R.string.move));

        TextView keepCopyOption = view.findViewById(R.id.tvCancel);
        keepCopyOption.setText(getString(R.string.keep_copy));

        view.findViewById(R.id.rlDelete).setOnClickListener(v -> {

            // Set before the launch, so the flag is in place when the result comes back.
            moveRequested = true;

            Intent intent = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");

            intent.putExtra("doCut", true);
            intent.putExtra("type", "insta_pics");
            intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);

            try {
                startActivityForResult(intent, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(instance);
            }

            dialog.dismiss();

        });

        view.findViewById(R.id.rlCancel).setOnClickListener(v -> {

            moveRequested = false;

            Intent intent = new Intent("ACTION_LOCK_FROM_SHARE_ACTIVITY");

            intent.putExtra("doCut", false);
            intent.putExtra("type", "insta_pics");
            intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);

            try {
                startActivityForResult(intent, 215);
            } catch (Exception e) {
                AppHelper.showLockerUnavailable(instance);
            }

            dialog.dismiss();

        });

        dialog.show();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_story_viewer);

        topBar = findViewById(R.id.rlTop);

        bottomBar = findViewById(R.id.llBottom);

        // The status bar color only takes effect once the draw-system-bar-backgrounds flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFF000000);
        }

        // Assigned before any page can load, since the adapter passes it to ImageLoader.
        instance = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInfo).setOnClickListener(this);
        findViewById(R.id.btnSetWallpaper).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        findViewById(R.id.btnRepost).setOnClickListener(this);
        findViewById(R.id.btnLock).setOnClickListener(this);

        // Falls back to the first item when the caller passes no position.
        currentPosition = getIntent().getIntExtra("position", 0);

        setupPager(JazzyViewPager.TransitionEffect.CubeOut);

        // On the first launch, sisFirstTime2 defaults to false, so the first block is skipped;
        // sisFirstTime1 defaults to true, so the hint shows and both flags flip. On the second
        // launch, sisFirstTime2 is true, so the hint shows and that flag is cleared, while
        // sisFirstTime1 is already false. Later launches show nothing.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        // The tap hint is shown on the first two launches
        if (sharedPreferences.getBoolean("sisFirstTime2", false)) {
            Snackbar.make(pager, R.string.single_tap_hide_double, Snackbar.LENGTH_LONG).show();

            prefsEditor.putBoolean("sisFirstTime2", false);
            prefsEditor.apply();

        }

        if (sharedPreferences.getBoolean("sisFirstTime1", true)) {
            Snackbar.make(pager, R.string.single_tap_hide_double, Snackbar.LENGTH_LONG).show();
            prefsEditor.putBoolean("sisFirstTime1", false);
            prefsEditor.putBoolean("sisFirstTime2", true);
            // commit writes synchronously, unlike the apply in the block above.
            prefsEditor.commit();
        }

    }

    /**
     * Sets the info item's starting visibility with the same first-letter rule that is used while
     * scrolling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer, menu);

        infoMenuItem = menu.findItem(R.id.action_info);

        String filePath = stories.get(currentPosition).path;
        String fileName = new File(filePath).getName();
        if (infoMenuItem != null) {
            infoMenuItem.setVisible(Character.isLetter(fileName.toCharArray()[0]));
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each action reads the item at currentPosition at the moment of the click, not when the
     * dialog was opened.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.btnLock:
                AlertDialog.Builder builder = new AlertDialog.Builder(StoryViewerActivity.this);

                builder.setTitle(R.string.secure_photo);

                builder.setMessage(R.string.you_can_hide);

                // The move-or-copy choice is offered only when the locker package is installed;
                // otherwise a promo dialog is shown instead.
                builder.setPositiveButton(R.string.hide_photo, (dialog, which) -> {
                    ArrayList<String> paths = new ArrayList<String>();
                    paths.add(stories.get(currentPosition).path);

                    if (!AppHelper.isPackageInstalled("smart.calculator.gallerylock", getPackageManager())) {
                        AppUtils.showLockerPromoDialog(StoryViewerActivity.this);
                    } else {
                        showMoveOrCopyDialog(paths);
                    }
                });

                // Declining or cancelling this dialog shows an interstitial ad.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    MyApplication.getInstance().showInterstitialAd();
                });

                builder.setOnCancelListener(dialog -> {
                    MyApplication.getInstance().showInterstitialAd();
                });

                builder.create().show();

                break;
            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.btnInfo:

                String filePath = stories.get(currentPosition).path;
                // Any path that contains three underscores passes the test and opens the info
                // screen; other files get a toast instead.
                if ((filePath.lastIndexOf("___-") >= 0) || (filePath.lastIndexOf("___") >= 0)) {
                    Intent intent = new Intent(this, IFrameActivity.class);
                    intent.putExtra("filePath", filePath);
                    startActivity(intent);
                    MyApplication.getInstance().showInterstitialAd();
                } else {
                    Toast.makeText(this, R.string.post_info_not_available, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.btnSetWallpaper:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(StoryViewerActivity.this);

                builder1.setTitle(R.string.set_as_wallpaper);

                builder1.setMessage(R.string.set_this_photo_wallpaper);

                builder1.setPositiveButton(R.string.set_wallpaper, (dialog, which) -> {
                    // Runs on the thread pool executor rather than AsyncTask's serial default, so
                    // it does not queue behind other tasks.
                    new SetWallpaperTask(StoryViewerActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });

                builder1.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    MyApplication.getInstance().showInterstitialAd();
                });

                builder1.setOnCancelListener(dialog -> {
                    MyApplication.getInstance().showInterstitialAd();
                });

                builder1.create().show();

                break;
            case R.id.btnShare:

                // If this call returns true, sharing is left to onAdClosed and the click handler
                // returns here. If it returns false, the same share intent is built and opened
                // right away below.
                if (MyApplication.getInstance().showInterstitialAdWithCallback(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");

                        // The FileProvider authority is the package name, so the provider must be
                        // declared under that authority for this call to succeed.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                getApplicationContext(), getPackageName(), new File(stories.get(currentPosition).path)));

                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    }
                })) return;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName(), new File(stories.get(currentPosition).path)));

                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share));
                startActivity(chooser);

                break;

            case R.id.btnRepost:

                // Only the file path is handed to the repost screen.
                Intent intent = new Intent(getApplicationContext(), RepostActivity.class);
                intent.putExtra("filePath", stories.get(currentPosition).path);
                startActivity(intent);

                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful move removes the item, never a copy. The album fragment takes
        // priority, and the main activity's list is used when no fragment instance exists.
        // Failures in either removal are ignored, and the viewer closes afterwards.
        if ((requestCode == 215) && (resultCode == RESULT_OK) && (moveRequested)) {
            try {
                if (AlbumFragment.currentInstance != null) {
                    AlbumFragment.currentInstance.removeAt(currentPosition);
                } else {
                    if (InstasaveActivity.activityInstance != null)
                        InstasaveActivity.activityInstance.removeMediaAt(currentPosition);
                }
            } catch (Exception e) {
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {

        // Replaces the exit transition with a fade every time the activity pauses.
        overridePendingTransition(0, R.anim.fade_out);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
