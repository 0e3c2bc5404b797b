/*
 * Extends the platform horizontal progress bar so it draws a text label centered over the bar.
 * setText stores the label and redraws, and startAnimation animates the progress from 0 to a
 * target.
 */
package com.valrera.android.xsbusi.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a label drawn in its middle; the progress runs up when set.
 */
public class TextProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextProgressBar(Context context, AttributeSet attrs) {
        // The default style attribute makes the bar horizontal even when the layout gives no
        // style.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // Converts 12 sp to pixels, so the label follows the user's font scale.
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
    }

    public void startAnimation(int progress) {
        // Always restarts at 0 and reaches the target in 500 ms. The "progress" property name
        // makes the animator call setProgress.
        ObjectAnimator.ofInt(this, "progress", 0, progress).setDuration(500).start();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the text box vertically: ascent is negative, so a height of 40 with ascent -11
        // and descent 3 puts the baseline at (40 + 11 - 3) / 2 = 24.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
