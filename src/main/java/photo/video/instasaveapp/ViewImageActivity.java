/*
 * Shows the album's saved pictures full screen, one per page, reading AlbumFragment.items directly
 * for both the page count and each page, so that list must stay in place while this screen is
 * open. Each page is an ImageView made on demand and filled by Glide from the item's file path,
 * and the view itself serves as the page key. In slideshow mode onResume schedules nextSlide on
 * the main thread and onPause cancels it, so the timer runs only while the screen is in front;
 * each step reschedules itself.
 */
package photo.video.instasaveapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.album.AlbumFragment;

import com.bumptech.glide.Glide;
import com.igsaver.success.R;

import java.io.File;

/**
 * Full-screen pager over AlbumFragment.items, opened on extra "position". With extra "play" it
 * runs as a slideshow: the next picture every few seconds, closing after the last one.
 */
public class ViewImageActivity extends AppCompatActivity {
    /**
     * Used both for the first slide after a resume and between later ones.
     */
    static final long SLIDE_DELAY_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewPager pager;
    private boolean play;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            // From the last picture, for example item 4 of 5, next is 5, which equals the size, so
            // the screen closes instead of moving on.
            int next = pager.getCurrentItem() + 1;
            if (next >= AlbumFragment.items.size()) {
                finish();
                return;
            }
            pager.setCurrentItem(next, true);
            // Reposting itself keeps the chain going; only removeCallbacks in onPause or reaching
            // the end stops it.
            handler.postDelayed(this, SLIDE_DELAY_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        play = getIntent().getBooleanExtra("play", false);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return AlbumFragment.items.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(ViewImageActivity.this);
                // Glide.with is bound to this activity, so loads stop with its lifecycle.
                Glide.with(ViewImageActivity.this).load(new File(AlbumFragment.items.get(position).path)).into(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself, so identity is the whole match.
                return view == object;
            }
        });
        // Set after the adapter so the position refers to its items; without the extra the pager
        // starts at the first picture.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh full delay, so after a pause the current slide waits the
        // whole interval again.
        if (play) handler.postDelayed(nextSlide, SLIDE_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super so no step fires while paused; otherwise the handler would keep
        // paging, or finish, a hidden screen.
        handler.removeCallbacks(nextSlide);
        super.onPause();
    }
}
