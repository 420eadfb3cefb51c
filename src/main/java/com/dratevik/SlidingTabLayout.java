package com.dratevik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, drawn in a TabStrip whose indicator follows the
 * pager as it scrolls. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Picks the indicator colour for a tab position. */
    public interface ColorProvider {
        int getColor(int position);
    }

    /**
     * Direct child of the scroll view; it holds one TextView per page.
     */
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width, so a few tabs share it evenly.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Fills the strip with one tab per page of the pager's adapter (title from getPageTitle). */
    public void setViewPager(final ViewPager viewPager) {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp in pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // The pager must have an adapter set before this is called.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            // Moving the pager to the tapped page also moves the indicator, through
            // onPageScrolled.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Zero width with weight 1 gives all tabs equal shares of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Places the indicator on the current page before any scrolling happens.
        tabStrip.setPositionAndOffset(viewPager.getCurrentItem(), 0f);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 between position and position + 1, so the
                // indicator slides between the two tabs.
                tabStrip.setPositionAndOffset(position, positionOffset);
            }
        });
    }
}
