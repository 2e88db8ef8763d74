/*
 * Draws count dots in a horizontally centred row. The dot at position is filled white and the
 * others are gray outlines. Each setter redraws. A position outside 0..count-1 leaves every dot
 * outlined.
 */
package com.lorrezo.twentypeaks.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page; the dot of the current page is filled.
 */
public class Indicator extends View {

    int count = 0;
    int position = 0;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Indicator(Context context) {
        super(context);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setIndicatorPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is a third of the height and the gap between centres is four radii, e.g.
        // height 30 gives radius 10 and step 40.
        float radius = getHeight() / 3f;
        float step = radius * 4;
        // The dots are centred as a group.
        float x = (getWidth() - step * (count - 1)) / 2f;
        // With width 200 and count 3 the first centre is (200 - 80) / 2 = 60, so the dots sit at
        // 60, 100 and 140; a count of 0 draws nothing.
        for (int i = 0; i < count; i++) {
            paint.setColor(i == position ? Color.WHITE : Color.GRAY);
            paint.setStyle(i == position ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
