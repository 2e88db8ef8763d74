/*
 * Clips whatever the image view draws to the largest circle centred in the view. When the overlay
 * is on, it darkens the lower third and writes the text centred in that band. Both constructors
 * share the paint setup in init, and each setter triggers a redraw.
 */
package com.lorrezo.twentypeaks.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView clipped to a circle; with the overlay on, its text is drawn over the lower part.
 */
public class CircleImageView extends AppCompatImageView {

    boolean overlay = false;
    String text = "";
    Path circle = new Path();
    Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        // ARGB with alpha 0x99, i.e. black at about 60% opacity.
        overlayPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12sp in pixels, e.g. 24px when scaledDensity is 2.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
        invalidate();
    }

    /**
     * The text is also the view's content description, so it is read out where it is drawn.
     */
    public void setText(String text) {
        this.text = text;
        setContentDescription(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the radius, e.g. 200x100 gives a radius of 50 centred at (100,50),
        // so the sides are cut off.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // The clip is saved and restored around this draw so it does not apply to anything drawn
        // after.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        if (overlay) {
            // The band runs from two thirds of the height to the bottom, e.g. 60 to 90 for a
            // height of 90.
            canvas.drawRect(0, getHeight() * 2 / 3f, getWidth(), getHeight(), overlayPaint);
            // The baseline sits at the band's middle plus a third of the text size, which centres
            // the glyphs, e.g. height 90 and size 24 give 75 + 8 = 83.
            canvas.drawText(text, getWidth() / 2f, getHeight() * 5 / 6f + textPaint.getTextSize() / 3, textPaint);
        }
        canvas.restore();
    }
}
