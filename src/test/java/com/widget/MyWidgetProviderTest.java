/*
 * Drives the widget receiver the way the system does, through broadcasts on the Robolectric
 * application, and reads back what it pushed. Before each test, a dynamic proxy replaces
 * AppWidgetManager's internal service, so each update the receiver makes is captured as
 * RemoteViews instead of going to a system process. `pushed` holds the latest views from either a
 * full or a partial update, while `full` changes only on full updates. iconAfter clears `pushed`,
 * broadcasts, runs the main looper, then inflates the views to read the icon's drawable resource.
 * Preferences persist within a test, so each tap starts from the state the previous one left.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.igsaver.success.R;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import photo.video.instasaveapp.FS;

/** The home-screen widget, reached by broadcasts as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
    /**
     * Prefix of the foreground service's actions; the tests append "startforeground" and
     * "stopforeground" to it.
     */
    private static final String FS_ACTION = "com.marothiatechs.foregroundservice.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private RemoteViews pushed;
    private RemoteViews full;

    /** Records the views that the receiver pushes to its widgets (AppWidgetManager's service). */
    @Before
    public void recordWidgetUpdates() {
        // Loaded by name through the test's class loader, so the test needs no compile-time
        // reference to the internal interface.
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (p, m, args) -> {
                    // A full update sets both fields and takes the views from the second argument.
                    // A partial update takes them from the third and sets only `pushed`. Every
                    // other call returns null and is dropped.
                    if (m.getName().equals("updateAppWidgetProvider")) full = pushed = (RemoteViews) args[1];
                    if (m.getName().equals("partiallyUpdateAppWidgetIds")) pushed = (RemoteViews) args[2];
                    return null;
                }));
    }

    /** Broadcasts intent and returns the drawable resource of the widget icon it pushed. */
    private int iconAfter(Intent intent) {
        // Cleared first, so a broadcast that pushes nothing fails below instead of reading views
        // left by an earlier broadcast.
        pushed = null;
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // apply inflates the RemoteViews into a real view tree with no parent.
        ImageView icon = pushed.apply(app, null).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetTapFlipsSwitchAndIcon() {
        // Gives the receiver widget id 1 and fills `full`; the broadcast is delivered when
        // iconAfter first idles the looper.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        Intent tap = new Intent("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        assertEquals(R.drawable.widget_on, iconAfter(tap));
        assertTrue(prefs.getBoolean("isEnabled", false));
        assertEquals(app.getString(R.string.copy_link_open_fastsave), ShadowToast.getTextOfLatestToast());
        // At the runner's own level, turning on shows the copy-link toast and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals(R.drawable.widget_off, iconAfter(tap));
        assertFalse(prefs.getBoolean("isEnabled", true));
        // Turning off sends the service's stop action as a broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (FS_ACTION + "stopforeground").equals(i.getAction())));

        // Below Android 10 turning it on starts the clipboard service.
        int sdk = Build.VERSION.SDK_INT;
        // Only the broadcast inside the try sees level 28. The service start it records can still
        // be read after the level is restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(R.drawable.widget_on, iconAfter(tap));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, FS.class), start.getComponent());
        assertEquals(FS_ACTION + "startforeground", start.getAction());
        // The taps only changed the icon: the widget's buttons still answer.
        View widget = full.apply(app, null);
        assertTrue(widget.findViewById(R.id.icon).hasOnClickListeners() && widget.findViewById(R.id.btnInstagram).hasOnClickListeners());
    }

    @Test
    public void activityStateSetsIconAndInstagramNeedsSwitch() {
        // With isEnabled unset (false), opening Instagram only shows the turn-on toast and starts
        // nothing.
        app.sendBroadcast(new Intent("ACTION_OPEN_INSTAGRAM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.turn_on_switch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent fromActivity = new Intent("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
        // The same intent is reused; putExtra overwrites isEnabled, so the second broadcast
        // carries false.
        assertEquals(R.drawable.widget_on, iconAfter(fromActivity.putExtra("isEnabled", true)));
        assertEquals(R.drawable.widget_off, iconAfter(fromActivity.putExtra("isEnabled", false)));

        // Switch on and no Instagram app: a browser opens the website, as a start from the
        // receiver's context that leaves no toast.
        prefs.edit().putBoolean("isEnabled", true).commit();
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(site, browser);
        // With checkActivities on, starting an intent that no registered activity resolves throws.
        // The browser entry added above is what lets the website start succeed.
        shadowOf(app).checkActivities(true);
        // Clears earlier toasts, so the count below covers only this broadcast.
        ShadowToast.reset();
        app.sendBroadcast(new Intent("ACTION_OPEN_INSTAGRAM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(site.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
