package com.gartalin.smartcur.weight;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The curtain image of a roller or vertical curtain, hanging from the top of the view. A drag on
 * it reports the finger's height from the top edge, in pixels, which the screen uses as the new
 * curtain height; the screen scales the image itself.
 */
public class CurImagView extends AppCompatImageView {

    private onCurListener listener;

    public CurImagView(Context context) {
        super(context);
    }

    public CurImagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurImagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface onCurListener {
        /**
         * A drag begins.
         */
        void onSollStart();

        /**
         * The finger moved; hight is its distance from the top edge of the view.
         */
        void OnSolling(int hight);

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
                listener.OnSolling((int) event.getY());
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
