// Stand-in for the JazzyViewPager library's page wrapper (com.jfeinstein.jazzyviewpager.OutlineContainer).
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/** A frame that can wrap a pager page; the stand-in pager never wraps pages in it. */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        // Draws no outline, unlike the library's container.
        super(context);
    }
}
