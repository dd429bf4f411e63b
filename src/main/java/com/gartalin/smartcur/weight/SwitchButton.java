/*
 * A two-state switch view that draws itself. A tap goes through performClick to toggle, which
 * calls setChecked. setChecked stores the state, asks for a redraw, and tells the listener at most
 * once per outer call. onMeasure asks for a fixed size in dp, and onDraw paints the track and
 * thumb inside the padding from the checked flag alone.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * An on/off switch drawn as a rounded track with a round thumb. A tap toggles it. The listener
 * hears every change of state, whether from a tap or from setChecked, but not a setChecked that
 * keeps the state.
 */
public class SwitchButton extends View implements Checkable {

    /**
     * The default size in dp, scaled by screen density in onMeasure.
     */
    private static final int DEFAULT_WIDTH_DP = 51;
    private static final int DEFAULT_HEIGHT_DP = 31;
    private static final int COLOR_ON = Color.parseColor("#FF4CD964");
    private static final int COLOR_OFF = Color.parseColor("#FFDDDDDD");

    private boolean checked;
    /**
     * True only while the listener is being called; it stops the listener from being called again
     * from inside its own call.
     */
    private boolean broadcasting;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes the view clickable so that a tap reaches performClick.
        setClickable(true);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // The state is stored and redrawn before the guard, so a nested change from inside the
        // listener still shows on screen.
        invalidate();
        // A listener that sets the state again is not called back from inside its own call.
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, this.checked);
        }
        broadcasting = false;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means any OnClickListener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default unless the parent's spec is EXACTLY, or AT_MOST and
        // smaller. At density 2 the default is 102 by 62 pixels.
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // Skips drawing when the padding leaves no room, which also avoids a negative radius.
        if (right <= left || height <= 0) {
            return;
        }
        // A corner radius of half the height makes both ends of the track full semicircles.
        float radius = height / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // With a height of 62 the radius is 31, the inset 3.72 and the thumb radius 27.28. The
        // thumb's centre sits one radius in from the right end when checked, or from the left end
        // when not.
        float inset = height * 0.06f;
        float thumbRadius = radius - inset;
        float cx = checked ? right - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
