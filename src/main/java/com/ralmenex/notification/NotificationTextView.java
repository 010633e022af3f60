/*
 * Draws the text twice on every frame. First the layout is drawn stroked in the outline colour.
 * Then the normal TextView pass fills it in the text colour on top, so the outline shows only
 * around the glyph edges.
 */
package com.ralmenex.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * The overlay's message: its text is drawn outlined in the stroke colour, with the fill colour
 * on top.
 */
public class NotificationTextView extends TextView {
    private final int strokeColor;

    public NotificationTextView(Context context, int strokeColor, int textColor) {
        super(context);
        this.strokeColor = strokeColor;
        setTextColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // The layout is null before the first measure; the outline pass is then skipped.
        if (layout != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            // A 36 px text size gives a 6 px stroke. The stroke is centred on the glyph edge, so 3
            // px of it shows outside the fill.
            paint.setStrokeWidth(paint.getTextSize() / 6);
            paint.setColor(strokeColor);
            canvas.save();
            // The layout draws from its own origin, so it is shifted by the padding to sit exactly
            // under the text that super.onDraw draws.
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // FILL must be restored; otherwise super.onDraw would stroke again. TextView sets the
            // paint colour to the text colour itself.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
