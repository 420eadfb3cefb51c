package photo.video.instasaveapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.data.AppUtils;
import com.igsaver.success.R;

/**
 * Small dialogs and checks shared by the screens: update and rating prompts, the delete
 * confirmation and the locker messages.
 */
public class AppHelper {

    /** Sets the typeface that the app's own dialogs use. Called once at start-up. */
    public static void initialize() {
        AppUtils.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /** Asks to install or update packageName; the button opens its store page. */
    public static void showUpdateDialog(Activity activity, String title, String message, String packageName) {
        // The positive button reuses title as its label.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(title, (dialog, which) -> openStorePage(activity, packageName))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Asks for a rating: rate now opens the store page, never stops the prompt for good. */
    public static void showRatePrompt(Activity activity, SharedPreferences preferences) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> openStorePage(activity, activity.getPackageName()))
                .setNeutralButton(R.string.rate_later, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.rate_never, (dialog, which) -> preferences.edit().putBoolean("neverRate", true).apply())
                .show();
    }

    /** Asks for a rating; rating stores key as true and opens the store page. */
    public static void showRateDialog(Activity activity, SharedPreferences.Editor editor, String key) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    // commit() writes synchronously, so key is stored before the store page takes
                    // over.
                    editor.putBoolean(key, true).commit();
                    openStorePage(activity, activity.getPackageName());
                })
                .setNegativeButton(R.string.rate_later, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Tells the user that the locker app could not be opened. */
    public static void showLockerUnavailable(Activity activity) {
        Toast.makeText(activity, R.string.locker_unavailable, Toast.LENGTH_LONG).show();
    }

    /** Asks before deleting; deleteTask runs only when the user confirms. */
    public static void confirmDelete(Activity activity, Runnable deleteTask) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteTask.run())
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flag 0 asks for no extra package details; only whether the package is known matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store app on packageName, or its web page when no store app is there. */
    private static void openStorePage(Activity activity, String packageName) {
        try {
            // Throws ActivityNotFoundException when no app handles market: links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Web fallback for devices without a store app.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
