/*
 * Decodes a saved picture file on a background thread, hands it to WallpaperManager and asks for
 * the screen size stored in AppUtils, then reports the result on the main thread with a toast.
 * onPreExecute announces the start, and any exception during decoding or setting becomes a false
 * result rather than a crash.
 */
package photo.video.instasaveapp;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.data.AppUtils;
import com.igsaver.success.R;

/**
 * Sets the picture of an entry of the main screen's list as the device wallpaper, with toasts
 * before and after.
 */
class WallpaperTask extends AsyncTask<Void, Void, Boolean> {
    final InstasaveActivity activity;
    final String path;

    WallpaperTask(InstasaveActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Bitmap image = BitmapFactory.decodeFile(path);
            WallpaperManager manager = WallpaperManager.getInstance(activity);
            manager.setBitmap(image);
            manager.suggestDesiredDimensions(AppUtils.screenWidth, AppUtils.screenHeight);
        } catch (Exception e) {
            // Any failure, including a refused permission, ends in the failure toast instead of
            // propagating.
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(activity, R.string.applying, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Toast.makeText(activity, success ? R.string.wallpaper_set : R.string.unable_set_wallpaper, Toast.LENGTH_SHORT).show();
    }
}
