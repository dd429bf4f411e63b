// Stand-in for daimajia's swipe library SwipeLayout (not served by any registry): a FrameLayout
// whose last child is the surface of the row and whose earlier children are the actions behind
// it, laid against its right edge. Dragging the surface to the left reveals the actions; on
// release it opens (surface held aside by the actions' width) or closes, whichever is nearer.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** Told when the layout settles open or closed (used by the item manager). */
    interface StateListener {
        void onStateChanged(SwipeLayout layout, boolean open);
    }

    private final int touchSlop;
    private final List<StateListener> stateListeners = new ArrayList<>();
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int count = getChildCount();
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // Bottom views go only against the right edge and open by a leftward drag in this
            // stub; the library's SwipeLayout also supports left, top and bottom drag edges.
            child.layout(width - getPaddingRight() - w, child.getTop(), width - getPaddingRight(), child.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(open ? -getDragDistance() : 0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** How far the surface moves to reveal the actions: the widest of them. */
    private int getDragDistance() {
        int distance = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            distance = Math.max(distance, getChildAt(i).getWidth());
        }
        return distance;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag();
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null || getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface.getTranslationX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    float offset = Math.max(-getDragDistance(), Math.min(0, startOffset + dx));
                    surface.setTranslationX(offset);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpen(-surface.getTranslationX() > getDragDistance() / 2f);
                } else if (open) {
                    setOpen(false);
                }
                return true;
            default:
                return true;
        }
    }

    boolean isOpen() {
        return open;
    }

    /**
     * The surface jumps to its place here with no settle animation. The library's SwipeLayout
     * animates open() and close() by default.
     */
    void setOpen(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(open ? -getDragDistance() : 0);
        }
        if (changed) {
            for (StateListener listener : new ArrayList<>(stateListeners)) {
                listener.onStateChanged(this, open);
            }
        }
    }

    void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }
}
