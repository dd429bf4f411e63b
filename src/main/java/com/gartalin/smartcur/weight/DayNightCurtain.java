/*
 * Draws a two-part curtain control over a window image: a day curtain from the window top down to
 * an upper line, and a night curtain from there down to a lower line, each line set by dragging a
 * thumb on its own side. Both lines are stored as rates from 0 to 1 of the window height.
 * onSizeChanged turns the rates into pixel positions, the setters keep those positions and the
 * curtain rectangles in step, and onDraw paints them. Touches pick a thumb by side and move its
 * rate, and the result goes to an OnChangedListener as a whole percentage.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.smartcur.R;

public class DayNightCurtain extends View{

    /**
     * May be null; touch handling then returns false instead of reporting.
     */
    OnChangedListener onChangedListener;

    Paint dayPaint, nightPaint, topBarPaint;
    TextPaint textPaint;
    Drawable windowDrawable, thumbDrawable;
    float thumbRadius;
    RectF windowRect, dayCurtainRect, nightCurtainRect, topBarRect;
    RectF daySeekBarRect, nightSeekBarRect;
    PointF upPointF, downPoint;
    /**
     * Rates run from 0 (window top) to 1 (window bottom); the setters keep upperLineRate no
     * greater than lowerLineRate.
     */
    float upperLineRate = .5f, lowerLineRate = 1.0f;
    /**
     * Which thumb the current gesture drags: 100 for the day (left) thumb, 200 for the night
     * (right) thumb, -1 for none.
     */
    int adjustEvent = -1;

    public DayNightCurtain(Context context) {
        super(context);
        init(context, null);
    }

    public DayNightCurtain(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DayNightCurtain(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads optional thumb (index 0) and window (index 1) drawables; either may stay null, and
     * onDraw then skips it. The three fill paints colour the day curtain, the night curtain and
     * the top bar.
     */
    void init(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayNightCurtain);
        if (typedArray != null) {
            if (typedArray.hasValue(1)) {
                windowDrawable = typedArray.getDrawable(1);
            }
            if (typedArray.hasValue(0)) {
                thumbDrawable = typedArray.getDrawable(0);
            }
            typedArray.recycle();
        }

        dayPaint = new Paint();
        dayPaint.setAntiAlias(true);
        dayPaint.setStyle(Paint.Style.FILL);

        dayPaint.setColor(Color.parseColor("#65e9a9"));

        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        nightPaint.setStyle(Paint.Style.FILL);

        nightPaint.setColor(Color.parseColor("#31c27c"));

        topBarPaint = new Paint();
        topBarPaint.setAntiAlias(true);
        topBarPaint.setStyle(Paint.Style.FILL);

        topBarPaint.setColor(Color.parseColor("#249e63"));

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always 85% of the width from the spec, whatever height the parent offers, so a
        // 1000 px wide view is 850 px tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int)(0.85 * width);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All geometry scales with width. With w = 1000, thumbRadius is 50 and the window spans x
        // 200 to 800 and y 50 to 750, so it is 0.7w tall and starts at thumbRadius; that is why a
        // rate maps to y = rate * 0.7w + thumbRadius.
        thumbRadius = w * .05f;
        int windowLeft = (int) (w * .2);
        windowRect = new RectF(windowLeft, thumbRadius, w - windowLeft, (float) (w * .75));

        // The default rates .5 and 1.0 give upY = 400 and downY = 750 at w = 1000.
        float upY = upperLineRate * .7f * w + thumbRadius;
        float downY = lowerLineRate * .7f * w + thumbRadius;
        upPointF = new PointF(thumbRadius * 2, upY);
        downPoint = new PointF(w - thumbRadius * 2, downY);

        // Curtains run from 18% to 82% of the width, a little wider than the window, so they cover
        // its sides.
        float leftMargin = w * .18f;
        dayCurtainRect = new RectF(leftMargin, thumbRadius, w - leftMargin, upY);
        nightCurtainRect = new RectF(leftMargin, upY, w - leftMargin, downY);

        // The thumb zones are the side strips outside the curtains, reaching one thumbRadius
        // beyond the window at each end, so a thumb can be grabbed at either end of its travel.
        daySeekBarRect = new RectF(0, windowRect.top - thumbRadius, dayCurtainRect.left, windowRect.bottom + thumbRadius);
        nightSeekBarRect = new RectF(dayCurtainRect.right, windowRect.top - thumbRadius, w, windowRect.bottom + thumbRadius);

        textPaint.setTextSize(thumbRadius * .7f);

        float topBarHeight = thumbRadius * .25f;
        // The top bar is a strip a quarter thumbRadius high just above the day curtain,
        // overhanging it by the same amount on the left and right.
        topBarRect = new RectF(dayCurtainRect.left - topBarHeight, dayCurtainRect.top - topBarHeight, dayCurtainRect.right + topBarHeight, dayCurtainRect.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_DOWN has no break, so the press position is applied at once through the
        // ACTION_MOVE code.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isDayThumbRange(event)) {
                    adjustEvent = 100;
                } else if (isNightThumbRange(event)) {
                    adjustEvent = 200;
                } else {
                    adjustEvent = -1;
                }
            case MotionEvent.ACTION_MOVE:
                if (event.getY() >= daySeekBarRect.top && event.getY() <= daySeekBarRect.bottom) {
                    // Dividing by the window height (0.7w) inverts the rate-to-y mapping: at w =
                    // 1000 a touch at y = 400 gives (400 - 50) / 700 = 0.5. Values beyond the
                    // window are clamped by the setters.
                    float rect = windowRect.bottom - windowRect.top;
                    if (adjustEvent == 100) {
                        float y = event.getY() - windowRect.top;
                        setUpperLineRate(y / rect);
                        return true;
                    } else if (adjustEvent == 200) {
                        downPoint.y = event.getY();
                        float y = event.getY() - windowRect.top;
                        setLowerLineRate(y / rect);
                        return true;
                    }

                    // Inside the band but with no thumb chosen, the event is not consumed.
                    return false;
                }
                // outside the seek bar height: report the current value like a release
            case MotionEvent.ACTION_UP:
                // Also reached from ACTION_MOVE outside the band, so the listener can be told more
                // than once per gesture.
                if (onChangedListener == null) {
                    return false;
                }
                if (adjustEvent ==100) {
                    // The reported value truncates rate * 100, so 0.456 becomes 45; it is the
                    // complement of the percentage drawn next to the thumb.
                    onChangedListener.onDayChanged((int)(upperLineRate * 100));
                } else if (adjustEvent == 200) {
                    onChangedListener.onNightChanged((int)(lowerLineRate * 100));
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }


    boolean isDayThumbRange(MotionEvent event) {
        return daySeekBarRect.contains(event.getX(), event.getY());
    }

    boolean isNightThumbRange(MotionEvent event) {
        return nightSeekBarRect.contains(event.getX(), event.getY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One thumb drawable is drawn twice, re-bounded around each thumb centre.
        if (thumbDrawable != null) {
            //gravity center
            thumbDrawable.setBounds((int)(upPointF.x - thumbRadius), (int)(upPointF.y - thumbRadius), (int) (upPointF.x + thumbRadius), (int)(upPointF.y + thumbRadius));
            thumbDrawable.draw(canvas);
            thumbDrawable.setBounds((int)(downPoint.x - thumbRadius), (int)(downPoint.y - thumbRadius), (int) (downPoint.x + thumbRadius), (
            int)(downPoint.y + thumbRadius));
            thumbDrawable.draw(canvas);
        }
        if (windowDrawable != null) {
            windowDrawable.setBounds((int)windowRect.left, (int)windowRect.top, (int)windowRect.right, (int)windowRect.bottom);
            windowDrawable.draw(canvas);
        }
        // The curtains are drawn after the window drawable so they cover it.
        canvas.drawRect(dayCurtainRect, dayPaint);
        canvas.drawRect(nightCurtainRect, nightPaint);

        // Labels show 100 minus the rate percentage, so the night label at the default rate 1.0
        // reads 0%.
        int upN = (int) (100 - upperLineRate * 100);
        int downN = (int) (100 - lowerLineRate * 100);
        canvas.drawText(upN + "%", upPointF.x - thumbRadius / 2, upPointF.y + thumbRadius * 2, textPaint);
        canvas.drawText(downN + "%", downPoint.x - thumbRadius / 2, downPoint.y + thumbRadius * 2, textPaint);
        canvas.drawRoundRect(topBarRect, thumbRadius, thumbRadius, topBarPaint);
    }

    public float getUpperLineRate() {
        return upperLineRate;
    }

    /**
     * Clamps to 0..1 and then to no more than lowerLineRate, so the day line never passes the
     * night line. upPointF and dayCurtainRect are created in onSizeChanged, so this needs layout
     * to have run first.
     */
    public void setUpperLineRate(float upperLineRate) {
        if (upperLineRate < 0) {
            upperLineRate = 0;
        } else if (upperLineRate > 1) {
            upperLineRate = 1;
        }
        if (upperLineRate> lowerLineRate) {
            upperLineRate = lowerLineRate;
        }
        this.upperLineRate = upperLineRate;
        upPointF.y = .7f * upperLineRate * getWidth() + thumbRadius;
        dayCurtainRect.bottom = upPointF.y;
        adjustBorder();
        invalidate();
    }

    public float getLowerLineRate() {
        return lowerLineRate;
    }

    /**
     * Mirror of setUpperLineRate: clamps to 0..1 and then to no less than upperLineRate.
     */
    public void setLowerLineRate(float lowerLineRate) {
        if (lowerLineRate < 0) {
            lowerLineRate = 0;
        } else if (lowerLineRate > 1) {
            lowerLineRate = 1;
        }
        if (lowerLineRate < upperLineRate) {
            lowerLineRate = upperLineRate;
        }
        this.lowerLineRate = lowerLineRate;
        downPoint.y = .7f * lowerLineRate * getWidth() + thumbRadius;
        nightCurtainRect.bottom = downPoint.y;
        adjustBorder();
        invalidate();
    }

    /**
     * Enforces minimum pixel heights on the rectangles only, leaving the rates and thumbs
     * unchanged. The day curtain must be at least 10 px tall and the night bottom at least 20 px
     * below the day top. The night curtain must be at least 10 px tall, which pulls the day bottom
     * up. With both rates 1.0 at w = 1000 both bottoms are 750, so the day bottom moves to 740 and
     * the night top follows it.
     */
    void adjustBorder() {
        if (dayCurtainRect.bottom - dayCurtainRect.top < 10) {
            dayCurtainRect.bottom = dayCurtainRect.top + 10;
        }
        if (nightCurtainRect.bottom - dayCurtainRect.top < 20) {
            nightCurtainRect.bottom = dayCurtainRect.top + 20;
        }
        if (nightCurtainRect.bottom - dayCurtainRect.bottom < 10) {
            dayCurtainRect.bottom = nightCurtainRect.bottom - 10;
        }
        nightCurtainRect.top = dayCurtainRect.bottom;
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    /**
     * Rates are whole numbers, rate * 100 truncated.
     */
    public static interface OnChangedListener{
        public void onDayChanged(int rate);
        public void onNightChanged(int rate);
    }
}
