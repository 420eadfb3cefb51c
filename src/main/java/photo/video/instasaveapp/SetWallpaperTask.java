/*
 * Sets the story currently shown in StoryViewerActivity as the device wallpaper on a background
 * thread. A toast appears before the work starts and another reports the result afterwards; both
 * toasts run on the UI thread.
 */
package photo.video.instasaveapp;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.data.AppUtils;
import com.igsaver.success.R;

class SetWallpaperTask extends AsyncTask<Void, Void, Boolean> {
    final StoryViewerActivity activity;

    SetWallpaperTask(StoryViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Any exception thrown while reading the story list, decoding the file or applying the
        // wallpaper ends the task with false.
        try {
            // The position is read when the background work runs, not when the task is created.
            Bitmap image = BitmapFactory.decodeFile(StoryViewerActivity.stories.get(activity.currentPosition).path);
            WallpaperManager manager = WallpaperManager.getInstance(activity);
            manager.setBitmap(image);
            manager.suggestDesiredDimensions(AppUtils.screenWidth, AppUtils.screenHeight);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The boolean from doInBackground picks the success or failure message.
        Toast.makeText(activity, success ? R.string.wallpaper_set : R.string.unable_set_wallpaper, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(activity.getApplicationContext(), R.string.applying, Toast.LENGTH_SHORT).show();
    }
}
