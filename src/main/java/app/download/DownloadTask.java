package app.download;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.data.DIS;
import com.data.DownloadItem;

import java.util.ArrayList;

import photo.video.instasaveapp.InstasaveActivity;

/**
 * Hands a list of found files to the download service, then closes the progress dialog and
 * tells the main screen that the download has started.
 */
public class DownloadTask extends AsyncTask<ArrayList<DownloadItem>, Void, Void> {
    private final InstasaveActivity activity;
    private final Dialog progressDialog;

    public DownloadTask(InstasaveActivity activity, Dialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(ArrayList<DownloadItem>... lists) {
        // Only the first list given to execute() is sent. DIS reads it from extra "listSources".
        Intent intent = new Intent(activity, DIS.class);
        intent.putParcelableArrayListExtra("listSources", lists[0]);
        activity.startService(intent);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread once the service has been asked to start, which is before any
        // file is saved.
        progressDialog.dismiss();
        activity.onDownloadComplete();
    }
}
