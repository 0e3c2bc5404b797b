/*
 * Draws one stroked circle in a fixed colour, centred in the view. smoothToShow makes it visible
 * and fades its alpha from 0 to 1 over 200 ms, while smoothToHide removes it at once with no fade.
 */
package com.valrera.android.sdk.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a ring in the middle of the view, faded in while work runs.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 140, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void smoothToShow() {
        // Alpha is reset first so that every call fades in from transparent, even when the view is
        // already shown.
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(200).start();
    }

    public void smoothToHide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side less the stroke width, which keeps the stroke inside
        // the view: a 100×60 view gives 30 − 8 = 22.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
