/*
 * Checks two rules the download code depends on. AppUtils.hmacSha256 must give the same lowercase
 * hex digest at the runner's own SDK level and with SDK_INT forced to 27. CaptionDatabase must
 * keep the first caption saved for a post id and return null for an id never saved.
 */
package com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Rules the download jobs rest on: the request signature and the caption store. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void signatureIsHmacSha256InLowercaseHexOnEveryApiLevel() {
        // RFC 4231, test case 2.
        String expected = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";
        assertEquals(expected, AppUtils.hmacSha256("what do ya want for nothing?", "Jefe"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced only while the second call runs; restoring it in finally stops the
        // level from leaking into later tests when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertEquals(expected, AppUtils.hmacSha256("what do ya want for nothing?", "Jefe"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void captionStoreKeepsThePostsFirstCaption() {
        try (CaptionDatabase db = new CaptionDatabase(RuntimeEnvironment.getApplication())) {
            db.saveCaption("first", "ID");
            // A second save under the same id must not replace the first caption.
            db.saveCaption("second", "ID");
            assertEquals("first", db.getCaption("ID"));
            assertNull(db.getCaption("other"));
        }
    }
}
