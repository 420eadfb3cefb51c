package com.zoom.imageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView as wide as its parent allows and as tall as its picture's proportions make it.
 */
public class ProportionalImageView extends AppCompatImageView {

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // With no drawable, or one without an intrinsic width (reported as -1 or 0), normal
        // measuring is used. This also avoids dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The height spec is ignored. Example: a width of 1080 and a 400 x 300 picture give a
        // height of 810.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division rounds the height down.
        setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }

    /** The width the picture is shown at. */
    public int getW() {
        return getMeasuredWidth();
    }
}
