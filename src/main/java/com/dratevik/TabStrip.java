/*
 * Draws a colored selection bar under a horizontal row of child views and slides it between two
 * neighbouring children as scrolling progress is reported. The caller passes the current index and
 * a fractional offset through setPositionAndOffset, and onDraw reads both on each redraw. The
 * bar's color comes from a custom ColorProvider when one is set. Otherwise it comes from the
 * internal ColorCycle, which repeats its color array by index. Calling setSelectedIndicatorColors
 * drops the custom provider, so the cycle applies again.
 */
package com.dratevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint rectPaint;
    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final ColorCycle defaultColors;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout.ColorProvider customColors;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A LinearLayout normally skips onDraw, and clearing this flag makes onDraw run so the bar
        // gets painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, any reference is followed, so outValue.data holds the
        // final foreground color.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        // Keeps the theme foreground's RGB but sets its alpha to 38 of 255; rectPaint uses the
        // result.
        final int dividerColor = withAlpha(themeForegroundColor, (byte) 38);

        defaultColors = new ColorCycle();
        // Holds a single color, so every position gets the same color until
        // setSelectedIndicatorColors replaces it.
        defaultColors.setColors(-4450039);

        bottomBorderThickness = (int) (0 * density);

        rectPaint = new Paint();
        rectPaint.setColor(dividerColor);

        // Converts 3 dp to pixels and truncates; for example, a density of 2.0 gives 6 px.
        indicatorThickness = (int) (3 * density);
        indicatorPaint = new Paint();
    }
    /**
     * Mixes each channel linearly, weighting color1 by ratio and color2 by 1 - ratio; red 200 and
     * 100 at ratio 0.25 gives 125. Alpha is dropped, so the result is always opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * position is the left child of the pair being scrolled between, and positionOffset is the
     * fraction of the way toward the next child.
     */
    void setPositionAndOffset(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomColors(SlidingTabLayout.ColorProvider colors) {
        this.customColors = colors;
        invalidate();
    }

    /**
     * The varargs array goes straight into ColorCycle, which indexes it by position modulo its
     * length.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom provider is removed
        customColors = null;
        defaultColors.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The color source is chosen once per draw, so a provider set mid-frame takes effect on
        // the next invalidate.
        final SlidingTabLayout.ColorProvider colors = customColors != null ? customColors : defaultColors;

        // Thick colored underline below the current selection
            if (childCount > 0) {
                // selectedPosition is used as a child index without clamping, so it must be within
                // 0..childCount-1.
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = colors.getColor(selectedPosition);

                // Interpolation happens only when a next child exists; at the last child the
                // offset is ignored and the bar sits under that child.
                if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                    int nextColor = colors.getColor(selectedPosition + 1);
                    // Equal colors skip blending, which keeps their original alpha, because
                    // blendColors always returns an opaque color.
                    if (color != nextColor) {
                        color = blendColors(nextColor, color, positionOffset);
                    }

                    // Draw the selection partway between the tabs
                    View nextTitle = getChildAt(selectedPosition + 1);
                    // For example, offset 0.25 with current left 0 and next left 200 gives
                    // 0.25*200 + 0.75*0 = 50.
                    left = (int) (positionOffset * nextTitle.getLeft() +
                            (1.0f - positionOffset) * left);
                    right = (int) (positionOffset * nextTitle.getRight() +
                            (1.0f - positionOffset) * right);
                }

                indicatorPaint.setColor(color);

                // The bar fills the bottom indicatorThickness pixels of the strip.
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, rectPaint);

    }

    private static class ColorCycle implements SlidingTabLayout.ColorProvider {
        private int[] colors;

        @Override
        public final int getColor(int position) {
            // The index wraps around; with 3 colors, position 4 reads colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }

}
