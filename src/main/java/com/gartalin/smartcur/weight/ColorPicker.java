/*
 * Draws a square colour control: a rotatable hue ring, a dial of brightness numbers 5 to 100 in
 * the centre, and a 100-degree arc over the ring's bottom for blending #FFe050 with white. A
 * GestureDetector routes touches: onDown keeps the start event, onScroll drags brightness, ring
 * rotation or arc position by where the gesture began, and onFling snaps brightness and posts a
 * delayed report. handleChange turns this shared state into either a colour callback or a
 * two-level brightness callback. mode decides which parts are drawn and hit-tested; with power off
 * a dark mask covers the circle and taps, scrolls and flings are ignored.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View implements GestureDetector.OnGestureListener {
    private Bitmap bitmap;
    private RectF wheelRect;
    private PointF centerPoint;
    private Paint colorWheelPaint, brightnessBgPaint, brightnessScaleTextPaint;
    private Paint cctArcPaint, colorMaskPaint, cctPointerPaint;
    PaintFlagsDrawFilter paintFlagsDrawFilter;
    private GestureDetector mDetector;
    /**
     * Rotation from the drag in progress; lastDegree plus offsetDegree is always the ring's total
     * angle, used both for the hue and for the bitmap matrix.
     */
    private float offsetDegree;
    /**
     * Eleven percent of the width. Strokes are twice this and wheelRect is inset by it, so the
     * ring spans radii 0.28w to 0.5w, the same band the hit tests accept.
     */
    private float wheelStrokeWith;
    private float lastDegree;
    private float brightnessBgRadius;
    /**
     * Five percent of the width: both the text size of the brightness numbers and the pixel
     * distance between neighbouring numbers, so one step of drag is one percent.
     */
    private float oneScaleValue;
    /**
     * Vertical shift of the number dial, kept between 0 (100%) and -95 steps (5%).
     */
    private float currentBrightnessOffset;
    /**
     * Holds degrees on mDegree's scale, not radians; the arc covers 220 to 320, and the default
     * 270 is its middle at the bottom.
     */
    private float currentCCTRadians = 270;
    private float textHeight;
    /**
     * True when the ring was used last, false for the arc; in MODE_ALL_FUNCTION and
     * MODE_SINGLE_BRIGHTNESS it picks which callback handleChange sends.
     */
    private boolean isColorLast;
    private float colorHsv[] = new float[]{0, 1.0f, 1.0f}; //hue=0-360, sat=0-1, value 0-1
    public static final int MODE_ALL_FUNCTION = 0;     //具备所有功能
    public static final int MODE_SINGLE_COLOR = 100;   //单色功能
    public static final int MODE_SINGLE_CCT = 101;     //单色温功能
    public static final int MODE_SINGLE_BRIGHTNESS = 102;//单灯具备两路功能
    int mode;
    boolean power = true;
    /**
     * Carries the delayed report after a fling; every handleChange call first clears anything
     * pending.
     */
    Handler handler = new Handler();
    private MotionEvent lastEvent;

    private OnChangedListener listener;
    /**
     * Colour of the corner swatch and value of getDisplayColor; handleChange rewrites it only
     * while a listener is set.
     */
    int displayColor = Color.GREEN;
    private Matrix matrix;

    public ColorPicker(Context context) {
        super(context);
        init(context);
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        matrix = new Matrix();
        mDetector = new GestureDetector(context, this);
        centerPoint = new PointF();
        colorWheelPaint = new Paint();
        colorWheelPaint.setAntiAlias(true);
        colorWheelPaint.setDither(true);

        brightnessBgPaint = new Paint();
        brightnessBgPaint.setAntiAlias(true);
        brightnessScaleTextPaint = new Paint();
        brightnessScaleTextPaint.setAntiAlias(true);
        brightnessScaleTextPaint.setColor(Color.BLACK);

        cctArcPaint = new Paint();
        cctArcPaint.setAntiAlias(true);
        cctArcPaint.setDither(true);

        colorMaskPaint = new Paint();
        colorMaskPaint.setAntiAlias(true);
        colorMaskPaint.setDither(true);
        colorMaskPaint.setColor(Color.BLACK);

        wheelRect = new RectF();

        cctPointerPaint = new Paint();
        cctPointerPaint.setAntiAlias(true);
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onMeasure makes the view square, so the width-based sizes below fit the height as well.
        centerPoint.set(w / 2, h / 2);
        oneScaleValue = (float) (w * 0.05);
        brightnessBgRadius = (float) (w * 0.25);
        // Shades the brightness disc from white at its top to dark gray at its bottom.
        LinearGradient linearGradient = new LinearGradient(centerPoint.x, centerPoint.y - brightnessBgRadius,
                centerPoint.x, centerPoint.y + brightnessBgRadius, Color.WHITE, 0xFF444444, Shader.TileMode.CLAMP);
        brightnessBgPaint.setShader(linearGradient);
        brightnessScaleTextPaint.setTextAlign(Paint.Align.CENTER);
        brightnessScaleTextPaint.setTextSize(oneScaleValue);
        Rect bounds = new Rect();
        // textHeight, measured on "100" at the final text size, lets each number be centred
        // vertically on its position.
        brightnessScaleTextPaint.getTextBounds("100", 0, 3, bounds);
        textHeight = bounds.height();

        // Positions are fractions of a full turn clockwise from three o'clock; the sweep runs
        // #FFe050, white, then #FFe050.
        SweepGradient cctArcSweep = getCCTSweepGradient(getWidth(), new float[]{0.2f, 0.4f, 1.0f});

        wheelStrokeWith = (float) (getWidth() * 0.11);

        cctArcPaint.setStrokeWidth(wheelStrokeWith * 2);
        cctArcPaint.setStyle(Paint.Style.STROKE);
        // Inset by half the doubled stroke, so the stroke's outer edge touches the bounds and its
        // centre line lies at radius 0.39w, where drawCCTWheel puts its pointer.
        wheelRect = new RectF(wheelStrokeWith, wheelStrokeWith, getWidth() - wheelStrokeWith, getWidth() - wheelStrokeWith);
        cctArcPaint.setShader(cctArcSweep);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the smaller offered size for both sides, so the control is always square.
        if (width < height) {
            setMeasuredDimension(width, width);
        } else {
            setMeasuredDimension(height, height);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(paintFlagsDrawFilter);
        drawRotatingWheel(canvas);
        drawBrightnessScale(canvas);

        // Per mode: all-function shows swatch and arc, single colour the swatch, single CCT a ring
        // mask and the arc, single brightness only the mask; the swatch needs power on.
        if ((mode == MODE_SINGLE_COLOR || mode == MODE_ALL_FUNCTION) && power) drawDisplayColor(canvas);
        if (mode == MODE_SINGLE_CCT || mode==MODE_SINGLE_BRIGHTNESS) drawColorWheelMask(canvas);
        if (mode == MODE_ALL_FUNCTION || mode == MODE_SINGLE_CCT) drawCCTWheel(canvas);

        // Drawn last, a 180-alpha black disc dims the whole circle while power is off.
        if (!power) {
            colorMaskPaint.setAlpha(180);
            colorMaskPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() * 0.5), colorMaskPaint);
        }
    }
    public void setPower(boolean power) {
        this.power = power;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        //记录按下时的事件，用于计算滑动的角度

        lastEvent = MotionEvent.obtain(e);
        // Returning true claims the gesture; otherwise the detector gets no further events and no
        // scroll or fling follows.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //操作触摸
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!power) return false;
        // A tap inside the arc jumps the pointer there; taps on the ring or dial change nothing.
        if (isCCTArcRange(e) ) {
            currentCCTRadians = mDegree(e);
            isColorLast = false;
            handleChange();
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //滑动中
        if (!power) return false;
        // Regions are tested on e1, the gesture's start, so a drag keeps acting on the part it
        // began on even after the finger leaves it.
        if (isBrightnessRange(e1)) {
            // distanceY is previous minus current y, so dragging up makes the offset more
            // negative, moving the numbers up and lowering brightness. With w = 1000 (step 50) the
            // clamp is 0 to -4750.
            currentBrightnessOffset -= distanceY;
            if (currentBrightnessOffset > 0) {
                currentBrightnessOffset = 0;
            } else if (currentBrightnessOffset < -oneScaleValue * 95) {
                currentBrightnessOffset = -oneScaleValue * 95;
            }
            handleChange();
            invalidate();
        }
        if (isRotatingRange(e1)) {
            // Adds the angle swept since the previous scroll step; the copy kept in lastEvent then
            // starts the next step.
            offsetDegree += mDegree(e2) - mDegree(lastEvent);
            lastEvent = MotionEvent.obtain(e2);
            // The double modulo brings negative totals into 0..360. The hue is the ring colour
            // under the top marker: total 0 gives currentHue 270 and hue 90, the colour at twelve
            // o'clock.
            float currentHue = ((lastDegree + offsetDegree + 270) % 360 + 360) % 360;
            colorHsv[0] = 360 - currentHue;
            switch (mode) {
                case MODE_SINGLE_COLOR:
                    isColorLast = true;
                    break;
                case MODE_SINGLE_CCT:
                    isColorLast = false;
                    break;
                case MODE_ALL_FUNCTION:
                    isColorLast = true;
                    break;
                case MODE_SINGLE_BRIGHTNESS:
                    isColorLast= false;
                    break;

            }
            handleChange();
            rotate((lastDegree + offsetDegree));
        }
        // The arc reacts only while both the start and current points lie in it, so a drag from
        // the ring sliding onto the arc leaves it alone.
        if (isCCTArcRange(e2) && isCCTArcRange(e1)) {
            currentCCTRadians = mDegree(e2);
            isColorLast = false;
            handleChange();
            invalidate();
        }
        return false;
    }

    void handleChange() {
        // Cancels a report still pending from onFling so it cannot repeat this one.
        handler.removeCallbacksAndMessages(null);
        if (listener != null) {
            // Brightness as the HSV value: offset 0 gives 1.0 and -95 steps gives 0.05, matching
            // the labels 5 to 100.
            colorHsv[2] = (currentBrightnessOffset / oneScaleValue + 100) / 100f;
            switch (mode) {
                case MODE_ALL_FUNCTION:
                case MODE_SINGLE_BRIGHTNESS:
                    if (isColorLast) {
                        displayColor = Color.HSVToColor(colorHsv);
                        listener.onColor(displayColor);
                    } else {
                        int yVal = Math.round(colorHsv[2] * 255.0f);
                        // rate equals (currentCCTRadians - 220) / 100, 0 at the arc's 220 end and
                        // 1 at 320. At 270 and full brightness, yVal 255 splits into ww = 128 and
                        // cw = 127.
                        float rate = 1.0f - (320.0f - currentCCTRadians) / 100f;
                        int ww = Math.round(yVal * rate);
                        int cw = yVal - ww;
                        listener.onBrightness(ww, cw);
                         // The swatch shows the same #FFe050-to-white blend the arc pointer uses.
                         displayColor = getColor(Color.parseColor("#FFe050"),Color.WHITE, rate);
                    }
                    break;
                case MODE_SINGLE_COLOR:
                    displayColor = Color.HSVToColor(colorHsv);
                    listener.onColor(displayColor);
                    break;
                case MODE_SINGLE_CCT:
                    // Same split as the arc branch above, sent regardless of isColorLast.
                    int yVal = Math.round(colorHsv[2] * 255.0f);
                    float rate = 1.0f - (320.0f - currentCCTRadians) / 100f;
                    int ww = Math.round(yVal * rate);
                    int cw = yVal - ww;
                    listener.onBrightness(ww, cw);
                    displayColor = getColor(Color.parseColor("#FFe050"),Color.WHITE,  rate);
                    break;
            }
        }
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!power) return false;
        Log.e("tag", "onFling: ");
        if (isRotatingRange(e1)) {
            // Folds the drag's rotation into lastDegree; Java's % keeps the sign, so it may stay
            // negative, which the hue formula in onScroll absorbs.
            lastDegree += offsetDegree;
            offsetDegree = 0;
            lastDegree = lastDegree % 360;
        }
        if (isBrightnessRange(e1)) {
            // Snaps to the nearest whole step: with a 50 px step, -237 rounds to -5 and becomes
            // -250.
            int value = Math.round(currentBrightnessOffset / oneScaleValue);
            currentBrightnessOffset = value * oneScaleValue;
            invalidate();
        }
        // Reports 500 ms later, replacing any earlier pending report; since handleChange clears
        // the queue, a new scroll in that time cancels it.
        if (isRotatingRange(e1) || isCCTArcRange(e1) || isBrightnessRange(e1)) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleChange();
                }
            }, 500);
        }
        return true;
    }


    private void drawDisplayColor(Canvas canvas) {
        cctPointerPaint.setColor(displayColor);
        cctPointerPaint.setStyle(Paint.Style.FILL);
        // The swatch is centred two thirds of the stroke width from the top and left edges, radius
        // half the stroke, filled and then outlined in light gray.
        canvas.drawCircle(wheelStrokeWith / 3.0f * 2.0f, wheelStrokeWith / 3.0f * 2.0f, wheelStrokeWith / 2, cctPointerPaint);
        cctPointerPaint.setStyle(Paint.Style.STROKE);
        cctPointerPaint.setColor(Color.LTGRAY);
        cctPointerPaint.setStrokeWidth((float) (0.005 * getWidth()));
        canvas.drawCircle(wheelStrokeWith / 3.0f * 2.0f, wheelStrokeWith / 3.0f * 2.0f, wheelStrokeWith / 2, cctPointerPaint);
    }

    private void drawCCTWheel(Canvas canvas) {
        // Canvas angles 40 to 140 are mDegree 220 to 320, because mDegree adds 180 to the screen
        // angle; both describe the bottom of the ring.
        canvas.drawArc(wheelRect, 40f, 100f, false, cctArcPaint);
        double radians = Math.toRadians(currentCCTRadians);
        // Subtracting cosine and sine undoes mDegree's 180-degree shift, placing the pointer at
        // the touched angle on radius 0.39w; 270 puts it straight below the centre.
        float brightnessX = (float) (getWidth() / 2 - getWidth() * 0.39 * Math.cos(radians));
        float brightnessY = (float) (getWidth() / 2) - (float) (getWidth() * 0.39 * Math.sin(radians));
        // Maps 220..320 to 0..1 for the pointer colour, the same rate handleChange uses.
        float degree = (float) ((Math.toDegrees(radians) - 220) / 100f);
        cctPointerPaint.setColor(getColor(Color.parseColor("#FFe050"), Color.WHITE, degree));
        cctPointerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(brightnessX, brightnessY, wheelStrokeWith / 2, cctPointerPaint);
        cctPointerPaint.setStyle(Paint.Style.STROKE);
        cctPointerPaint.setColor(Color.LTGRAY);
        cctPointerPaint.setStrokeWidth((float) (0.005 * getWidth()));
        canvas.drawCircle(brightnessX, brightnessY, wheelStrokeWith / 2, cctPointerPaint);
    }


    private void drawColorWheelMask(Canvas canvas) {
        colorMaskPaint.setAlpha(220);
        // Five pixels wider than the ring's stroke and drawn round the full circle at alpha 220,
        // so the hue ring shows only dimly.
        colorMaskPaint.setStrokeWidth(wheelStrokeWith * 2 + 5);
        colorMaskPaint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(wheelRect, 0, 360, false, colorMaskPaint);
    }

    private void drawBrightnessScale(Canvas canvas) {
        canvas.drawCircle(centerPoint.x, centerPoint.y, brightnessBgRadius, brightnessBgPaint);
        // Number i sits (100 - i) steps below the current offset, so the number at the centre is
        // the current brightness percent.
        for (int i = 5; i <= 100; i++) {
            drawBrightnessScaleText(canvas, String.valueOf(i), currentBrightnessOffset + oneScaleValue * (100 - i));
        }
    }

    private void drawBrightnessScaleText(Canvas canvas, String text, float offset) {
        float x = centerPoint.x;
        float y = centerPoint.y + textHeight / 2 + offset;
        float maxDisplayRange = 4 * oneScaleValue;
        // Only numbers within four steps of the centre are drawn; alpha and size fall linearly
        // with distance, so halfway out gives alpha 127 and 0.75 of the step size.
        float delta = Math.abs(centerPoint.y - y) / maxDisplayRange;
        if (delta <= 1) {
            float alphaPercent = (1 - delta);
            brightnessScaleTextPaint.setAlpha((int) (255 * alphaPercent));
            brightnessScaleTextPaint.setTextSize((float) (oneScaleValue * (0.5 + 0.5 * alphaPercent)));
            canvas.drawText(text, x, y, brightnessScaleTextPaint);
        }
    }

    private void drawRotatingWheel(Canvas canvas) {
        // Built on the first draw, and again whenever the width changes, from wheelRect and
        // wheelStrokeWith, which onSizeChanged has set by then.
        if (bitmap == null || bitmap.getWidth() != getWidth()) {
            bitmap = createRotatingWheelBitmap(getWidth());
            // The matrix is set here only when the bitmap is rebuilt; drags update it through
            // rotate.
            matrix.setRotate(lastDegree + offsetDegree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        canvas.drawColor(Color.parseColor("#00000000"));
        canvas.drawBitmap(bitmap, matrix, colorWheelPaint);
        float strokeSize = (float) (getWidth() * 0.0025);
        RectF centerRect = new RectF(strokeSize, strokeSize, getWidth() - strokeSize, getHeight() - strokeSize);
        colorWheelPaint.setStyle(Paint.Style.STROKE);
        colorWheelPaint.setColor(Color.WHITE);
        colorWheelPaint.setStrokeWidth(2 * strokeSize);
        double radians = Math.toRadians(80.0);
        float dotX = (float) Math.abs(getWidth() / 2 * Math.cos(radians));
        float dotY = (float) getHeight() - (float) Math.abs(getWidth() * Math.sin(radians));
        // White outline of a thin wedge from the top edge down to 0.1w, its sides about 0.087w
        // either side of centre, marking the point whose hue is reported.
        Path path = new Path();
        path.moveTo(getWidth() / 2, (float) (0.1 * getWidth()));
        path.lineTo(getWidth() / 2 - dotX, dotY);
        path.arcTo(centerRect, -100f, 20f);
        path.lineTo(getWidth() / 2 + dotX, dotY);
        path.close();
        canvas.drawPath(path, colorWheelPaint);
    }


    private Bitmap createRotatingWheelBitmap(int size) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(wheelStrokeWith * 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        float centerX = size / 2;
        float centerY = size / 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        SweepGradient colorSweepGradient = getColorSweepGradient(size);
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, centerX,
                new int[]{Color.WHITE, Color.parseColor("#00000000")}, new float[]{0.55f, 1.0f}, Shader.TileMode.MIRROR);
        // SRC_ATOP keeps the hue ring's shape and lays the radial white over it, opaque up to 0.55
        // of the radius and clear at the rim, so the ring runs from near white inside to full hue
        // outside.
        ComposeShader composeShader = new ComposeShader(colorSweepGradient, radialGradient, PorterDuff.Mode.SRC_ATOP);
        paint.setShader(composeShader);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawArc(wheelRect, 0, 360, false, paint);
        return bitmap;
    }

    private SweepGradient getCCTSweepGradient(float size, float[] pos) {
        int[] colors = new int[]{Color.parseColor("#FFe050"), Color.WHITE, Color.parseColor("#FFe050")};
        float centerX = size / 2;
        float centerY = size / 2;
        return new SweepGradient(centerX, centerY, colors, pos);
    }

    private SweepGradient getColorSweepGradient(float size) {
        int[] colors = new int[13];
        int colorCount = 12;
        int colorAngleStep = 360 / 12;
        float[] colorHsv = new float[]{0f, 1.0f, 1.0f}; //hue=0-360, sat=0-1, value 0-1
        for (int i = 0; i < colors.length; i++) {
            // Twelve hues 30 degrees apart, starting at hue 180 at three o'clock and running
            // clockwise, so six o'clock is 270 and twelve o'clock is 90.
            colorHsv[0] = (i * colorAngleStep + 180) % 360;
            colors[i] = Color.HSVToColor(colorHsv);
        }
        // Repeating the first colour as the thirteenth closes the sweep without a seam; null
        // positions space the colours evenly.
        colors[colorCount] = colors[0];
        return new SweepGradient(size / 2.0f, size / 2.0f, colors, null);
    }

    /**
     * 计算旋转角度
     *
     * @param event
     * @return
     */
    private float mDegree(MotionEvent event) {
        float x = event.getX() - centerPoint.x;
        float y = event.getY() - centerPoint.y;
        // atan2 in screen coordinates plus 180 gives 0..360 rising clockwise: left is 0 or 360,
        // top 90, right 180, bottom 270.
        double degree = Math.toDegrees(Math.atan2(y, x)) + 180;
        return (float) degree;
    }

    //旋转图片
    private void rotate(float degree) {

        // setScale replaces the whole matrix, so each call rotates from scratch by the total angle
        // rather than adding to the last rotation.
        matrix.setScale(1.0f, 1.0f);
        matrix.postRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        invalidate();
    }

    /**
     * 判断是否在旋转图的范围
     *
     * @param event
     * @return true or false
     */
    private boolean isRotatingRange(MotionEvent event) {
        // The ring cannot be turned in the single CCT and single brightness modes, where it is
        // masked.
        if (mode == MODE_SINGLE_CCT || mode == MODE_SINGLE_BRIGHTNESS) {
            return false;
        }
        float radius = getWidth() / 2;//外半径
        float inRadius = (float) (getWidth() * 0.28);//内半径
        float x = event.getX() - centerPoint.x;
        float y = event.getY() - centerPoint.y;
        //计算点击点离圆心的距离
        double distance = Math.sqrt((x * x + y * y));
        // The ring band is radius 0.28w to 0.5w; the 220..320 sector within it belongs to the arc,
        // so this test and isCCTArcRange never both hold.
        if (distance > radius || distance < inRadius) {
            return false;
        }
        float degree = mDegree(event);
        return !(degree >= 220 && degree <= 320);
    }

    /**
     * 判断是否在亮度调节范围
     *
     * @param event
     * @return
     */
    private boolean isBrightnessRange(MotionEvent event) {
        float x = event.getX() - centerPoint.x;
        float y = event.getY() - centerPoint.y;
        //计算滑动点离圆心的距离
        double distance = Math.sqrt(x * x + y * y);
        // Holds in every mode and has no inner limit, so the whole centre disc drives brightness.
        return distance <= brightnessBgRadius;
    }


    /**
     * 判断是否在白色环
     *
     * @param event
     * @return
     */
    private boolean isCCTArcRange(MotionEvent event) {
        // The arc is inactive in single colour and single brightness modes, where it is not drawn.
        if (mode == MODE_SINGLE_COLOR || mode==MODE_SINGLE_BRIGHTNESS) {
            return false;
        }
        float radius = getWidth() / 2;
        float inRadius = (float) (getWidth() * 0.28);
        float x = event.getX() - centerPoint.x;
        float y = event.getY() - centerPoint.y;
        double distance = Math.sqrt((x * x + y * y));
        if (distance > radius || distance < inRadius) {
            return false;
        }
        float degree = mDegree(event);
        return (degree >= 220 && degree <= 320);
    }

    /**
     * 渐变两种颜色之间渐变
     * @param mStartColor
     * @param mEndColor
     * @param ratio
     * @return
     */
    //获取渐变的白光的颜色值
    private int getColor(int mStartColor, int mEndColor, float ratio) {
        int redStart = Color.red(mStartColor);
        int blueStart = Color.blue(mStartColor);
        int greenStart = Color.green(mStartColor);
        int redEnd = Color.red(mEndColor);
        int blueEnd = Color.blue(mEndColor);
        int greenEnd = Color.green(mEndColor);

        // Per-channel linear blend rounded by +0.5, with alpha forced opaque; ratio 0 gives the
        // start color and 1 the end. Halfway from #FFe050 to white, blue is 80 + 87.5 + 0.5 = 168.
        int red = (int) (redStart + ((redEnd - redStart) * ratio + 0.5));
        int green = (int) (greenStart + ((greenEnd - greenStart) * ratio + 0.5));
        int blue = (int) (blueStart + ((blueEnd - blueStart) * ratio + 0.5));
        return Color.argb(255, red, green, blue);
    }

    /**
     * 调整色轮模式
     * mode=
     * 0为全功能
     * 100为单色颜色
     * 101为单色溫
     *
     * @param mode
     */
    public void setMode(int mode) {
        // A value besides the four constants draws no swatch, mask or arc, still accepts ring and
        // arc gestures, and makes handleChange notify nothing.
        this.mode = mode;
        invalidate();
    }

    //监听接口
    public interface OnChangedListener {
        /**
         * Called with the HSV colour when the ring was used last.
         */
        void onColor(int rgb);

        /**
         * Called with the brightness on a 0 to 255 scale split into two parts by the arc position;
         * the parts sum to that brightness.
         */
        void onBrightness(int w, int c);
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public int getDisplayColor() {
        return displayColor;
    }

}
