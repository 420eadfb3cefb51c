/*
 * Fetches JSON on a worker thread through the app's shared OkHttp client, turns each entry of its
 * "pages" array into a MediaRecord, and passes the list to the listener on the main thread. The
 * feed is handled as one unit: any read or parse error makes the background step return null, and
 * onPostExecute then skips the listener.
 */
package com.zbrains;

import android.app.Activity;
import android.os.AsyncTask;

import com.data.AppUtils;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import photo.video.instasaveapp.MyApplication;

/**
 * Reads the feed from the backend (setting "instasave.backend" + "/feed"), hands it to the
 * update check and delivers its promo pages to the listener. Nothing is delivered when the feed
 * cannot be read.
 */
public class MediaLoadTask extends AsyncTask<Void, Void, ArrayList<MediaRecord>> {
    private final Activity activity;
    private final MediaListener listener;

    public MediaLoadTask(Activity activity, MediaListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected ArrayList<MediaRecord> doInBackground(Void... voids) {
        String url = System.getProperty("instasave.backend", "http://127.0.0.1:8765") + "/feed";
        Request request = new Request.Builder().url(url).build();
        try (Response response = MyApplication.getInstance().getHttpClient().newCall(request).execute()) {
            // The try block closes the response once its body string has been read; a body that is
            // not a JSON object throws into the catch below.
            JSONObject feed = new JSONObject(response.body().string());
            AppUtils.checkAppUpgrade(activity, feed);
            ArrayList<MediaRecord> pages = new ArrayList<>();
            JSONArray pageArray = feed.getJSONArray("pages");
            for (int i = 0; i < pageArray.length(); i++) {
                JSONObject page = pageArray.getJSONObject(i);
                MediaRecord record = new MediaRecord();
                // optString gives an empty string for a missing key, but getJSONArray throws for a
                // missing "pages" or "slides", so one page without slides drops the whole feed.
                record.title = page.optString("title");
                record.description = page.optString("description");
                record.buttonText = page.optString("buttonText");
                record.iconUrl = page.optString("iconUrl");
                record.link = page.optString("link");
                record.path = page.optString("path");
                record.slides = new ArrayList<>();
                JSONArray slides = page.getJSONArray("slides");
                for (int j = 0; j < slides.length(); j++) {
                    // Drawable 0 with an imageUrl makes SlideAdapter load this slide from the URL
                    // rather than as a resource.
                    DrawableSlide slide = new DrawableSlide(0);
                    slide.imageUrl = slides.getString(j);
                    record.slides.add(slide);
                }
                pages.add(record);
            }
            return pages;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<MediaRecord> pages) {
        if (pages != null) {
            listener.onMediaLoaded(pages);
        }
    }
}
