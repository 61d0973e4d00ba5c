/*
 * Holds one named style parsed from a project's theme definitions. The constructor reads the name,
 * with an optional [state='n'] suffix, and registers the theme with the owning Project. onEvent
 * then receives the CSS-like declaration text, stores each key/value pair in properties and
 * derives typed values from them: colors, typeface, font size, alignment, padding, shadow and
 * background repeat. Rendering code reads these through getters, builds background drawables and a
 * cached TextPaint, and loads background and border bitmaps through the owner, holding them in
 * soft references so they can be reclaimed and reloaded. onEvent must run before getTextPaint
 * first builds its paint.
 */
package com.braririx.iviewercore.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.ShadowSpec;
import com.braririx.iviewercore.util.StyleParser;
import com.braririx.iviewercore.util.StyleParser.VerticalAlign;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.TextOverflow;
import com.braririx.iviewercore.util.TextRange;
import com.braririx.iviewercore.util.ViewDrawHelper;
import com.braririx.iviewercore.view.ModelHolder;

// Object that represents a theme in a project
public final class Theme extends Element {

	/**
	 * Chooses how createBackgroundDrawable tiles the background image; NONE sets no tile mode at
	 * all.
	 */
	public enum BackgroundRepeat {
		NONE, REPEAT, REPEAT_X, REPEAT_Y
	}

	private final String type;
	private final String name;
	/**
	 * Number taken from a [state='n'] suffix on the name, or -1 when the name has none.
	 */
	private final int state;
	/**
	 * Raw declaration values keyed by property name, as parsed by onEvent; url(...) values are
	 * stored without the wrapper, and a later declaration with the same key replaces an earlier
	 * one.
	 */
	private final HashMap<String, String> properties = new HashMap<>(8);
	private int color = Color.BLACK;
	private int backgroundColor = Color.TRANSPARENT;
	private int borderColor = Color.TRANSPARENT;
	private Typeface typeface;
	private float fontSize;
	private BackgroundRepeat backgroundRepeat = BackgroundRepeat.NONE;
	private Align textAlign = Align.LEFT;
	private VerticalAlign verticalAlign = VerticalAlign.Center;
	/**
	 * Soft references let the bitmaps be reclaimed under memory pressure; the load methods reload
	 * an image when get() returns null.
	 */
	private SoftReference<Bitmap> backgroundImageRef;
	private SoftReference<Bitmap> borderImageRef;
	private Rect padding = new Rect(0, 0, 0, 0);
	private TextPaint textPaint;
	private boolean shadow;
	private ShadowSpec textShadow;
	private TextOverflow wrapMode = TextOverflow.WordWrap;
	/**
	 * Set once collectResources has reported the image URLs, so later calls add nothing.
	 */
	private boolean resolved;

	/**
	 * Null after detach, which stops bitmap loading and makes getFontSize return the unscaled
	 * size.
	 */
	private Project owner;

	public Theme(Attributes attributes, Project project, boolean debugActivated) {
		owner = project;
		type = AttributeUtils.getTrimmedAttribute(attributes, "type", "");
		// The first character of the name is dropped, e.g. .button[state='2'] becomes
		// button[state='2'].
		String rawName = AttributeUtils.getTrimmedAttribute(attributes, "name", ".").substring(1);
		int stateStart = rawName.indexOf("[state='");
		if (stateStart != -1) {
			// 8 is the length of the [state=' marker; for button[state='2'] the marker starts at
			// 6, the state text at 14 and the closing quote is at 15, giving state 2 and name
			// button.
			int stateEndIdx = rawName.indexOf('\'', stateStart + 8);
			String stateStr = rawName.substring(stateStart + 8, stateEndIdx);
			this.state = Strings.toInt(stateStr);
			this.name = rawName.substring(0, stateStart);
		} else {
			this.state = -1;
			this.name = rawName;
		}
		// Registration uses the name without the state suffix, so every state variant of a theme
		// registers under the same name.
		project.registerTheme(this.name, this);
	}

	/**
	 * True for an offset shadow with zero radius, which getTextPaint does not apply as a shadow
	 * layer.
	 */
	public boolean isShadow() {
		return shadow;
	}

	public void detach() {
		owner = null;
	}

	/**
	 * The properties map persists between calls and every derived field is recomputed from it, so
	 * declarations from an earlier call still apply when a later call omits them.
	 */
	@Override
	public void onEvent(String eventData) {
		int cssLength = eventData.length();
		TextRange cssSearch = new TextRange(0, cssLength);
		TextRange propertyRange = new TextRange();
		TextRange colonRange = new TextRange();
		TextRange keyRange = new TextRange();
		TextRange valueRange = new TextRange();
		TextRange urlRange = new TextRange();

		String cssKey;
		String cssValue;
		// Splits the text at each ';' and each declaration at its first ':'; text after the last
		// ';' is ignored. For "color: red;" the semicolon is at 10, the colon at 5, the key is
		// color and the value range (6, 4) trims to red.
		while (cssSearch.length > 0 && cssSearch.start < cssLength) {
			int nextSemicolon = eventData.indexOf(';', cssSearch.start);
			if (nextSemicolon == -1) {
				break;
			}
			// The length stops one character short of the semicolon, but the value range below
			// adds that character back, so the value runs right up to the semicolon.
			propertyRange.setRange(cssSearch.start, nextSemicolon - cssSearch.start - 1);
			cssSearch.setRange(nextSemicolon + 1, cssLength - nextSemicolon - 1);
			// Declarations shorter than two characters, or without a colon, are skipped.
			if (propertyRange.length < 2) {
				continue;
			}
			if (!colonRange.findChar(eventData, ':', propertyRange)) {
				continue;
			}
			keyRange.setRange(propertyRange.start, colonRange.start - propertyRange.start);
			keyRange.trimRange(eventData);
			valueRange.setRange(colonRange.start + 1, propertyRange.length - (colonRange.start - propertyRange.start));
			valueRange.trimRange(eventData);
			cssKey = eventData.substring(keyRange.start, keyRange.start + keyRange.length);
			cssValue = eventData.substring(valueRange.start, valueRange.start + valueRange.length);
			// For url(img/bg.png) only img/bg.png is stored; with no closing parenthesis the whole
			// value is kept.
			urlRange.findString(cssValue, "url(");
			if (urlRange.start != -1) {
				int first = urlRange.start + urlRange.length;
				int last = cssValue.lastIndexOf(')');
				if (last == -1) {
					properties.put(cssKey, cssValue);
				} else {
					properties.put(cssKey, cssValue.substring(first, last));
				}
			} else {
				properties.put(cssKey, cssValue);
			}
		}

		// The owner must still be set here, so onEvent cannot run after detach.
		Context context = owner.getContext();
		float scale = ViewDrawHelper.getDensity(context);
		// Resolve font family and size
		String fontFamily = properties.get("font-family");
		if (fontFamily == null) {
			fontFamily = "";
		} else if (fontFamily.length() > 2 && fontFamily.charAt(0) == '\'' && fontFamily.charAt(fontFamily.length() - 1) == '\'') {
			fontFamily = fontFamily.substring(1, fontFamily.length() - 1);
		}
		if (fontFamily.isEmpty()) {
			// With no family declared, the device default text appearance supplies one.
			TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_DeviceDefault, new int[]{android.R.attr.fontFamily});
			if (a != null) {
				fontFamily = a.getString(0);
			}
		}
		String fontName = properties.get("font-name");
		if (fontName != null && fontName.length() > 2 && fontName.charAt(0) == '\'' && fontName.charAt(fontName.length() - 1) == '\'') {
			fontName = fontName.substring(1, fontName.length() - 1);
		}
		typeface = StyleParser.parseTypeface(fontName, fontFamily, properties.get("font-weight"), properties.get("font-style"));
		String sizeStr = properties.get("font-size");
		// A missing or empty font-size keeps the size from a previous call; zero or less falls
		// back to the device default text size, which getDimension returns in pixels.
		if (sizeStr != null && !sizeStr.isEmpty()) {
			fontSize = ((float) Strings.parseDouble(sizeStr));
		}
		if (fontSize <= 0) {
			TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_DeviceDefault, new int[]{android.R.attr.textSize});
			if (a != null) {
				fontSize = a.getDimension(0, -1);
				a.recycle();
			}
		}
		// Dividing by density only feeds the trace line; the multiplication below restores the
		// size. At density 2 a 28 px default logs as 14 and ends at 28; with no size at all, -1
		// becomes -0.5, then 10, then 20.
		fontSize /= scale;
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.trace(0, "Theme %s has font %s size %f, adjusted for screen density %f: text size=%f",
					Strings.describe(name), Strings.describe(fontName), fontSize, scale, fontSize * scale);
		}
		if (this.fontSize <= 0) {
			this.fontSize = 10f;
		}
		this.fontSize *= scale;

		// Text color defaults to white when none is declared, not to the field's initial black.
		color = StyleParser.parseColor(context, properties.get("color"), Color.WHITE);
		String colorStr = properties.get("background-color");
		String customOpacity = properties.get("opacity");
		// When opacity is present it is combined with the parsed background color through
		// withAlpha; otherwise the background color is used as parsed.
		if (customOpacity != null) {
			float opacity = (float) Strings.parseDouble(customOpacity);
			int color = StyleParser.parseColor(context, colorStr, Color.TRANSPARENT);
			this.backgroundColor = StyleParser.withAlpha(color, opacity);
		} else {
			this.backgroundColor = StyleParser.parseColor(context, colorStr, Color.TRANSPARENT);
		}
		borderColor = StyleParser.parseColor(context, properties.get("border-color"), Color.TRANSPARENT);
		textShadow = StyleParser.parseShadow(context, properties.get("text-shadow"));
		textAlign = StyleParser.parseAlign(properties.get("text-align"));
		wrapMode = StyleParser.parseOverflow(properties.get("wrap"));
		padding = StyleParser.parseRect(properties.get("padding"));
		verticalAlign = StyleParser.parseVerticalAlign(properties.get("vertical-align"));
		String bgRepeats = properties.get("background-repeat");
		// Unrecognized values keep the previous repeat mode, which starts as NONE.
		if (bgRepeats != null && !bgRepeats.isEmpty()) {
			if (bgRepeats.equals("repeat")) {
				backgroundRepeat = BackgroundRepeat.REPEAT;
			} else if (bgRepeats.equals("repeat-x")) {
				backgroundRepeat = BackgroundRepeat.REPEAT_X;
			} else if (bgRepeats.equals("repeat-y")) {
				backgroundRepeat = BackgroundRepeat.REPEAT_Y;
			}
		}
		// Only a zero-radius shadow with a nonzero offset sets this, since getTextPaint handles
		// shadows that have a radius.
		if (textShadow != null && (textShadow.offsetX != 0 || textShadow.offsetY != 0) && textShadow.radius == 0) {
			shadow = true;
		}
	}

	/**
	 * Adds the background and border image URLs to collector on the first call only; URLs that are
	 * absent are skipped.
	 */
	public void collectResources(Set<String> collector) {
		if (resolved) {
			return;
		}
		String backgroundImageUrl = getBackgroundImageUrl();
		if (backgroundImageUrl != null) {
			collector.add(backgroundImageUrl);
		}
		String borderImageUrl = getBorderImageUrl();
		if (borderImageUrl != null) {
			collector.add(borderImageUrl);
		}
		resolved = true;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Returns null when no background image can be loaded. The holder is cast to View to act as
	 * the drawable's callback, so it must be a View; REPEAT_X repeats horizontally and clamps
	 * vertically, REPEAT_Y the reverse.
	 */
	public Drawable createBackgroundDrawable(ModelHolder modelHolder, Rect bounds) {
		Bitmap bitmap = loadBackgroundImage(modelHolder.getModel());
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			drawable.setCallback((View) modelHolder);
			drawable.setFilterBitmap(true);
			drawable.setAntiAlias(true);
			switch (backgroundRepeat) {
				case REPEAT:
					drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					break;
				case REPEAT_X:
					drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
					break;
				case REPEAT_Y:
					drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
					break;
			}
			drawable.setBounds(bounds);
			return drawable;
		} else {
			return null;
		}
	}

	/**
	 * Returns the cached bitmap while its soft reference still holds it, otherwise reloads it
	 * through the owner. A failed load or a missing owner clears the reference so the next call
	 * tries again; a missing or empty URL returns null and leaves the cache alone.
	 */
	public Bitmap loadBackgroundImage(Element2 elem) {
		Bitmap bg = null;
		if (backgroundImageRef != null) {
			bg = backgroundImageRef.get();
		}
		if (bg == null) {
			String backgroundImageUrl = getBackgroundImageUrl();
			if (backgroundImageUrl != null && !backgroundImageUrl.isEmpty()) {
				if (owner != null) {
					bg = owner.loadBitmap(backgroundImageUrl, true, elem, 0, 0);
				}
				if (bg != null) {
					backgroundImageRef = new SoftReference<>(bg);
				} else {
					backgroundImageRef = null;
				}
			}
		}
		return bg;
	}

	public String getBackgroundImageUrl() {
		return properties.get("background-image");
	}

	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * Same caching and retry rules as loadBackgroundImage, applied to the -webkit-border-image
	 * property.
	 */
	public Bitmap loadBorderImage(Element2 elem) {
		Bitmap bg = null;
		if (borderImageRef != null) {
			bg = borderImageRef.get();
		}
		if (bg == null) {
			String borderImageUrl = getBorderImageUrl();
			if (borderImageUrl != null && !borderImageUrl.isEmpty()) {
				if (owner != null) {
					bg = owner.loadBitmap(borderImageUrl, true, elem, 0, 0);
				}
				if (bg != null) {
					borderImageRef = new SoftReference<>(bg);
				} else {
					borderImageRef = null;
				}
			}
		}
		return bg;
	}

	public String getBorderImageUrl() {
		return properties.get("-webkit-border-image");
	}

	public Rect getPadding() {
		return padding;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Falls back to Typeface.DEFAULT and stores it, so later calls return the same object.
	 */
	public Typeface getTypeface() {
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * The owner's scaling is applied on every call; after detach the stored size is returned
	 * unscaled.
	 */
	public float getFontSize() {
		if (owner == null) {
			return fontSize;
		} else {
			return owner.scaleUpFloat(fontSize);
		}
	}

	public String getName() {
		return name;
	}

	public Project getOwner() {
		return owner;
	}

	public int getState() {
		return state;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public String toString() {
		if (DebugUtils.DEBUG) {
			return String.format(
					"<Theme name=%s type=%s state=%d font=%s fontSize=%f color=#%08x backgroundColor=#%08x borderColor=#%08x textShadow=%s textAlignment=%s verticalAlignment=%s borderPadding=%s>",
					Strings.describe(name), Strings.describe(type), state, Strings.describe(typeface), fontSize, color, backgroundColor, borderColor,
					Strings.describe(textShadow), Strings.describe(textAlign), Strings.describe(verticalAlign), Strings.describe(padding));
		} else {
			return super.toString();
		}
	}

	/**
	 * Combines horizontal and vertical gravity, e.g. CENTER with Bottom gives CENTER_HORIZONTAL |
	 * BOTTOM; a value outside the listed cases contributes 0.
	 */
	public int getGravity() {
		int gravity =
				textAlign == Align.LEFT ? Gravity.LEFT : textAlign == Align.CENTER ? Gravity.CENTER_HORIZONTAL : textAlign == Align.RIGHT ? Gravity.RIGHT : 0;
		return gravity |
				(verticalAlign == VerticalAlign.Top ? Gravity.TOP : verticalAlign == VerticalAlign.Center ? Gravity.CENTER_VERTICAL : verticalAlign == VerticalAlign.Bottom ?
						Gravity.BOTTOM : 0);
	}

	/**
	 * RIGHT maps to ALIGN_OPPOSITE, the trailing edge; any unlisted value falls back to
	 * ALIGN_NORMAL.
	 */
	public Layout.Alignment getLayoutAlignment() {
		return textAlign == Align.LEFT ? Layout.Alignment.ALIGN_NORMAL : textAlign == Align.CENTER ? Layout.Alignment.ALIGN_CENTER :
				textAlign == Align.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
	}

	/**
	 * Built on the first call from the owner's default paint and then cached, so changes made by a
	 * later onEvent do not reach it; the owner must be set at that first call.
	 */
	public TextPaint getTextPaint() {
		if (textPaint == null) {
			textPaint = new TextPaint(owner.getDefaultPaint());
			textPaint.setColor(color);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTypeface(getTypeface());
			textPaint.setTextSize(owner.scaleUpFloat(fontSize));
			String fontStyle = properties.get("font-style");
			if (fontStyle != null && fontStyle.equalsIgnoreCase("oblique")) {
				// Oblique text is emulated with a horizontal skew of -0.25.
				textPaint.setTextSkewX(-0.25f);
			}
			// text shadow
			if (textShadow != null && textShadow.radius != 0 && (textShadow.offsetX != 0 || textShadow.offsetY != 0)) {
				// A shadow layer needs both a nonzero radius and an offset; the radius and offsets
				// are scaled by the owner the same way as the text size.
				textPaint.setShadowLayer(owner.scaleUpFloat(textShadow.radius), owner.scaleUpInt(textShadow.offsetX), owner.scaleUpInt(textShadow.offsetY), textShadow.color);
			}
		}
		return textPaint;
	}

	public ShadowSpec getTextShadow() {
		return textShadow;
	}

	public VerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	public boolean isResolved() {
		return resolved;
	}
}
