// Stand-in for ArcSeekBar's ArcSeekBar (not served by any registry): a seek bar drawn as a
// 270-degree arc with its progress arc and thumb; a touch or drag moves the thumb to the nearest
// step on the arc, and letting go tells the stop-tracking listener the progress. setProgress
// moves the thumb without telling the listener. The number of steps comes from android:max in
// the layout; without it the bar has 15 steps, the full range that its screen uses.
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ArcSeekBar extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int DEFAULT_MAX = 15;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;
    private final float thumbRadius;

    private int maxProgress = DEFAULT_MAX;
    private int progress;
    private ProgressListener onStopTrackingTouch;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 8 * density;
        thumbRadius = 12 * density;
        if (attrs != null) {
            // android.R.attr.max < android.R.attr.progress, as obtainStyledAttributes needs
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.max, android.R.attr.progress}, defStyleAttr, 0);
            // Without android:max the bar keeps 15 steps; the library's ArcSeekBar reads its own
            // maxProgress attribute instead, with a default of 100.
            maxProgress = Math.max(1, a.getInt(0, DEFAULT_MAX));
            progress = clamp(a.getInt(1, 0));
            a.recycle();
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.parseColor("#31C27C"));
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.parseColor("#31C27C"));
    }

    public void setOnStopTrackingTouch(ProgressListener listener) {
        this.onStopTrackingTouch = listener;
    }

    public void setProgress(int progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(maxProgress, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = thumbRadius + 1;
        float width = w - getPaddingLeft() - getPaddingRight() - 2 * inset;
        float height = h - getPaddingTop() - getPaddingBottom() - 2 * inset;
        float diameter = Math.max(0, Math.min(width, height));
        float cx = getPaddingLeft() + inset + width / 2f;
        float cy = getPaddingTop() + inset + height / 2f;
        arcRect.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sweep = SWEEP_ANGLE * progress / maxProgress;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (sweep > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        float radius = arcRect.width() / 2f;
        float thumbX = (float) (arcRect.centerX() + radius * Math.cos(thumbAngle));
        float thumbY = (float) (arcRect.centerY() + radius * Math.sin(thumbAngle));
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event.getX(), event.getY());
                if (onStopTrackingTouch != null) {
                    onStopTrackingTouch.invoke(progress);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the thumb to the step nearest the touched point's angle on the arc. */
    private void updateFromTouch(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX()));
        double fromStart = angle - START_ANGLE;
        while (fromStart < 0) {
            fromStart += 360;
        }
        while (fromStart >= 360) {
            fromStart -= 360;
        }
        if (fromStart > SWEEP_ANGLE) {
            // in the gap below the arc: the nearer end wins
            fromStart = fromStart - SWEEP_ANGLE < (360 - fromStart) ? SWEEP_ANGLE : 0;
        }
        int value = (int) Math.round(fromStart / SWEEP_ANGLE * maxProgress);
        if (value != progress) {
            progress = clamp(value);
            invalidate();
        }
    }
}
