package com.braririx.iviewercore.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.util.StyleParser.VerticalAlign;

public class ViewDrawHelper {
	
	private static float density;

	/**
	 * @return the created layout if layout is null.
	 */
	public static Layout drawText(Canvas canvas, Layout layout, String text, Rect rect, Theme theme, boolean simpleLayout) { // rect: is the size of the TextView.
		// Nothing is drawn, and the given layout, possibly null, is returned unchanged.
		if (theme == null || text == null || text.isEmpty()) {
			return layout;
		}
		final Project p = theme.getOwner();
		if (p == null) {
			// Without an owning project, null is returned even if a layout was passed in.
			return null;
		}
		final Rect padding = theme.getPadding();
		Rect interiorRect = new Rect(rect);
		interiorRect.left += p.scaleUpInt(padding.left);	//canvas rect for text
		interiorRect.top += p.scaleUpInt(padding.top);
		// The padding comes from StyleParser.parseRect, whose width() and height() hold the right
		// and bottom paddings. Example: padding "4px 8px 2px 6px" on a 100x50 rect leaves left 6,
		// top 4, right 92 and bottom 48, before scaling.
		interiorRect.right -= p.scaleUpInt(padding.width());
		interiorRect.bottom -= p.scaleUpInt(padding.height());
		
		if (interiorRect.width() <= 0 || interiorRect.height() <= 0) {
			return layout;
		}
		//We do not want to draw anything that intersects with the padding

		// Replace all CR-LF with just LF
		if (text.indexOf('\r') != -1) {
			// "\n\r" is collapsed first so it does not become two line breaks. CR-LF follows, then
			// any lone CR.
			text = text.replace("\n\r", "\n").replace("\r\n", "\n").replace('\r', '\n');
		}

		/*
		 * BoringLayout is optimal for single-line strings. We could not find
		 * an easy way to tell if the text fits in a single line, so we use
		 * BoringLayout to see if the string is boring (i.e. if it can be laid
		 * out in a single line) and if so, use BoringLayout to display it.
		 */
		if (layout == null) {
			// A layout is built only when none was passed in. A returned layout that is reused
			// must be dropped (pass null) after the text, paint or width changes.
			final TextPaint paint = theme.getTextPaint();
			// With simpleLayout the boring check is skipped, so a StaticLayout with the theme
			// alignment is always built.
			BoringLayout.Metrics boring = simpleLayout ? null : BoringLayout.isBoring(text, paint);
			Layout.Alignment align = theme.getLayoutAlignment();
			// If the text is wrapped, use StaticLayout which provides proper word wrapping
			final int w = interiorRect.width();
			if (boring == null) {
				Layout staticLayout = null;

				if (!simpleLayout) {
					final int desiredWidth = (int)Layout.getDesiredWidth(text, paint);
					// Text wider than the interior is wrapped left-aligned, ignoring the theme
					// alignment.
					if (desiredWidth > w) {
						staticLayout = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					}
				}

				if (staticLayout == null) {
					layout = new StaticLayout(text, paint, w, align, 1.0f, 0.0f, false);
				} else {
					layout = staticLayout;
				}

			} else {
				// XXX If boring.width is > rectanle.width, then clamp layout Alignment to NORMAL so that text will always being drawn from the left of the rectangle
				layout = new BoringLayout(text, paint, w, boring.width > w ? Layout.Alignment.ALIGN_NORMAL : align, 1.0f, 0.0f,
						boring, false);
			}
		}

		final Paint drawPaint = p.getDrawPaint();
		final VerticalAlign verticalAlign = theme.getVerticalAlign();
		final int height = layout.getHeight();
		final int width = layout.getWidth();
		// Top alignment keeps yOffset at 0. Bottom and center give a negative yOffset when the
		// text is taller than the interior.
		int yOffset = 0;
		if (verticalAlign == VerticalAlign.Bottom) {
			yOffset = interiorRect.height() - height;
		} else if (verticalAlign == VerticalAlign.Center) {
			yOffset = (interiorRect.height() - height) / 2;
		}

		if (drawPaint != null) {
			canvas.drawRect(interiorRect, drawPaint);
		}
		// save/restore undoes the clip and translations before returning to the caller.
		canvas.save();
		canvas.clipRect((float) interiorRect.left, interiorRect.top + yOffset, interiorRect.right, interiorRect.bottom);
		canvas.translate(interiorRect.left, interiorRect.top + yOffset);
		if (theme.isShadow()) {
			final ShadowSpec ss = theme.getTextShadow();
			canvas.translate(ss.offsetX, ss.offsetY);
			// This paint is the theme text paint, so its color must be set back to
			// theme.getColor() before the real draw. The shadow's sigma is not applied here.
			layout.getPaint().setColor(ss.color);
			layout.draw(canvas);
			layout.getPaint().setColor(theme.getColor());
			canvas.translate(-ss.offsetX, -ss.offsetY);
		}
		layout.draw(canvas);
		canvas.restore();

		return layout;
	}
	
	/**
	 * Cached for the whole process from the first context. A missing or non-positive density
	 * becomes 1.
	 */
	public static float getDensity(Context context) {
		if (density == 0f) {
			Resources res = context.getResources();
			if (res != null) {
				DisplayMetrics metrics = res.getDisplayMetrics();
				if (metrics != null) {
					density = metrics.density;
				}
			}
			if (density <= 0) {
				density = 1f;
			}
		}
		return density;
	}
	
	/**
	 * Sets fillColor at the bottom of view background drawables stack
	 */
	public static void setBackground(View view, Drawable background, int fillColor) {
		// The ColorDrawable is the first layer, so the fill is drawn beneath the background. A
		// transparent fill adds no layer.
		if (background == null) {
			if (fillColor == Color.TRANSPARENT) {
				view.setBackgroundDrawable(null);
			} else {
				view.setBackgroundColor(fillColor);
			}
		} else {
			if (fillColor == Color.TRANSPARENT) {
				view.setBackgroundDrawable(background);
			} else {
				Drawable[] layers = {new ColorDrawable(fillColor), background};
				view.setBackgroundDrawable(new LayerDrawable(layers));
			}
		}
	}
}
