/*
 * A RelativeLayout that paints its scrim drawable in four strips along the top, bottom, left and
 * right system window insets, drawn over the children after the normal draw pass. It reads the
 * same styleable as ScrimInsetsFrameLayout, so the same attribute configures both.
 * fitSystemWindows stores a copy of the insets and turns drawing on only when a scrim attribute
 * was given. The drawable's callback is tied to the view only while it is attached to a window.
 */
package com.mivorio.dev241078.app227891;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import unnamed.Styleables;
import unnamed.ViewUtils;

/**
 * A {@link android.widget.RelativeLayout} that draws a scrim over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Taken from index 0 of the styleable; it stays null when the attribute is not set.
     */
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows, and draw skips the scrim while it is null.
     */
    private Rect insets;
    /**
     * Reused for every strip so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Attrs.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();

        // Drawing starts off; fitSystemWindows turns it on once insets exist and a scrim is
        // present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed to the view's visible area
            // while its content is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the caller's Rect do not affect what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewUtils.refreshInsets(this);
        // Returning true without calling super marks the insets as consumed, so the default
        // padding is not applied and the scrim covers those areas instead.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering the view lets the drawable ask for redraws; the callback is cleared on
            // detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Stores the given insets callback.
     */
    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
