package photo.video.instasaveapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.util.Map;

import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/** Runs the main looper until a condition holds: background tasks post their results there. */
public final class Idle {
    private Idle() {
    }

    public static void until(BooleanSupplier condition) {
        // The limit is ten seconds of real time. The looper is idled before each check, so results
        // posted by background threads run first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                // Pauses between rounds so that background threads get time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Forgets what outlives a test in the shared sandbox: FileProvider's roots (each test has its
     * own external folder) and the screens of earlier tests still registered on EventBus.
     */
    public static void forgetEarlierTests() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // With the default instance nulled, the next getDefault builds a fresh bus with no old
        // subscribers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Lets background work that has no visible end finish, then runs what it posted. */
    public static void settle() {
        // 300 ms of real time, during which the main looper keeps being idled.
        long end = System.currentTimeMillis() + 300;
        until(() -> System.currentTimeMillis() > end);
    }
}
