/*
 * An image view that makes its own clicks and long clicks: a release within 1 s is a click, and a
 * press held 4 s without moving more than TOUCH_SLOP pixels is a long click. dispatchTouchEvent
 * records each press and posts mLongPressRunnable, and the runnable checks the flags set by later
 * events before firing.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyImgView extends AppCompatImageView {

    /**
     * Counts presses whose runnable is still pending. Each ACTION_DOWN adds one and each run takes
     * one away, so only the run for the latest press can reach zero and fire.
     */
    private int mCounter;
    private Runnable mLongPressRunnable;
    private int mLastMotionX, mLastMotionY;
    private boolean isMoved,isReleased;
    private static final int TOUCH_SLOP = 20;

    public MyImgView(Context context) {
        super(context);
        initData(context);
    }

    public MyImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public MyImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData(context);
    }

    private void initData(Context context) {
        mLongPressRunnable = new Runnable() {
            public void run() {
                System.out.println("thread");
                System.out.println("mCounter--->>>"+mCounter);
                System.out.println("isReleased--->>>"+isReleased);
                System.out.println("isMoved--->>>"+isMoved);
                mCounter--;
                // A release, a cancel or a move past TOUCH_SLOP during the 4 s also stops the long
                // click.
                if (mCounter > 0 || isReleased || isMoved) {
                    return;
                }
                performLongClick();
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mCounter++;
                isReleased = false;
                isMoved = false;
                postDelayed(mLongPressRunnable, 4000);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isMoved) {
                    final int deltaX = Math.abs(mLastMotionX - x);
                    final int deltaY = Math.abs(mLastMotionY - y);
                    if (deltaX > TOUCH_SLOP || deltaY > TOUCH_SLOP) {
                        isMoved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isReleased = true;
                break;
            case MotionEvent.ACTION_UP:
                isReleased = true;
                // A release between 1 s and 4 s gives neither a click nor a long click; isReleased
                // alone makes the pending run return.
                if ((event.getEventTime() - event.getDownTime()) < 1000) {
                    // If the time between onPressStart and onPressEnd is less than 1s
                    // it is a single click event and not a long click.
                    // In this case, we reset the counter to ensure
                    // no long click event is triggered.
                    mCounter = -1;
                    // From -1 the next press brings the counter to 0, and its run drops it to -1,
                    // which is not above 0, so that long click can still fire.
                    isMoved = true;
                    removeCallbacks(mLongPressRunnable);
                    performClick();
                }
                break;
            default:
                break;
        }
        // Every event is consumed here without calling super, so the view's normal onTouchEvent
        // handling never runs.
        return true;
    }
}
