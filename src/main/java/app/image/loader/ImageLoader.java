package app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Decodes a picture file scaled down to about a given size and puts it into an ImageView:
 * {@code ImageLoader.with(context).load(file).resize(w, h).prepare().configure().into(view)}.
 */
public class ImageLoader {
    /**
     * Shared by prepare, configure and into, so they must run in that order on one loader.
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    private File file;
    private int width, height;

    /** Decoding a file needs no context; the argument keeps the usual call shape. */
    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(File file) {
        this.file = file;
        return this;
    }

    public ImageLoader resize(int w, int h) {
        width = w;
        height = h;
        return this;
    }

    /**
     * Reads the picture's bounds and picks the largest power-of-two sample size that still
     * leaves it at least w x h (a 4000 x 3000 picture for 1000 x 700 is read at a quarter: 1000 x 750).
     */
    public ImageLoader prepare() {
        // This first decode only fills outWidth, outHeight and outMimeType; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Reset so that into() decodes real pixels.
        options.inJustDecodeBounds = false;
        // Starts from full size; each doubling halves both sides.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        return this;
    }

    /** JPEGs have no alpha, so they decode as RGB_565 (half the memory); others as ARGB_8888. */
    public ImageLoader configure() {
        // Reads outMimeType, so prepare() must have run first.
        options.inPreferredConfig = "image/jpeg".equals(options.outMimeType)
                ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return this;
    }

    public void into(ImageView view) {
        // Decodes with the sample size and config chosen above. A file that cannot be decoded
        // gives null, which leaves the view without a bitmap.
        view.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
    }
}
