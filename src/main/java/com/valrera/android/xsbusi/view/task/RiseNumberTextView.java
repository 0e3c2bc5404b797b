/*
 * Shows a number counting from one value to another. withNumber stores the range and returns the
 * view, so start can be chained after it; start then runs a one-second integer animation and
 * writes each value into the text.
 */
package com.valrera.android.xsbusi.view.task;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A number that counts up from one value to another when started.
 */
public class RiseNumberTextView extends TextView {
    private int from;
    private int to;

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView withNumber(int from, int to) {
        this.from = from;
        this.to = to;
        return this;
    }

    public void start() {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a boxed Integer, so withNumber(0, 1200) shows whole
                // numbers from 0 up to 1200 as plain digits.
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
