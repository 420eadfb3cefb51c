/*
 * Checks that GifDrawableBytesTranscoder turns a GifDrawable back into exactly the bytes it was
 * decoded from. The drawable is built by hand: the header is parsed from a byte buffer, handed
 * with that buffer to a StandardGifDecoder whose bitmap provider uses a BitmapPoolAdapter, then
 * wrapped with an identity transformation, a 1x1 target size and a 1x1 first frame. The
 * transcoder's output is compared with the input array.
 */
package com.bumptech.glide.load.p.h;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableResource;

import java.nio.ByteBuffer;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GIF transcoder hands back a GIF's bytes whole. */
@RunWith(RobolectricTestRunner.class)
public class GifBytesTest {
    @Test
    public void gifDrawableBecomesItsBytes() {
        // A 1x1 GIF89a.
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        ByteBuffer buffer = ByteBuffer.wrap(gif);
        GifHeader header = new GifHeaderParser().setData(buffer).parseHeader();
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        // The decoder holds the buffer whose contents the transcoder's output must match.
        decoder.setData(header, buffer);
        // The two 1s are the target frame width and height, matching the one-pixel image and first
        // frame.
        GifDrawable drawable = new GifDrawable(RuntimeEnvironment.getApplication(), decoder,
                UnitTransformation.get(), 1, 1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // get() unwraps the bytes from the transcoded resource.
        byte[] bytes = new GifDrawableBytesTranscoder().transcode(new GifDrawableResource(drawable), new Options()).get();
        assertArrayEquals(gif, bytes);
    }
}
