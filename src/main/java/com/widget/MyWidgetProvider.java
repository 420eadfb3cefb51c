/*
 * Runs a home-screen widget that toggles a stored "isEnabled" flag, shows it as an on or off icon,
 * and has a second button that opens another app only while the flag is on. onUpdate wires both
 * buttons to broadcasts back to this provider with custom actions, and onReceive handles them.
 * onReceive also handles ACTION_WIDGET_UPDATE_FROM_ACTIVITY, which onEnabled sends with the saved
 * flag. Switching on starts FS below Android 10 and shows a toast from Android 10 up; switching
 * off broadcasts a stop action. The prefs and editor fields are filled lazily because each
 * broadcast can reach a fresh provider instance.
 */
package com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.igsaver.success.R;

import photo.video.instasaveapp.FS;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public void openInstagram(Context context) {
        // Returns null when the package is missing or has no launchable activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");

        if (launchIntent != null) {
            //null pointer check in case package name was not found
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else {
            try {
                // Falls back to the website in a browser. FLAG_ACTIVITY_NEW_TASK is needed because
                // this context is not an Activity, and if nothing handles the intent a toast is
                // shown instead.
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(websiteIntent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.Instagram_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // onEnabled runs when the first instance of this widget is placed.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        Intent intent = new Intent();
        // Carries the saved flag so that onReceive's first branch can show the matching icon.
        intent.setAction("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
        intent.putExtra("isEnabled", prefs.getBoolean("isEnabled", false));
        context.sendBroadcast(intent);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Holds only the changes made in this call; partiallyUpdateAppWidget at the end merges
        // them into the existing views.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

        if (intent.getAction().equals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY")) {
            int resourceId;
            if (intent.getBooleanExtra("isEnabled", false)) {
                resourceId = R.drawable.widget_on;
            } else {
                resourceId = R.drawable.widget_off;
            }
            views.setImageViewResource(R.id.icon, resourceId);
        } else if (intent.getAction().equals("ACTION_WIDGET_UPDATE_FROM_WIDGET")) {
            // The fields are null on a fresh instance that has not run onEnabled.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
            }
            // Toggle the stored switch state
            boolean isEnabled = !prefs.getBoolean("isEnabled", false);
            // apply() writes in the background, and the toggled value is used locally right away.
            editor.putBoolean("isEnabled", isEnabled);
            editor.apply();

            if (!isEnabled) {
                // Stopping uses a broadcast by action string, while starting uses an explicit
                // intent to FS.
                Intent stopIntent = new Intent("com.marothiatechs.foregroundservice.action.stopforeground");
                context.sendBroadcast(stopIntent);
            } else {
                // Below API 29 (Android 10).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent startIntent = new Intent(context, FS.class);
                    startIntent.setAction("com.marothiatechs.foregroundservice.action.startforeground");

                    // From API 26, startForegroundService is used instead of startService, and the
                    // started service must then call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(startIntent);
                    } else {
                        context.startService(startIntent);
                    }
                } else {
                    // On API 29 and above nothing is started; only a message is shown.
                    Toast.makeText(context, R.string.copy_link_open_fastsave, Toast.LENGTH_LONG).show();
                }
            }

            int resourceId;
            if (isEnabled) {
                resourceId = R.drawable.widget_on;
            } else {
                resourceId = R.drawable.widget_off;

            }
            views.setImageViewResource(R.id.icon, resourceId);
        } else if (intent.getAction().equals("ACTION_OPEN_INSTAGRAM")) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
            }
            // Reads the flag without toggling it.
            boolean isEnabled = prefs.getBoolean("isEnabled", false);
            if (isEnabled) {
                openInstagram(context);
            } else {
                Toast.makeText(context, R.string.turn_on_switch, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other actions, including the standard widget broadcasts, go to AppWidgetProvider,
            // which dispatches them to onUpdate, onEnabled and the rest.
            super.onReceive(context, intent);
        }
        // This runs for every action, so the icon set above is merged into all instances of this
        // widget, which keep the click intents that onUpdate set.
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Click targets are set here, and onReceive later changes only the icon.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

        Intent clickIntent = new Intent(context, MyWidgetProvider.class);
        clickIntent.setAction("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // Both PendingIntents use request code 0, yet they stay distinct because their actions
        // differ and intent matching compares the action.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
        views.setOnClickPendingIntent(R.id.icon, clickPendingIntent);

        Intent instagramIntent = new Intent(context, MyWidgetProvider.class);
        instagramIntent.setAction("ACTION_OPEN_INSTAGRAM");
        PendingIntent instagramPendingIntent = PendingIntent.getBroadcast(context, 0, instagramIntent, 0);
        views.setOnClickPendingIntent(R.id.btnInstagram, instagramPendingIntent);

        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        // Replaces the full views for every instance of this provider, not only the ids passed in.
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, views);
    }

}
