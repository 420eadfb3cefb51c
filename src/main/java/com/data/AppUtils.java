/*
 * Static helpers shared by the app's screens: HMAC-SHA256 signing with hex output,
 * activity-liveness and density checks, media store registration and removal for saved files, a
 * version check that turns a JSON response into an install or update dialog, and two promotional
 * dialogs. Both dialog builders follow the same path. Each inflates one layout, fills its views
 * and links a slide pager to a tab indicator. A java.util.Timer then advances the pager every
 * three seconds until the dialog's dismiss listener stops it. checkAppUpgrade calls isActivityDead
 * before posting UI work, and the media methods switch between ContentResolver calls and
 * broadcasts by API level.
 */
package com.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.google.android.material.tabs.TabLayout;
import com.igsaver.success.R;
import com.skyfishjy.library.RippleBackground;
import com.zbrains.ClickableViewPager;
import com.zbrains.DrawableSlide;
import com.zbrains.MediaRecord;

import core.adapter.SlideAdapter;
import core.crypto.StringDecryptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import photo.video.instasaveapp.AppHelper;

public class AppUtils {

    public static Typeface typeface;
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Signs value with key as HMAC-SHA256 and returns the 32-byte digest as 64 lowercase hex
     * characters, or null if any step throws. Both strings become bytes through the platform
     * default charset, so a verifier must encode them the same way to get a matching digest.
     */
    public static String hmacSha256(String value, String key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // On API 28 and later the digest is encoded by toHex; older releases use the
            // commons-codec Hex encoder. Both branches yield the same lowercase hex text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                final byte[] rawHmac = mac.doFinal(value.getBytes());
                return toHex(rawHmac);
            } else {
                final Hex hex = new Hex();
                byte[] rawHmac = mac.doFinal(value.getBytes());
                return new String(hex.encode(rawHmac), "UTF-8");
            }
        } catch (Exception e) {
            // Any failure, including a null key or value, lands here and becomes a null result, so
            // callers must null-check it.
            return null;
        }
    }

    /**
     * Formats each byte as two hex digits, with the builder sized for exactly two characters per
     * byte. %02x formats a negative byte by its unsigned value, so -1 becomes ff rather than a
     * signed number.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * A null activity counts as dead. From API 17 the check is isDestroyed; older releases lack
     * that method, so isFinishing is used instead.
     */
    public static boolean isActivityDead(@Nullable Activity activity) {
        if (null == activity)
            return true;

        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                ? activity.isDestroyed() : activity.isFinishing();
    }

    /**
     * Scales dp by densityDpi/160, the baseline density. For example, 10 dp at 480 dpi gives 10 *
     * 3 = 30 px. The result is a float and is not rounded.
     */
    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();

        return dp * (r.getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Returns whatever StringDecryptor produces from the stored encoded constant. Nothing is
     * cached, so every call decodes again.
     */
    public static String getFetchUrl() {
        return StringDecryptor.decrypt("gukmhsjOuHaHR0cDovL2Zhc3RzYXZlYXBwLmNvbS9hbmRyb2lkL2ZldGNodXJsLnBocA");
    }

    /**
     * Fallback update text that checkAppUpgrade shows when the server message is too short.
     */
    public static String getUpdateMessage(Context applicationContext) {
        return applicationContext.getString(R.string.update_your_app_to);
    }


    /**
     * Fallback install text that checkAppUpgrade shows when the server message is too short.
     */
    public static String getInstallMessage(Context applicationContext) {
        return applicationContext.getString(R.string.the_app_using);
    }

    /**
     * Matches the substring anywhere in the name and is case-sensitive. So "a.jpg" and "a.jpg.tmp"
     * both return true, "A.JPG" returns false, and a null name throws. The context argument is not
     * read.
     */
    public static boolean isJpgFile(Context context, String filename) {
        if (filename.contains(".jpg"))
            return true;
        else
            return false;
    }

    public static void showToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads verCode, doUpgrade, newPackName and dialogMessage from the response and decides which
     * dialog, if any, to show. A positive doUpgrade always leads to an install dialog. Otherwise
     * an update dialog appears only when verCode exceeds the installed versionCode. Dialogs are
     * posted through runOnUiThread, so this may be called from a background thread. A missing key,
     * bad number or unknown own package is swallowed, and nothing is shown.
     */
    public static void checkAppUpgrade(Activity activity, JSONObject response) {
        try {
            int latestVersion = response.getInt("verCode");
            boolean doUpgrade = response.getInt("doUpgrade") > 0;
            String newPackageName = "photo.video.instasaveapp";
            if (doUpgrade) {
                // newPackName is read only on the install path, so a response with doUpgrade at
                // zero need not carry it.
                newPackageName = response.getString("newPackName");
            }
            // dialogMessage is needed on both paths. If it is absent, the JSONException ends the
            // method before any dialog is posted.
            String action = response.getString("dialogMessage");
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            if (doUpgrade) {
                // Liveness is checked before posting so no dialog is built for a finished screen.
                // The check is not repeated inside the posted block.
                if (isActivityDead(activity))
                    return;

                // Copied into an effectively final local so the lambda below can capture it.
                String finalNewPackageName = newPackageName;
                activity.runOnUiThread(() -> {
                    // A server message of ten characters or fewer is replaced by the localized
                    // install text. For example, an empty string or "none" falls back, while a
                    // full sentence is shown as sent.
                    String message = action.length() <= 10 ? AppUtils.getInstallMessage(activity.getApplicationContext()) : action;
                    AppHelper.showUpdateDialog(activity, activity.getString(R.string.install), message, finalNewPackageName);
                });
            } else {
                // Example: verCode 42 against an installed versionCode of 40 shows the update
                // dialog; a verCode of 40 or lower shows nothing.
                if (latestVersion > currentVersion) {
                    if (isActivityDead(activity))
                        return;

                    activity.runOnUiThread(() -> {
                        String message = action.length() <= 10 ? AppUtils.getUpdateMessage(activity.getApplicationContext()) : action;
                        AppHelper.showUpdateDialog(activity, activity.getString(R.string.update), message, "photo.video.instasaveapp");
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NumberFormatException e) {

        } catch (JSONException e) {

        }
    }

    public static void removeFromMediaStore(Context context, File file, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (type.equals("video/*")) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "= ?", new String[]{file.getAbsolutePath()});
            } else {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "= ?", new String[]{file.getAbsolutePath()});
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file)));
        }

    }

    public static void addToMediaStore(Context context, File file, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (type.equals("video/*")) {
                ContentValues content = new ContentValues();
                content.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
                content.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.VideoColumns.TITLE, "FastSave");
                content.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, "FastSave");
                content.put(MediaStore.Video.VideoColumns.DESCRIPTION, "FastSave");
                // The media store keeps DATE_ADDED in seconds.
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                // DATE_TAKEN is written in milliseconds, unlike DATE_ADDED, and only on API 29 and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    content.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
                }
                ContentResolver contentResolver = context.getContentResolver();
                Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                contentResolver.insert(contentUri, content);
            } else if (type.equals("image/*")) {
                ContentValues content = new ContentValues();
                content.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                content.put(MediaStore.Images.ImageColumns.TITLE, "FastSave");
                content.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "FastSave");
                content.put(MediaStore.Images.ImageColumns.DESCRIPTION, "FastSave");
                content.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                content.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    content.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                }
                ContentResolver contentResolver = context.getContentResolver();
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                contentResolver.insert(contentUri, content);
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    /**
     * Shows a promotional dialog built from selectedRecord, with its title, description, button
     * text, a Glide-loaded icon and a pager of its slides with a tab indicator. Tapping a slide or
     * the rippling content area dismisses the dialog, opens the record's link with ACTION_VIEW and
     * removes the record from the application's pages list. Must run on the UI thread, since it
     * inflates and shows views directly.
     */
    public static void showPromoDialog(Activity activity, MediaRecord selectedRecord) {
        // Single-element arrays let the page listener, timer task and posted lambdas share a
        // mutable counter, because captured locals must be effectively final.
        int[] currentPage = new int[1];

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") final View view_alertdialog = inflater.inflate(R.layout.input_dialog, null);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(view_alertdialog);
        view_alertdialog.findViewById(R.id.cancel_action).setOnClickListener(v -> {
            dialog.dismiss();
        });

        TextView tvTitle = view_alertdialog.findViewById(R.id.tvTitle);
        tvTitle.setText(selectedRecord.title);

        TextView tvDescription = view_alertdialog.findViewById(R.id.tvDescription);
        tvDescription.setText(selectedRecord.description);

        TextView tvButton = view_alertdialog.findViewById(R.id.tvButton);
        tvButton.setText(selectedRecord.buttonText);
        Glide.with(activity.getApplicationContext()).load(selectedRecord.iconUrl).centerCrop()
                .into((ImageView) view_alertdialog.findViewById(R.id.ivIcon));

        ClickableViewPager viewPager = view_alertdialog.findViewById(R.id.vpPager);
        // Same action as the content-area click. Dismissing first fires the dismiss listener,
        // which stops the timer before the link opens.
        viewPager.setOnItemClickListener((int position) -> {
            dialog.dismiss();
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedRecord.link));
            activity.startActivity(browseIntent);
            photo.video.instasaveapp.MyApplication.getInstance().pages.remove(selectedRecord);
        });

        TabLayout tabLayout = view_alertdialog.findViewById(R.id.tabLayout);
        // With autoRefresh set to true, the tabs follow adapter changes, so the adapter set
        // afterwards still yields one dot per slide.
        tabLayout.setupWithViewPager(viewPager, true);

        viewPager.setAdapter(new SlideAdapter(activity.getApplicationContext(), selectedRecord.slides));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the counter in step with manual swipes, so the next automatic step
                // continues from the page the user chose.
                currentPage[0] = i;
            }

        });

        // Set on dismiss. It is checked both on the timer thread and inside the posted UI block,
        // because a tick may already be queued when the dialog closes.
        final boolean[] done = {false};

        currentPage[0] = 0;
        // Auto-advance the slides every three seconds until the dialog is dismissed
        Timer timer = new Timer();
        // TimerTask runs on the timer's own thread, so the page change is posted to the pager's UI
        // thread. With three slides, the first tick at 3 s moves to page 1, then 6 s to page 2,
        // then 9 s wraps to 0.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (done[0])
                    return;

                viewPager.post(() -> {
                    if (done[0])
                        return;
                    currentPage[0]++;
                    // Wraps past the last slide; with an empty list the counter is reset to 0 on
                    // every tick.
                    if (currentPage[0] >= selectedRecord.slides.size())
                        currentPage[0] = 0;

                    viewPager.setCurrentItem(currentPage[0], true);
                });
            }
        }, 3000, 3000);

        RippleBackground contentMenu = view_alertdialog.findViewById(R.id.content);
        contentMenu.startRippleAnimation();
        contentMenu.setOnClickListener(v -> {
            dialog.dismiss();
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedRecord.link));
            activity.startActivity(browseIntent);
            photo.video.instasaveapp.MyApplication.getInstance().pages.remove(selectedRecord);
        });

        // Any dismissal, by cancel button, click or back press, stops rotation. The flag drops
        // queued posts, cancel ends the timer thread, and purge clears its queue.
        dialog.setOnDismissListener(dialog1 -> {
            done[0] = true;
            timer.cancel();
            timer.purge();
        });

        dialog.show();
    }


    /**
     * Uses the same layout and auto-advancing pager as showPromoDialog, but with fixed text, a
     * bundled icon, two bundled slides and a plain ViewPager without per-slide clicks. Tapping the
     * content area opens the store page of a fixed package through the market scheme. If no
     * activity handles that scheme, it falls back to the web address.
     */
    public static void showLockerPromoDialog(Activity activity) {
        int[] currentPage = new int[1];

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") final View view_alertdialog = inflater.inflate(R.layout.input_dialog, null);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(view_alertdialog);
        view_alertdialog.findViewById(R.id.cancel_action).setOnClickListener(v -> {
            dialog.dismiss();
        });

        TextView tvTitle = view_alertdialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Photo, Video Locker-Calculator");

        TextView tvDescription = view_alertdialog.findViewById(R.id.tvDescription);
        tvDescription.setText(R.string.hide_your_pictures_video_in);

        TextView tvButton = view_alertdialog.findViewById(R.id.tvButton);
        tvButton.setText(R.string.try_now);

        Glide.with(activity.getApplicationContext()).load(R.drawable.smartlocker).centerCrop()
                .into((ImageView) view_alertdialog.findViewById(R.id.ivIcon));

        ViewPager viewPager = view_alertdialog.findViewById(R.id.vpPager);

        TabLayout tabLayout = view_alertdialog.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager, true);

        // Raw ArrayList with two slides, so the timer cycles pages 0, 1, 0, 1.
        ArrayList slideList = new ArrayList<>();
        slideList.add(new DrawableSlide(R.drawable.smart_calc1));
        slideList.add(new DrawableSlide(R.drawable.smart_calc3));

        viewPager.setAdapter(new SlideAdapter(activity.getApplicationContext(), slideList));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float f, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage[0] = i;
            }

        });

        // Plays the role of done in showPromoDialog and is checked before and after the post for
        // the same reason.
        final boolean[] doStop = {false};

        currentPage[0] = 0;
        // Auto-advance the slides every three seconds until the dialog is dismissed
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (doStop[0])
                    return;

                viewPager.post(() -> {
                    if (doStop[0])
                        return;

                    currentPage[0]++;
                    if (currentPage[0] >= slideList.size())
                        currentPage[0] = 0;
                    viewPager.setCurrentItem(currentPage[0], true);
                });

            }
        }, 3000, 3000);

        RippleBackground contentMenu = view_alertdialog.findViewById(R.id.content);
        contentMenu.startRippleAnimation();
        contentMenu.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // ActivityNotFoundException means no installed app handles the market scheme, so
                // the fallback opens the same listing over HTTP. If that also has no handler, the
                // exception escapes the click listener.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=smart.calculator.gallerylock")));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=smart.calculator.gallerylock")));
            }
        });

        dialog.setOnDismissListener((dialog1) -> {
            doStop[0] = true;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        });

        dialog.show();
    }
}
