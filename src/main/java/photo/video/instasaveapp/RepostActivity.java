/*
 * Shows a saved image whose file name holds a username and, optionally, a post id, and lets the
 * user add a username tag before sending the image to Instagram. The user can place the tag in one
 * of four corners or hide it, and can pick a light or dark style. onCreate parses the file name,
 * looks up a caption, loads the image with Glide and wires the buttons. The tag-click handlers
 * keep tagPosition, the tag view's gravity and the highlighted button in step. On repost, REMOVE
 * shares the original file, while any corner reloads the bitmap, paints the on-screen tag onto a
 * copy, saves it as temp.jpg and shares that.
 */
package photo.video.instasaveapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;
import com.data.CaptionDatabase;
import com.igsaver.success.R;
import com.zoom.imageview.ProportionalImageView;

import java.io.File;
import java.io.FileOutputStream;

public class RepostActivity extends AppCompatActivity {
    /**
     * Text before the first separator in the file name; shown in the tag and put before the
     * caption copied to the clipboard.
     */
    String username;
    /**
     * Stays null unless the file name carries a post id that CaptionDatabase returns a caption
     * for; while null, shareToInstagram copies nothing to the clipboard.
     */
    String caption;
    String filePath;
    /**
     * LEFT_BOTTOM matches the view marked as selected in onCreate (leftBottomTag), so the state
     * and the highlight agree before any click.
     */
    TagPosition tagPosition = TagPosition.LEFT_BOTTOM;
    FrameLayout imageFrame;
    ScrollView scrollView;
    View tagContainer;
    /**
     * One params object shared by all corner handlers; only its gravity changes between clicks.
     */
    FrameLayout.LayoutParams tagLayoutParams;
    AppCompatTextView usernameText;
    ProportionalImageView mainImage;
    /**
     * The highlighted position button; each position handler clears this view's background before
     * highlighting the clicked one.
     */
    View selectedTagView;
    /**
     * The highlighted style button, swapped the same way by the light and dark handlers.
     */
    View selectedColorTagView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repost);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainImage = findViewById(R.id.ivMainImage);
        scrollView = findViewById(R.id.scrollView);
        usernameText = findViewById(R.id.tvUsername);
        filePath = getIntent().getStringExtra("filePath");
        File file = new File(filePath);

        String fileName = file.getName();

        findViewById(R.id.btnRepost).setOnClickListener(this::onClickRepost);

        // The name must contain '-' or '_', or indexOf returns -1 and substring throws. For
        // example, "alice_123.jpg" has no '-', so the separator is '_' and username becomes
        // "alice".
        String separator = fileName.contains("-") ? "-" : "_";

        username = fileName.substring(0, fileName.indexOf(separator));

        int start = fileName.indexOf("-___");
        int end = fileName.lastIndexOf("___-");

        // The post id sits between "-___" and "___-". For "bob-___ABC___-1.jpg", start is 3 and
        // end is 10, so postId is substring(7, 10), which is "ABC".
        if (start > 0 && end > 5) {
            String postId = fileName.substring(fileName.indexOf("-___") + 4, fileName.lastIndexOf("___-"));
            CaptionDatabase db = new CaptionDatabase(getApplicationContext());
            caption = db.getCaption(postId);
            if (caption != null) {
                TextView textView = findViewById(R.id.tvCaption);
                textView.setText(caption);
            }
        }

        usernameText.setText(username);

        // Load the image directly with Glide into the ImageView
        RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext())
                .load(file);

        // Both callbacks return false, so Glide still sets the drawable on mainImage itself; the
        // listener only adjusts layout.
        requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                imageFrame = findViewById(R.id.flImage);
                float h = resource.getIntrinsicHeight();
                float w = resource.getIntrinsicWidth();

                // Image not much taller than wide: size the frame to the image and center the content vertically
                if (h / w < 1.16) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) w, (int) h);
                    imageFrame.setLayoutParams(layoutParams);

                    View linearLayout = findViewById(R.id.llParent);
                    // The cast requires llParent to sit inside a FrameLayout.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
                    params.gravity = Gravity.CENTER_VERTICAL;
                } else {
                    // Scroll down to the end after 500 ms
                    new Handler().postDelayed(() -> {
                        scrollView.post(() -> {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        });
                    }, 500);
                }

                return false;
            }
        });

        requestBuilder.into(mainImage);

        ImageView leftBottomTag = findViewById(R.id.ivTag1);
        TextView lightColorTag = findViewById(R.id.ivTagLight);

        // These starting selections match the default tagPosition, so the first click clears the
        // right highlight.
        selectedTagView = leftBottomTag;
        selectedColorTagView = lightColorTag;

        // Set click listener on tag buttons
        leftBottomTag.setOnClickListener(this::onClickTagLeftBottom);
        lightColorTag.setOnClickListener(this::onClickLightTag);

        findViewById(R.id.ivTagRightBottom).setOnClickListener(this::onClickTagRightBottom);
        findViewById(R.id.ivTagTopLeft).setOnClickListener(this::onClickTagLeftTop);
        findViewById(R.id.ivTagTopRight).setOnClickListener(this::onClickTagRightTop);
        findViewById(R.id.ivTagRemove).setOnClickListener(this::onClickTagRemove);
        findViewById(R.id.tvTagDark).setOnClickListener(this::onClickDarkTag);

        tagContainer = findViewById(R.id.tagParentView);
        // The params are WRAP_CONTENT; the corner handlers set their gravity later.
        tagLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

    }

    /**
     * REMOVE means no tag is drawn and the original file is shared unchanged.
     */
    private enum TagPosition {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, REMOVE
    }

    /**
     * The colors set here are captured by the drawing cache in drawTagOnBitmap, so the chosen
     * style also appears in the shared image.
     */
    public void onClickDarkTag(View view) {
        selectedColorTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedColorTagView = view;

        tagContainer.setBackgroundColor(getResources().getColor(R.color.black));
        usernameText.setTextColor(getResources().getColor(R.color.white));
    }

    public void onClickLightTag(View view) {
        selectedColorTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedColorTagView = view;

        tagContainer.setBackgroundColor(getResources().getColor(R.color.white));
        usernameText.setTextColor(getResources().getColor(R.color.black));
    }


    /**
     * Returns a same-size copy of image with the tag overlaid. Scale is the bitmap width divided
     * by mainImage.getW(). For example, with a 1080 px bitmap and getW() of 540, scale is 2, so a
     * 200x60 tag becomes 400x120. RIGHT_BOTTOM then draws it at x 680 and y h-120. LEFT_TOP
     * matches no case and stays at 0,0.
     */
    private Bitmap drawTagOnBitmap(Bitmap image) {
        // Draw the tag view, scaled to the image, over a copy of the image
        float w = image.getWidth();
        float h = image.getHeight();
        float x = 0, y = 0;

        Bitmap returnBitmap = Bitmap.createBitmap((int) w, (int) h, image.getConfig());
        Canvas canvas = new Canvas(returnBitmap);
        canvas.drawBitmap(image, 0, 0, null);

        // The container is visible whenever this runs, because REMOVE, the only state that hides
        // it, never reaches this method.
        tagContainer.setDrawingCacheEnabled(true);
        tagContainer.buildDrawingCache();
        Bitmap cache = tagContainer.getDrawingCache();

        float scale = w / mainImage.getW();
        int scaledW = (int) (cache.getWidth() *  scale);
        int scaledH = (int) (cache.getHeight() *  scale);

        Bitmap scaled = Bitmap.createScaledBitmap(cache, scaledW, scaledH, true);

        switch (tagPosition) {
            case RIGHT_TOP:
                x= w - scaledW;
                break;
            case RIGHT_BOTTOM:
                x = w - scaledW;
                y = h - scaledH;
                break;
            case LEFT_BOTTOM:
                y = h - scaledH;
        }

        canvas.drawBitmap(scaled, x, y, null);

        // Disabling the cache discards it, so the next repost rebuilds it with the current colors
        // and size.
        tagContainer.setDrawingCacheEnabled(false);

        return returnBitmap;

    }

    /**
     * With REMOVE, the original file is shared. It goes after the interstitial closes, or at once
     * when showInterstitialAdWithCallback returns false. Any exception while sharing, such as no
     * app handling the intent, shows the Instagram-not-installed toast.
     */
    public void onClickRepost(View v) {
        if (tagPosition == TagPosition.REMOVE) {
            String type = "image/*";

            if (!MyApplication.getInstance().showInterstitialAdWithCallback(
                    new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            try {
                                shareToInstagram(type, filePath);
                            } catch (Exception e) {
                                Toast.makeText(RepostActivity.this, R.string.Instagram_not_installed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
            )) {
                try {
                    shareToInstagram(type, filePath);
                } catch (Exception e) {
                    Toast.makeText(RepostActivity.this, R.string.Instagram_not_installed, Toast.LENGTH_SHORT)
                    .show();
                }
            }

        } else {
            // The file is reloaded as a bitmap instead of reusing the ImageView drawable. The
            // no-argument CustomTarget asks Glide for original size, so the tag is scaled against
            // full resolution.
            RequestBuilder<Bitmap> builder = Glide.with(getApplicationContext())
                    .asBitmap();
            builder.load(filePath);
            builder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    // temp.jpg is overwritten on every repost. If writing or drawing fails,
                    // outputPath falls back to the untagged original.
                    String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
                    try {
                        FileOutputStream out = new FileOutputStream(new File(outputPath));
                        Bitmap returnBitmap = drawTagOnBitmap(resource);
                        returnBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        outputPath = filePath;
                    }

                    try {
                        shareToInstagram("image/*", outputPath);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.Instagram_not_installed, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

            });
        }


    }


    /**
     * Home finishes the activity and then still passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    public void onClickTagRemove(View view) {
        selectedTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedTagView = view;
        // GONE also keeps drawTagOnBitmap from being used, since onClickRepost branches on REMOVE.
        tagContainer.setVisibility(View.GONE);

        tagPosition = TagPosition.REMOVE;
    }

    /**
     * Each corner handler runs the same steps: show the container, move the highlight, set gravity
     * on the shared params, record tagPosition, fade in, and scroll toward the tag's edge.
     */
    public void onClickTagRightTop(View view) {
        tagContainer.setVisibility(View.VISIBLE);

        selectedTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedTagView = view;

        tagLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        tagContainer.setLayoutParams(tagLayoutParams);

        tagPosition = TagPosition.RIGHT_TOP;

        tagContainer.startAnimation( AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in) );
        scrollView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        });
    }

    public void onClickTagLeftTop(View view) {
        tagContainer.setVisibility(View.VISIBLE);

        selectedTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedTagView = view;

        tagLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        tagContainer.setLayoutParams(tagLayoutParams);

        tagPosition = TagPosition.LEFT_TOP;

        tagContainer.startAnimation( AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in) );
        scrollView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        });
    }

    public void onClickTagRightBottom(View view) {
        tagContainer.setVisibility(View.VISIBLE);

        selectedTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedTagView = view;

        tagLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        tagContainer.setLayoutParams(tagLayoutParams);

        tagPosition = TagPosition.RIGHT_BOTTOM;

        tagContainer.startAnimation( AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in) );
        scrollView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        });
    }

    /**
     * This sets visibility after the layout params, unlike the other corner handlers, but the end
     * state is the same.
     */
    public void onClickTagLeftBottom(View view) {
        selectedTagView.setBackground(null);
        view.setBackgroundResource(R.drawable.threedp_tag_bg);
        selectedTagView = view;

        tagLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        tagContainer.setLayoutParams(tagLayoutParams);
        tagContainer.setVisibility(View.VISIBLE);

        tagPosition = TagPosition.LEFT_BOTTOM;

        tagContainer.startAnimation( AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in) );

        scrollView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        });
    }

    /**
     * When a caption exists, it is copied to the clipboard first, with the pre_caption text and
     * username on the line before it. The intent itself carries only the image stream.
     */
    private void shareToInstagram(String type, String filePath) {
        if (caption != null) {
            String preCaption = getString(R.string.pre_caption) + username + "\n";
            ClipData clip = ClipData.newPlainText("message", preCaption + caption);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.caption_copied_, Toast.LENGTH_LONG)
                        .show();
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);

        File media = new File(filePath);
        // The FileProvider authority is the package name, so a provider with that authority must
        // be declared for this call to succeed.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), this.getPackageName(), media);
        // Limiting the intent to Instagram's package makes startActivity throw when that app is
        // absent; each caller catches this and shows a toast.
        shareIntent.setPackage("com.instagram.android");
        // adding image path to shareIntent
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(shareIntent);
    }

    @Override
    public void onBackPressed() {
        // The ad is requested and the activity finishes right away, without waiting for the ad to
        // close.
        MyApplication.getInstance().showInterstitialAd();
        super.onBackPressed();
    }


}
