/*
 * Draws a full-height vertical line through the horizontal centre and nine horizontal lines across
 * the middle half of the width, each tilted about its own midpoint. onSizeChanged derives the
 * vertical scale and side margins, onRangleChange sets the tilt and onHeightChange the spacing,
 * and both redraw.
 */
package com.gartalin.smartcur.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gartalin.smartcur.R;

public class BaiCurImg extends View {
    float oneAngleOffset;//比例
    Paint paint;//画笔
    private int lineColor = Color.BLUE;//画线颜色
    float mPadding;//左右留白
    int heightPercent=100;
    Canvas canvas;
    int levelStatLine=100,levelEndLine=100,levelStatEndLine=0;
    public BaiCurImg(Context context) {
        super(context, null);
        init();
    }

    public BaiCurImg(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the styleable: index 0 gives the colour, defaulting to gray.
        // It must come before init() copies lineColor into the paint. The other constructors keep
        // blue.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.BaiCurImg);
        if (typedArray != null) {
            lineColor = typedArray.getColor(0, Color.GRAY);
            typedArray.recycle();
        }
        init();
    }



    public BaiCurImg(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(lineColor);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int with = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(widthMeasureSpec*3);
        setMeasuredDimension(with,height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With h = 1000 and w = 400 this gives a scale of 1 and 100 px margins, so level lines run
        // from x = 100 to 300.
        oneAngleOffset = h * 0.001f;
        mPadding = w*0.25f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas=canvas;
        levelStatLine=100;
        levelStatEndLine=0;
        levelEndLine=100;
        drawVerLine(canvas);
        drawLevelLine(canvas);
    }

    int height;//bai height int

    public void onRangleChange(int rangle){
        // Maps the input to a tilt in degrees, (rangle - 50) * 1.2 truncated: 50 gives 0, 80 gives
        // 36, 20 gives -36.
        this.rangle=(50-rangle)*-1;
        this.rangle= (int) (this.rangle*1.2f);
        invalidate();
    }

    public void onHeightChange(int height){
        this.height=height*5;
        // Larger inputs shrink heightPercent and so pull the level lines closer together; 20 gives
        // 80.
        heightPercent=100-height;
        invalidate();
    }

    int rangle=0;

    /**
     *画中间的那条直线
     */
    private void drawVerLine(Canvas canvas) {
        float in = getWidth() * 0.5f;
        canvas.drawLine(in, 0, in, getHeight(), paint);
    }

    private void drawLevelLine(Canvas canvas) {
        for (int i = 1; i < 10; i++) {
            // Line i sits at i * (oneAngleOffset * heightPercent + 15); with oneAngleOffset 1 and
            // heightPercent 80 that is 95, 190, up to 855.
            float v = oneAngleOffset * i*heightPercent+i*15;
            Log.e("drawLevelLine: ",""+v);
            canvas.save();//保存画布
            // Rotating about this line's own midpoint and then restoring keeps each tilt
            // independent instead of accumulating.
            canvas.rotate(rangle, getWidth() * 0.5f, v);//旋转角度
            canvas.drawLine(mPadding,v,getWidth()-mPadding,v,paint);
            canvas.restore();
        }

    }
}
