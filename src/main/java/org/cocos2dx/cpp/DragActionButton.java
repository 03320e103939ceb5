/*
 * A single gesture is tracked in fields. ACTION_DOWN records the finger's raw screen position and
 * the view's own position. ACTION_MOVE turns the gesture into a drag once the finger passes the
 * touch slop; after that it moves the view and consumes the events, so Button's click logic never
 * completes.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

/**
 * A button that follows the finger when dragged; a tap without a drag still clicks.
 */
public class DragActionButton extends Button {
    /**
     * This is the scaled touch slop in pixels; movement must exceed it before a press becomes a
     * drag.
     */
    private final int touchSlop;
    private float downRawX, downRawY, downX, downY;
    private boolean dragging;

    public DragActionButton(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are used because the view moves under the finger. A down at raw (10,10)
        // followed by a move to (110,60) gives dx=100 and dy=50.
        float dx = event.getRawX() - downRawX;
        float dy = event.getRawY() - downRawY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = getX();
                downY = getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // A drag is no click: the press is cancelled.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Button receives the cancel, which clears its pressed state for this gesture.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Offsets are added to the position saved at down, not accumulated per move,
                    // so the view lands at downX+dx.
                    setX(downX + dx);
                    setY(downY + dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Consuming the up after a drag keeps Button from performing a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
