package com.gartalin.smartcur.weight;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The left half of a split (double-opening) curtain, anchored at the view's left edge. A drag on
 * it reports the finger's distance from the left edge, in pixels, which the screen uses as the
 * new width of the half; the screen scales the image itself.
 */
public class CurKaiLeftView extends AppCompatImageView {

    private onCurListener listener;

    public CurKaiLeftView(Context context) {
        super(context);
    }

    public CurKaiLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurKaiLeftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface onCurListener {
        /**
         * A drag on the left half begins.
         */
        void onLeftSollStart();

        /**
         * The finger moved; width is its distance from the left edge of the view.
         */
        void OnLeftSolling(int width);

        /**
         * The finger was lifted; the screen sends the position now.
         */
        void onLeftSollEnd();
    }

    public void setListener(onCurListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                listener.onLeftSollStart();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.OnLeftSolling((int) event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onLeftSollEnd();
                break;
            default:
                break;
        }
        return true;
    }
}
