/*
 * Gives a ViewPager one new ImageView per slide, adding it to the container when the page is
 * created and removing it when the page is destroyed. The view itself is the page key, which is
 * why isViewFromObject compares by identity.
 */
package core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zbrains.DrawableSlide;

import java.util.ArrayList;

/**
 * Pages of a promo dialog, one picture each: the slide's drawable, or its imageUrl when it came
 * from the feed.
 */
public class SlideAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<DrawableSlide> slides;

    public SlideAdapter(Context context, ArrayList<DrawableSlide> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        DrawableSlide slide = slides.get(position);
        // A null imageUrl marks an app drawable; slides from the feed carry drawable 0 and a URL,
        // which Glide loads asynchronously.
        if (slide.imageUrl == null) {
            imageView.setImageResource(slide.drawable);
        } else {
            Glide.with(context).load(slide.imageUrl).into(imageView);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This removal pairs with the addView in instantiateItem, so pages that scroll out of the
        // pager's range do not pile up in the container.
        container.removeView((View) object);
    }
}
