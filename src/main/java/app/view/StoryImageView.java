package app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import photo.video.instasaveapp.StoryViewerActivity;

/**
 * The picture page of StoryViewerActivity: a single tap shows or hides the viewer's bars, a
 * double tap zooms in to twice the size at the tapped point, or back out.
 */
public class StoryImageView extends AppCompatImageView {
    private final GestureDetector gestureDetector;

    public StoryImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event is what lets the detector see the taps that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Uses the viewer's static instance, so this view must only live inside a running
                // StoryViewerActivity.
                StoryViewerActivity.instance.toggleControls();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between 1x and 2x; any other scale goes back to 1x.
                float scale = getScaleX() == 1f ? 2f : 1f;
                // The pivot is set at the touch point so the tapped spot stays under the finger
                // while zooming.
                setPivotX(e.getX());
                setPivotY(e.getY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; the view reacts only to single and double taps.
        return gestureDetector.onTouchEvent(event);
    }
}
