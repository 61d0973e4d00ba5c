/*
 * Paints a solid rectangle with an optional border whose outer edge sits on the drawable's bounds.
 * Fill color, the unscaled base color, border width and border color live in a BorderState, which
 * the drawable exposes through getConstantState. Each constructor copies the state it is given,
 * and mutate copies it once more, so drawables made from one state can be changed independently.
 * setAlpha rescales only the fill's alpha, always starting from baseColor, so repeated calls never
 * compound. Opacity and getAlpha both look at the fill color alone.
 */
package com.braririx.iviewercore.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable with RGBA border.  The outer edges of the border are used.
 */
public class BorderDrawable extends Drawable {

    /**
     * One Paint is reused for both passes in draw; its color, style and stroke width are reset
     * before each use.
     */
    private final Paint paint = new Paint();

    /**
     * Replaced in mutate, so no field may cache a reference to it.
     */
    private BorderState state;
    private boolean mutated;

    /**
     * Goes through the private constructor with null, which gives a zeroed state before the
     * setters fill it in.
     */
    public BorderDrawable(int argb, int borderThickness, int borderArgb) {
        this(null);

        setFillColor(argb);
        setBorder(borderThickness, borderArgb);
    }

    private BorderDrawable(BorderState state) {
        this.state = new BorderState(state);
    }

    /**
     * Changes are made only when width or color actually differ, so repeated calls with the same
     * values trigger no redraw.
     */
    private void setBorder(int borderThickness, int borderArgb) {
        if (state.borderWidth != borderThickness || state.borderColor != borderArgb) {
            invalidateSelf();
            state.borderWidth = borderThickness;
            state.borderColor = borderArgb;
        }
    }

    /**
     * Sets both the current and base color, which discards any alpha applied earlier through
     * setAlpha.
     */
    public void setFillColor(int argb) {
        if (state.baseColor != argb || state.color != argb) {
            invalidateSelf();
            state.color = argb;
            state.baseColor = argb;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        final int w = state.borderWidth;

        // Fill the inside.
        if (state.color >>> 24 != 0) {
            paint.setColor(state.color);
            paint.setStyle(Paint.Style.FILL);

            if (w == 0) {
                canvas.drawRect(bounds, paint);
            } else {
                // The inner rectangle is inset by the full border width on every side, so fill and
                // border do not overlap.
                canvas.drawRect(w, w, bounds.width() - w, bounds.height() - w, paint);
            }
        }

        // Fill the border.
        if (w > 0 && state.borderColor != 0) {
            paint.setColor(state.borderColor);
            paint.setStrokeWidth(w);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centered on its path, so the path is inset by half the width. With w =
            // 4, h = 2 and the stroke covers 0 to 4, putting its outer edge on the bounds.
            float h = w / 2f;
            canvas.drawRect(h, h, bounds.width() - h, bounds.height() - h, paint);
        }
    }

    @Override
    public int getAlpha() {
        return state.color >>> 24;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs;
    }

    @Override
    public ConstantState getConstantState() {
        // Records the current configuration mask into the state before handing it out, so
        // drawables built from it report the same mask.
        state.changingConfigs = getChangingConfigurations();
        return state;
    }

    @Override
    public int getIntrinsicHeight() {
        Rect bounds = getBounds();
        if (bounds != null) {
            return bounds.height();
        }

        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        Rect bounds = getBounds();
        if (bounds != null) {
            return bounds.width();
        }

        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        // Based only on the fill; the border color does not affect the reported opacity.
        int alpha = state.color >>> 24;
        if (alpha != 0) {
            if (alpha != 0xFF) {
                return PixelFormat.TRANSLUCENT;
            }

            return PixelFormat.OPAQUE;
        }

        return PixelFormat.TRANSPARENT;
    }

    @Override
    public Drawable mutate() {
        // The flag makes this one-shot: only the first mutate gives this drawable a private copy
        // of the state.
        if (!mutated && super.mutate() == this) {
            state = new BorderState(state);
            mutated = true;
        }

        return this;
    }

    @Override
    public void setAlpha(int alpha) {
        final int baseAlpha = state.baseColor >>> 24;
        // Adding alpha >> 7 maps 0..255 onto 0..256, so a shift by 8 stands in for dividing by
        // 255. With base 255: alpha 255 gives 255 * 256 >> 8 = 255, and alpha 128 gives 255 * 129
        // >> 8 = 128.
        final int newAlpha = baseAlpha * (alpha + (alpha >> 7)) >> 8;
        // Shifting left then unsigned right by 8 clears the alpha byte of baseColor and keeps its
        // RGB, which the new alpha is then ORed into.
        final int mixedColor = (newAlpha << 24) | ((state.baseColor << 8) >>> 8);
        if (state.color != mixedColor) {
            state.color = mixedColor;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    static final class BorderState extends ConstantState {
        int color;
        int borderColor;
        int borderWidth;

        int baseColor;
        int changingConfigs;

        /**
         * A null source leaves every field at zero, which is how the public constructor starts.
         */
        BorderState(BorderState state) {
            if (state != null) {
                baseColor = state.baseColor;
                color = state.color;
                borderWidth = state.borderWidth;
                borderColor = state.borderColor;
                changingConfigs = state.changingConfigs;
            }
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        /**
         * Both factory methods ignore resources and build a drawable that copies this state.
         */
        @Override
        public Drawable newDrawable() {
            return new BorderDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new BorderDrawable(this);
        }
    }

}
