/*
 * A vertical scrolling picker that draws a list of strings as fixed-height rows, with the centre
 * row largest and most opaque and rows shrinking and fading towards the edges. currentY is the
 * scroll offset in pixels from the first row. onTouchEvent changes it while dragging, snaps it to
 * a whole row on release and reports the row index to an onItemSelectedListener, and onDraw lays
 * out the rows from it. The list starts as the strings 00 to 59.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.smartcur.R;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    PointF centerPoint;
    Paint paint;
    List<String> datas = new ArrayList<>();
    /**
     * Row height in pixels, from the font height at the full textSize; scrolling, snapping and
     * positions are all multiples of it.
     */
    float oneScaleDistance;
    float padding;
    float textSize = 100;
    /**
     * Scroll limits for currentY: the minimum stays 0, and the maximum is the offset of the last
     * row.
     */
    float minFinalOffset, maxFinalOffset;
    /**
     * Copy of the previous handled touch event, so each move scrolls by the change since then.
     */
    MotionEvent lastEvent;
    int alignment;
    int defaultColor = Color.BLUE;
    onItemSelectedListener onItemSelectedListener;

    final static int GRAVITY_LEFT = -1;
    final static int GRAVITY_CENTER = 0;
    final static int GRAVITY_RIGHT = 1;

    float currentY;

    boolean isShowSelectedLine;

    public WheelView(Context context) {
        super(context);
        init(context, null);
    }

    public WheelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WheelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        centerPoint = new PointF();
        paint = new Paint();
        paint.setAntiAlias(true);

        for (int i=0; i<60; i++) {
            if (i < 10) {
                datas.add("0" + i);
            } else {
                datas.add(String.valueOf(i));
            }
        }

        // Attributes are optional; without them the defaults above are used for the row height.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
            if (typedArray != null) {
                // Alignment takes GRAVITY_LEFT, GRAVITY_CENTER or GRAVITY_RIGHT; any other value
                // is drawn centred, as is the default.
                alignment = typedArray.getInt(4, GRAVITY_CENTER);
                textSize = typedArray.getDimension(3, 100);
                defaultColor = typedArray.getColor(0, Color.BLUE);
                isShowSelectedLine = typedArray.getBoolean(1, true);
                typedArray.recycle();
            }
        }

        paint.setTextSize(textSize);
        paint.setColor(defaultColor);

        // The row height is fixed here from the configured text size; the per-row size changes
        // made in drawScaleText do not alter it.
        oneScaleDistance = getFontHeight(paint);
        padding = oneScaleDistance;
        maxFinalOffset = (datas.size() - 1) * oneScaleDistance;

    }

    /**
     * The list is kept as passed in. currentY is not reset, but it is clamped to the new range.
     */
    public void setDatas(List<String> datas) {
        this.datas = datas;
        minFinalOffset = 0;
        maxFinalOffset = (datas.size() - 1) * oneScaleDistance;
        currentY = Math.max(minFinalOffset, Math.min(currentY, maxFinalOffset));
        invalidate();
    }

    /**
     * Scrolls so that row n sits at the centre; an n at or beyond the list size is ignored.
     */
    public void setCurrentItem(int n) {
        if (n < datas.size()) {
            currentY = n * oneScaleDistance;
            invalidate();
        }
    }

    public int getFontHeight(Paint textPaint) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Height from the top of the tallest glyph to the bottom of the descent, rounded up, plus
        // 2 px of spacing.
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = oneScaleDistance;
        centerPoint.set(getWidth() / 2, getHeight() / 2);
        // Row i is drawn at y + i * row height, so the row whose offset equals currentY lands on
        // the centre; with 40 px rows and currentY = 120, row 3 is centred.
        int y = (int)(centerPoint.y - currentY);

        for (int i=0; i<datas.size(); i++) {
            drawScaleText(canvas, datas.get(i), y + i * oneScaleDistance);
        }

        if (isShowSelectedLine) {
            // The selection lines sit 0.6 row above and below the centre, bracketing the centred
            // row; alpha is reset because drawScaleText leaves the paint faded.
            float ky = (float) (centerPoint.y - textHeight * .6);
            float bky = (float)(centerPoint.y + textHeight * .6);
            paint.setAlpha(255);
            canvas.drawLine(0, ky, getWidth(), ky, paint);
            canvas.drawLine(0, bky, getWidth(), bky, paint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Dragging down gives a positive offset and lowers currentY, bringing earlier rows
                // into view, with the new value clamped to the scroll limits.
                float offset = event.getY() - lastEvent.getY();
                if (currentY >= minFinalOffset && currentY <= maxFinalOffset) {
                    if (currentY - offset < minFinalOffset) {
                        currentY = minFinalOffset;
                    } else if (currentY - offset > maxFinalOffset) {
                        currentY = maxFinalOffset;
                    } else {
                        currentY = currentY - offset;
                    }

                    lastEvent = MotionEvent.obtain(event);
                    invalidate();
                } else if (currentY < minFinalOffset){
                    currentY = minFinalOffset;
                    invalidate();
                } else {
                    currentY = maxFinalOffset;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:

                // Snaps to the nearest row. With 40 px rows, currentY = 95 leaves 15 and drops to
                // 80 (row 2), while 105 leaves 25 and rises to 120 (row 3). The maximum is a whole
                // number of rows, so rounding up cannot pass it.
                float remainder = currentY % oneScaleDistance;
                if (remainder > oneScaleDistance / 2) {
                    currentY += oneScaleDistance - remainder;
                } else {
                    currentY = currentY - remainder;
                }

                if (onItemSelectedListener != null) {
                    // currentY is now a whole multiple of the row height, so pos is the centred
                    // row's index into datas.
                    int pos = (int) (currentY / oneScaleDistance);
                    Log.d("onItemSelectedListener", "onSelected:" + pos);
                    onItemSelectedListener.onSelected(datas, pos);
                }
                invalidate();
                break;
        }
        return true;
    }

    void drawScaleText(Canvas canvas, String tick, float y) {
        // rate is 0 at the top edge and 1 at the centre, and after folding falls back to 0 at the
        // bottom. A row halfway between the top and the centre gets 0.5, so 65% of textSize and
        // alpha 150.
        float rate = y / centerPoint.y; // 0~2
        if (rate > 1) {
            rate = 2 - rate;
        }
        paint.setTextSize((float)(textSize * (0.3 + 0.7 * rate))); // 0.3~1
        paint.setAlpha((int)(50 + 200 * rate));
        // The text baseline sits a quarter row below the row position.
        float textY = (float)(y + oneScaleDistance * .25);
        float distance = Math.abs(y - centerPoint.y);
        // Rows more than three rows from the centre are not drawn.
        if (distance > oneScaleDistance * 3) {
            return;
        }
        switch (alignment) {
            default:
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(tick, centerPoint.x, textY, paint);
                break;
            case GRAVITY_LEFT:
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(tick, padding, textY, paint);
                break;
            case GRAVITY_RIGHT:
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(tick, getWidth() - padding, textY, paint);
                break;
        }
    }

    /**
     * Truncates, so it is exact after a release snaps currentY; during a drag it gives the row at
     * or above the centre.
     */
    public int getPosition() {
        return (int) (currentY / oneScaleDistance);
    }

    public List<String> getDatas() {
        return datas;
    }

    public void setOnItemSelectedListener(onItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Called on each release with the whole list and the centred index.
     */
    public static interface onItemSelectedListener {
        public void onSelected(List<String> datas, int pos);
    }
}
