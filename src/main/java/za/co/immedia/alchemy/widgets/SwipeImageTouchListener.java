/*
 * Turns raw touches on a full-screen media view into one of three outcomes, decided when the
 * finger lifts. A drag longer than the close distance calls finishOffActivity. A movement within
 * the touch slop counts as a tap and is passed to onPerformTouch. Anything in between just snaps
 * the view back. downY, set on each press, is the only state carried between events, so each
 * gesture relies on its ACTION_DOWN.
 */
package za.co.immedia.alchemy.widgets;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of a full-screen media view. A tap is handed on; a vertical swipe drags the root
 * view along and, once longer than CLOSE_DISTANCE_DP, asks to close the screen.
 */
public class SwipeImageTouchListener implements View.OnTouchListener {
    private static final int CLOSE_DISTANCE_DP = 100;

    private final View rootView;
    private final ActivityTouchListener listener;
    private final int touchSlop;
    private final float closeDistance;
    private float downY;

    public SwipeImageTouchListener(View rootView, Activity activity, ActivityTouchListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Converted to pixels once: at density 2.0 the 100 dp threshold is 200 px.
        closeDistance = CLOSE_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float distance = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Small jitters within the slop leave the view in place rather than shaking it.
                rootView.setTranslationY(Math.abs(distance) > touchSlop ? distance : 0);
                return true;
            case MotionEvent.ACTION_UP:
                rootView.setTranslationY(0);
                if (Math.abs(distance) > closeDistance) {
                    listener.finishOffActivity();
                } else if (Math.abs(distance) <= touchSlop) {
                    listener.onPerformTouch(event);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                rootView.setTranslationY(0);
                return true;
            default:
                return false;
        }
    }

    public interface ActivityTouchListener {
        void onPerformTouch(MotionEvent event);

        void finishOffActivity();
    }
}
