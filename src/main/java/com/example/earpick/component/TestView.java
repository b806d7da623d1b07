/*
 * Demonstrates layer masking with PorterDuff: onDraw draws a yellow circle inside an offscreen
 * layer, then a blue rectangle with DST_IN, which keeps only the circle pixels that the rectangle
 * covers.
 */
package com.example.earpick.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class TestView extends View {
    private Paint paint = new Paint();

    public TestView(Context context) {
        this(context, null);
    }

    public TestView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // 画笔
        paint.setTextSize(50);
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // 保存画布
        // 分层混合模式
        int layerId = canvas.saveLayer(0, 0,
                width, height, paint,
                Canvas.ALL_SAVE_FLAG);
        // 绘制源和目的矩形必须有相交部分，不然会直接透明
        // 在xfermode的DST_IN模式下。DST图形与SRC图形相交的部分被保留，DST图形其他部分和SRC图形被抛弃。PS中设置图层蒙版就是这个模式
        paint.setColor(Color.YELLOW);
        // The circle's radius is half the width, so on a tall view it touches the left and right
        // edges only.
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setColor(Color.BLUE);
        // The top uses width / 2, not height / 2; for a 400x600 view the rectangle spans (200,
        // 200) to (400, 600), the lower right part of the circle.
        canvas.drawRect(new Rect(width / 2, width / 2, width, height), paint);
        // The paint is a field, so the mode is reset before the next onDraw draws the circle
        // again.
        paint.setXfermode(null);
        // 回复画布
        canvas.restoreToCount(layerId);
    }
}
