package com.midenex.smartcall;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Lets a window's view be swiped sideways to dismiss it: the window follows the finger, a swipe
 * past a third of the view's width dismisses it, and a shorter drag springs back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Asked on every ACTION_DOWN; false lets the gesture go by untouched.
         */
        boolean canDismiss(Object token);

        /**
         * Called at most once, after dismissed is set, so later events are ignored.
         */
        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final WindowManager.LayoutParams params;
    private final int slop;
    private float downX;
    private boolean swiping;
    private boolean dismissed;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks, WindowManager.LayoutParams params) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        this.params = params;
        // Touch slop in pixels: a move must go past it to count as a swipe, so taps still reach
        // the view's children.
        slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * True once the view has been swiped away, so that its owner does not remove it again.
     */
    public boolean getDismissCondition() {
        return dismissed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // After a dismissal every event is consumed and the window no longer moves.
        if (dismissed) {
            return true;
        }
        // Uses raw screen X because moving the window shifts the view's own coordinates under the
        // finger. On ACTION_DOWN the value is stale and goes unused.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return callbacks.canDismiss(token);
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(deltaX) > slop) {
                    swiping = true;
                }
                if (swiping) {
                    moveWindow((int) deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
                // A view 300 px wide needs more than 100 px of travel; exactly 100 springs back.
                if (swiping && Math.abs(deltaX) > view.getWidth() / 3f) {
                    dismissed = true;
                    callbacks.onDismiss(view, token);
                    return true;
                }
                // Falls through: a short drag springs back like a cancelled one.
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                swiping = false;
                moveWindow(0);
                return wasSwiping;
        }
        return false;
    }

    private void moveWindow(int x) {
        // Only x changes; the window's gravity decides which edge the offset is measured from.
        params.x = x;
        ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(view, params);
    }
}
