// Stand-in for the RingProgressBar library's RingProgressBar (not served by any registry): a
// ring that fills clockwise from the top with the progress (0..max, max 100 unless android:max
// says otherwise) and shows the percentage in its middle.
package io.netopen.hotbitmapgg.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RingProgressBar extends View {
    private static final int DEFAULT_MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final float ringWidth;

    private int max = DEFAULT_MAX;
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        ringWidth = 6 * density;
        // Only android:max and android:progress are read here, unlike the library, which takes its
        // maximum, ring colours, ring width and text size from its own attributes; this stub fixes
        // the colours and sizes below.
        if (attrs != null) {
            // android.R.attr.max < android.R.attr.progress, as obtainStyledAttributes needs
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.max, android.R.attr.progress}, defStyleAttr, 0);
            max = Math.max(1, a.getInt(0, DEFAULT_MAX));
            progress = Math.max(0, Math.min(max, a.getInt(1, 0)));
            a.recycle();
        }
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#31C27C"));
        textPaint.setColor(Color.parseColor("#31C27C"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /**
     * The value is clamped to 0..max, and no listener is told when it reaches max, unlike the
     * library's OnProgressListener.
     */
    public synchronized void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w - getPaddingLeft() - getPaddingRight() - ringWidth;
        float height = h - getPaddingTop() - getPaddingBottom() - ringWidth;
        float diameter = Math.max(0, Math.min(width, height));
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        ringRect.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(ringRect, ringPaint);
        canvas.drawArc(ringRect, -90, 360f * progress / max, false, progressPaint);
        String percent = (int) (100L * progress / max) + "%";
        float baseline = ringRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(percent, ringRect.centerX(), baseline, textPaint);
    }
}
