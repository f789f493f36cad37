/*
 * A SeekBar laid out and drawn on its side. Measuring and sizing swap width and height, so the
 * SeekBar code computes a horizontal bar whose length is this view's height. onDraw rotates the
 * canvas to match, and onTouchEvent maps the y position to progress itself, because the SeekBar's
 * own touch handling would read x.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直方向的拖动条：绘制时旋转 -90°，触摸时按 y 坐标计算进度（底部 0，顶部 max）。
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped sizes make the horizontal track length equal to this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        // After rotating by -90 degrees the drawing lies outside the view; shifting by -height
        // brings it back so the track runs from bottom to top.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Inverted y: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75;
                // setProgress clamps touches outside the view to 0..max.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // 进度条按旋转后的尺寸重新计算滑块位置
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }
}
