/*
 * Turns touches on a view into swipe callbacks. Each event goes to a GestureDetector, whose fling
 * handler picks the dominant axis and, past distance and speed thresholds, calls one of four
 * overridable swipe methods.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Calling performClick on every ACTION_UP keeps the view's click handling and
            // accessibility click events firing while this listener sees the touch.
            v.performClick();
        }
        return gestureDetector.onTouchEvent(event);
    }

    // horizontal swipe handlers must be overridden by users of this listener
    public void onSwipeRight() {
        // throw null raises a NullPointerException; when this is reached from onFling, the
        // exception is caught there and only printed.
        throw null;
    }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Ties go to the vertical branch. For example, a move of dx = 150, dy = 40 at 300
                // px/s passes both 100 thresholds and counts as a right swipe, while dx = 80
                // triggers nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves ACTION_DOWN unconsumed by this listener, so the view's own
            // touch handling still runs.
            return false;
        }
    }
}
