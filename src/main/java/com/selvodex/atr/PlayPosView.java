/*
 * Draws a horizontal progress bar: the fraction set by setPos fills from the left in opaque
 * yellow, and the rest of the width is shaded translucent black.
 */
package com.selvodex.atr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PlayPosView extends View
{
    /**
     * Filled fraction of the width; while it is below 0, as it starts, nothing is drawn.
     */
    private
    float	mPos = -1.0f;
    private
    Paint mPaint;

    public PlayPosView(Context context) {
        super(context);
        InitDatas();
    }
    public PlayPosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitDatas();
    }
    public PlayPosView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        InitDatas();
    }

    private void InitDatas()
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int		w,h;
        w = this.getWidth();
        h = this.getHeight();
        if (0.0f <= mPos)
        {
            mPaint.setColor(0x41000000);
            // The split point is w * mPos: at width 200 and 0.25 the shade covers 50 to 200 and
            // the fill covers 0 to 50.
            canvas.drawRect(w * mPos, 0, w, h, mPaint);
            mPaint.setColor(0xffffff00);
            canvas.drawRect(0, 0, w * mPos, h, mPaint);
        }
        super.onDraw(canvas);
    }

    /**
     * Values above 1 are clamped to 1, and negative values hide the bar. The new value shows on
     * the next draw, which this method does not request.
     */
    public void setPos(float fraction)
    {
        if (1.0f < fraction)
            mPos = 1.0f;
        else
            mPos = fraction;
    }
}
