// Stand-in for the JazzyViewPager library (com.jfeinstein.jazzyviewpager.JazzyViewPager):
// a ViewPager with the cube-out transition and the page registry the callers use.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

/** A ViewPager that turns pages like the faces of a cube and remembers each page's view by position. */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect { CubeOut }

    private final HashMap<Integer, Object> objects = new HashMap<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** CubeOut: each page rotates about its edge shared with the neighbouring page. */
    public void setTransitionEffect(TransitionEffect effect) {
        setPageTransformer(true, (page, position) -> {
            page.setPivotX(position < 0 ? page.getWidth() : 0);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setRotationY(90 * position);
        });
    }

    /** Remembers the page object for a position. */
    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }

    /** The page view remembered for a position (an OutlineContainer if one was registered). */
    public View findViewFromObject(int position) {
        // Casts the stored object; the library instead searches the pager's children through the
        // adapter.
        return (View) objects.get(position);
    }
}
