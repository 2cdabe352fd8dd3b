/*
 * Detects short single-finger taps on the views inside this frame without blocking their own touch
 * handling. Every event passes through dispatchTouchEvent, which records the down position and
 * time and drops the tap candidate on a move past the touch slop, a second pointer or a cancel. On
 * a qualifying up, the onTap callback decides. If it consumes the tap, the children get a cancel
 * in place of the up, and otherwise every event reaches them unchanged.
 */
package org.quatanor.android.keleshtracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapTouchFrame extends FrameLayout {

    public interface OnTap {
        //the tap position in this frame's coordinates; return true to consume it
        boolean onTap(float x, float y);
    }

    /**
     * Null means taps are never intercepted and all events pass straight through.
     */
    public OnTap onTap;

    /**
     * Distance in pixels a finger may drift from the down point and still count as a tap, scaled
     * for screen density.
     */
    private final int touchSlop;

    private float downX, downY;
    private long downTime;
    private boolean maybeTap;

    public MapTouchFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                maybeTap = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, not from the previous move: with a 16
                // px slop, a move of 12 px by 9 px (distance 15) still counts as a tap.
                if (maybeTap && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                    maybeTap = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                maybeTap = false;
                break;
            case MotionEvent.ACTION_UP:
                if (maybeTap && onTap != null
                        && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()
                        && onTap.onTap(downX, downY)) {
                    //hand the map a CANCEL so its touch state is reset, and consume the tap
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
