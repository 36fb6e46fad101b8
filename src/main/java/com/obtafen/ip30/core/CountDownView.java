/*
 * Custom view that draws a filled pie wedge whose angles depend on ticks relative to maxTicks,
 * painted in tickColor. The constructor takes initial values from XML attributes and builds the
 * paint. The setters change state and call invalidate so onDraw repaints. Each draw recomputes the
 * largest square centred in the padded area and draws the wedge inside it.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CountDownView extends View {

    /**
     * These defaults apply when the layout omits the matching attribute.
     */
    private int maxTicks = 1;
    private int ticks = 1;
    private int tickColor = Color.BLUE;
    private Paint paint;

    private RectF bounds = new RectF();

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public int getTickColor() {
        return tickColor;
    }

    public int getTicks() {
        return ticks;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every draw because width and height are still zero when the constructor
        // runs, so the bounds computed there are empty.
        updateBounds();

        canvas.drawColor(Color.TRANSPARENT);
        float factor = 360f / maxTicks;
        final float startAngle = -90;
        final float sweepAngle = 270;
        // With maxTicks 60 and ticks 0, factor is 6, used is -90 and the sweep is 360, a full disk
        // starting at the top; ticks 15 gives used 0 and a sweep of 270.
        final float used = startAngle + (ticks * factor);
        // useCenter true fills a wedge from the centre instead of drawing only the arc segment.
        canvas.drawArc(bounds,used, sweepAngle - used, true, paint);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Attributes missing from the XML fall back to the current field values; recycle returns
        // the TypedArray for reuse.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CountDownView, defStyleAttr, 0);

        ticks = typedArray.getInt(R.styleable.CountDownView_ticks, ticks);
        maxTicks = typedArray.getInt(R.styleable.CountDownView_maxTicks, maxTicks);
        tickColor = typedArray.getColor(R.styleable.CountDownView_tickColor, tickColor);
        typedArray.recycle();

       // setTickColor relies on this paint existing, so it must not be called before construction
       // finishes.
       paint = new android.graphics.Paint();
       paint.setColor(tickColor);
       paint.setStyle(Paint.Style.FILL_AND_STROKE);

       updateBounds();
    }
    public void setMaxTicks(int ticks) {
        maxTicks = ticks;
        invalidate();
    }

    public void setTickColor(int color) {
        tickColor = color;
        paint.setColor(color);
        updateBounds();
        invalidate();
    }

    public void setTicks(int ticks) {
        this.ticks = ticks;
        invalidate();
    }

    /**
     * Math.round rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
     */
    public void setTicks(double ticks) {setTicks((int)Math.round(ticks));}

    private void updateBounds(){
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();

        // For a 200x100 view with padding 10 on each side, bw is 180 and bh is 80, so ddw is 40
        // and bounds is the square from (60,10) to (140,90) around the centre (100,50).
        final int bw = getWidth() - pl - pr;
        final int bh = getHeight() - pt - pb;

        RectF totalBounds = new RectF(pl, pt, getWidth() - pr, getHeight() - pb);
        // radius of the largest centered square, in whole pixels
        float ddw = Math.min(bh, bw) / 2;
        bounds = new RectF(totalBounds.centerX() - ddw,
                totalBounds.centerY() - ddw,
                totalBounds.centerX() + ddw,
                totalBounds.centerY() + ddw
        );
    }
}
