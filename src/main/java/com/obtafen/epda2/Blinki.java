/*
 * A round indicator view that lights in its on colour when turnOn is called and goes back to its
 * off colour after a configurable delay. Radius, colours and delay come from the Blinki styleable
 * attributes at construction. onMeasure asks for twice the radius plus padding in each direction,
 * and onDraw paints one circle centred in the padded area. Each turnOn bumps blinkCounter and
 * posts a HideRunnable carrying that value, so only the latest scheduled hide turns the light off
 * and repeated calls extend the blink.
 */
package com.obtafen.epda2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

public class Blinki extends View {
    /**
     * Deferred switch-off tied to one turnOn call by its token. Example with a 500 ms delay:
     * turnOn at t=0 posts token 1 and turnOn at t=300 posts token 2. At t=500 token 1 no longer
     * matches blinkCounter and does nothing, and the light goes off at t=800.
     */
    class HideRunnable implements Runnable {
        int token;
        public HideRunnable(int token) {
            this.token = token;
        }
        @Override
        public void run() {
            if (token == blinkCounter) turnOff();
        }
    }

    private Paint onPaint, offPaint;
    /**
     * Circle radius in pixels, also used by onMeasure; the circle is drawn 2 pixels smaller.
     */
    private float radius = 10;
    /**
     * How long the light stays on; 0 turns it off on the next pass of the view's message queue.
     */
    private long delayMillis = 0;
    private int onColor = Color.WHITE, offColor = Color.WHITE;
    private boolean isOn = false;
    /**
     * Raised by each scheduleOff; only the HideRunnable holding the current value may switch the
     * light off.
     */
    int blinkCounter = 0;
    public Blinki(Context context, AttributeSet aSet) {
        super(context, aSet);
        readAttributes(aSet, 0);
    }


    private void readAttributes(AttributeSet atrs, int defStyle) {
        // Indices follow the styleable's attribute order: 0 is the off colour, 1 the on colour, 3
        // the delay and 4 the radius. Unset colours and delay keep their field defaults.
        TypedArray a = getContext().obtainStyledAttributes(atrs, R.styleable.Blinki, defStyle, 0);
        a.getString(2);
        radius = a.getDimensionPixelSize(4, 10);
        if (a.hasValue(1))
            onColor = a.getColor(1, Color.WHITE);
        if (a.hasValue(0))
            offColor = a.getColor(0, Color.WHITE);
        if (a.hasValue(3))
            delayMillis = a.getInteger(3, 0);
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();

        onPaint = new Paint();
        onPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        onPaint.setStrokeWidth(2);
        onPaint.setAlpha(255);

        offPaint = new Paint();
        offPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        offPaint.setStrokeWidth(2);
        offPaint.setAlpha(255);

        applyColors();
    }

    /**
     * setColor also replaces the paint's alpha with the colour's own, so alpha is forced back to
     * 255 afterwards. This draws both colours fully opaque whatever alpha they carry.
     */
    private void applyColors() {
        onPaint.setColor(onColor);
        onPaint.setAlpha(255);
        offPaint.setColor(offColor);
        offPaint.setAlpha(255);
    }

    public void turnOn() {
        long now = System.currentTimeMillis();
        isOn = true;
        scheduleOff();
        invalidate();
    }

    void scheduleOff() {
        ++blinkCounter;
        this.postDelayed(new HideRunnable(blinkCounter), delayMillis);
    }

    void turnOff() {
        isOn = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Allocate a rectangle in which to draw the circle.
        RectF rect = new RectF(paddingLeft,paddingTop,getWidth()-paddingRight,getHeight()-paddingBottom);

        canvas.drawColor(Color.TRANSPARENT);
        // Subtracting 2 from the radius keeps the 2-pixel stroke, which extends 1 pixel outside
        // the path, within the 2*radius box requested in onMeasure.
        if (isOn)
            canvas.drawCircle(rect.centerX(),rect.centerY(),radius-2,onPaint);
        else
            canvas.drawCircle(rect.centerX(),rect.centerY(),radius-2,offPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int minw = (int)(2*radius + getPaddingLeft() + getPaddingRight());
        // Example: radius 10 and 4 pixels of padding on each side give minw 28. The spec may cap
        // or replace that value with the parent's size.
        int w = ViewCompat.resolveSizeAndState(minw, widthMeasureSpec,
                1);

        // Whatever the width ends up being, ask for a height that would let the circle
        // get as big as it can
        int minh = (int)(2*radius + getPaddingTop() + getPaddingBottom());
        int h = ViewCompat.resolveSizeAndState(minh, heightMeasureSpec,
                1);

        setMeasuredDimension(w, h);
    }
// Getters, setters

    public void setOffColor(int offColor) {
        // Each setter pushes the new colour into its paint and invalidates, so the change shows at
        // once in either state.
        this.offColor = offColor;
        applyColors();
        invalidate();
    }

    public void setOnColor(int onColor) {
        this.onColor = onColor;
        applyColors();
        invalidate();
    }
}
