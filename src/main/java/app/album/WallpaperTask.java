/*
 * Sets the picture at a given position in AlbumFragment's static items list as the device
 * wallpaper on a background thread, with a toast before it starts and a result toast after.
 */
package app.album;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.data.AppUtils;
import com.igsaver.success.R;

import java.io.IOException;

class WallpaperTask extends AsyncTask<Void, Void, Void> {
    final AlbumFragment fragment;
    final int position;
    /**
     * Set only by an IOException in doInBackground and read in onPostExecute to choose the result
     * toast.
     */
    boolean failed;

    WallpaperTask(AlbumFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The file is decoded at full size; position must still be valid in the shared list when
        // this runs.
        Bitmap bitmap = BitmapFactory.decodeFile(AlbumFragment.items.get(position).path);
        WallpaperManager manager = WallpaperManager.getInstance(fragment.getActivity());
        try {
            manager.setBitmap(bitmap);
            // Desired dimensions come from the screen size held in AppUtils and are suggested
            // after the bitmap is set.
            manager.suggestDesiredDimensions(AppUtils.screenWidth, AppUtils.screenHeight);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(fragment.getActivity(), R.string.applying, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Toast.makeText(fragment.getActivity(), failed ? R.string.unable_set_wallpaper : R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
    }
}
