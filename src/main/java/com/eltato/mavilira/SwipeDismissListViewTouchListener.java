/*
 * Tracks one gesture at a time in the down fields. ACTION_DOWN records the touched row, MOVE
 * decides whether the drag has become a horizontal swipe and then slides that row's view, and UP
 * or CANCEL puts the row back, maybe dismisses it, and clears all state for the next gesture.
 * Event coordinates are passed straight to listView.pointToPosition, so they are taken to be in
 * the list's own frame.
 */
package com.eltato.mavilira;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets a ListView row be swiped away sideways. A row dragged by more than half the list's width,
 * for which canDismiss is true, is handed to onDismiss; a shorter drag puts it back. Until a drag
 * turns into a swipe it returns false, so taps, long presses and scrolls still reach the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Distance in pixels a finger may wander before a move counts as a drag, scaled for screen
     * density by ViewConfiguration.
     */
    private final int slop;
    private float downX, downY;
    /**
     * Adapter position of the row under the last ACTION_DOWN, or INVALID_POSITION when the touch
     * hit no row or no gesture is active.
     */
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                // getChildAt takes an index among the visible children, so the adapter position is
                // shifted by the first visible one: with row 5 at the top, adapter position 7 is
                // child 2.
                downView = downPosition == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                // Returning false leaves the down to the list, so it can still start a click, long
                // press or scroll.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                // A swipe starts only once horizontal travel exceeds both the slop and the
                // vertical travel; a mostly vertical drag leaves swiping false and the list keeps
                // scrolling.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    // Keeps the list's parents from taking the rest of the gesture once it is a
                    // swipe.
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                if (downView != null) {
                    // The row is put back before the decision, so a dismissed row disappears only
                    // if onDismiss takes it out of the adapter.
                    downView.setTranslationX(0);
                    // CANCEL never dismisses, and the final distance must exceed half the list's
                    // width, e.g. more than 540 px on a 1080 px list.
                    if (swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(event.getX() - downX) > listView.getWidth() / 2f
                            && callbacks.canDismiss(downPosition)) {
                        callbacks.onDismiss(listView, new int[]{downPosition});
                    }
                }
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                // Tells whether this gesture was a swipe, so the list consumes the up of a swipe
                // but still receives the up of a tap.
                return wasSwiping;
            default:
                return false;
        }
    }
}
