package com.gartalin.smartcur.weight;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The right half of a split (double-opening) curtain, anchored at the view's right edge. A drag on
 * it reports the finger's x in the parent's coordinates (those of getLeft and getRight), so the
 * screen takes getRight() minus it as the new width of the half; the screen scales the image
 * itself.
 */
public class CurKaiRightView extends AppCompatImageView {

    private onCurListener listener;

    public CurKaiRightView(Context context) {
        super(context);
    }

    public CurKaiRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurKaiRightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface onCurListener {
        /**
         * A drag on the right half begins.
         */
        void onSollStart();

        /**
         * The finger moved; width is its x in the parent's coordinates.
         */
        void OnSolling(int width);

        /**
         * The finger was lifted; the screen sends the position now.
         */
        void onSollEnd();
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
                listener.onSollStart();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.OnSolling((int) (getLeft() + event.getX()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onSollEnd();
                break;
            default:
                break;
        }
        return true;
    }
}
