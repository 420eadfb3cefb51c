package photo.video.instasaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.igsaver.success.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's service switch; the clipboard-watching service FS. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSwitchTest {
    static final String START = "com.marothiatechs.foregroundservice.action.startforeground";
    static final String STOP = "com.marothiatechs.foregroundservice.action.stopforeground";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchOnAndOffFromAndroid10() {
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.switch_compat2);

        serviceSwitch.performClick();
        assertSwitchShows(activity, true, R.drawable.app_icon_normal, R.string.help_text);
        assertEquals(activity.getString(R.string.copy_link_open_fastsave), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        serviceSwitch.performClick();
        assertSwitchShows(activity, false, R.drawable.app_icon_disabled, R.string.service_text);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(STOP, sent.get(sent.size() - 2).getAction());
    }

    @Test
    public void switchOnBelowAndroid10StartsTheService() {
        ActivityController<InstasaveActivity> controller;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            controller = Robolectric.buildActivity(InstasaveActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        InstasaveActivity activity = controller.setup().get();

        ((SwitchCompat) activity.findViewById(R.id.switch_compat2)).performClick();
        assertSwitchShows(activity, true, R.drawable.app_icon_normal, R.string.help_text);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FS.class.getName(), started.getComponent().getClassName());
        assertEquals(START, started.getAction());
    }

    private void assertSwitchShows(InstasaveActivity activity, boolean on, int icon, int text) {
        ImageView appIcon = activity.findViewById(R.id.imageView1);
        assertEquals(icon, shadowOf(appIcon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), activity.infoText.getText().toString());
        assertEquals(on, activity.findViewById(R.id.openInsta).isEnabled());
        assertEquals(on, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", !on));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent widget = sent.get(sent.size() - 1);
        assertEquals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY", widget.getAction());
        assertEquals(on, widget.getBooleanExtra("isEnabled", !on));
    }

    @Test
    public void serviceNotifiesBringsScreenUpOnLinkAndStopsOnBroadcast() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isEnabled", true).putString("lastPath", "").commit();
        InstasaveActivity activity = Robolectric.buildActivity(InstasaveActivity.class).setup().get();
        FS service = Robolectric.buildService(FS.class, new Intent(app, FS.class).setAction(START))
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.clipboard_service_title),
                notification.extras.getString(Notification.EXTRA_TITLE));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        shadowOf(app).clearNextStartedActivities();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        assertNull(shadowOf(app).getNextStartedActivity());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/ABC/"));
        assertEquals(InstasaveActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The other link forms that the main screen's paste takes.
        for (String link : new String[]{"https://ig.me/abc", "https://www.facebook.com/watch/?v=1"}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", link));
            assertEquals(link, InstasaveActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_compat2)).isChecked());
        app.sendBroadcast(new Intent(STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_compat2)).isChecked());
    }
}
