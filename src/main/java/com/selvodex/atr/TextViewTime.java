/*
 * TextView that sizes its text to its box. On each draw after a size change, it sets the pixel
 * text size from the width when the box is narrower than three times its height, and from the
 * height otherwise.
 */
package com.selvodex.atr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewTime extends TextView {

    private int sizew = 0;
    private int sizeh = 0;

    public TextViewTime(Context context) {
        super(context);
    }

    public TextViewTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int nw = this.getWidth();
        int nh = this.getHeight();
        if ( (this.sizew != nw || this.sizeh != nh) && (nw > 0 && nh > 0) ) {
            this.sizew = nw;
            this.sizeh = nh;

            // Examples: 200×100 is below 300 wide and gives 45 px; 400×100 gives 67.5 px from the
            // height.
            if (this.sizew < (this.sizeh * 3))
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.sizew * 0.225f);	// ww:w = 45:200
            else
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.sizeh * 0.675f);
        }

        super.onDraw(canvas);
    }
}
