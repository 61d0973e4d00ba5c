/*
 * Converts style attribute strings into Android drawing values: colors from hex, rgba(...), the
 * word transparent or a field on ColorResources resolved through the context; typefaces from
 * family, weight and style; padding rectangles, alignments, overflow mode and text shadows. Each
 * string parser returns a default or null for null input. parseShadow matches with a regular
 * expression and hands the color part back to parseColor.
 */
package com.braririx.iviewercore.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.braririx.iviewercore.DebugUtils;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses style attribute values such as colors, fonts, paddings, alignments and shadows.
 */
public final class StyleParser {

	/**
	 * Returned for null or empty padding, so every such call gets this same instance.
	 */
	static Rect emptyRect = new Rect();
	/**
	 * Group 1 takes an rgba(r, g, b, a) color or a six-digit hex color; group 2 takes one to three
	 * numbers each followed by px, e.g. "#000000 2px 3px 1.5px".
	 */
	static Pattern shadowPattern = Pattern.compile("((?:rgba\\((?:\\d+\\s*,\\s*){3}(?:\\d+(?:\\.\\d+)?\\s*)\\))|(?:#[0-9A-F]{6}))((?:\\s*(?:-?\\d+|-?\\d*\\.\\d+)\\s*px){1,3})", Pattern.CASE_INSENSITIVE);
	
	public static enum VerticalAlign {
		Top, Center, Bottom
	}
	
	/**
	 * The word transparent is checked before the empty and '#' cases; any other string not
	 * starting with rgba( is treated as a color field name.
	 */
	public static int parseColor(Context ctx, String color, int def) {
		if (color == null) {
			return def;
		} else if (color.equalsIgnoreCase("transparent")) {
			return 0x00000000;
		} else if (color.isEmpty()) {
			return def;
		} else if (color.charAt(0) == '#') {
			return Color.parseColor(color);
		} else if (color.startsWith("rgba(")) {
			// Drops "rgba(" and the last character. For "rgba(255, 0, 0, 0.5)" alpha is (int)(0.5
			// * 255) = 127, giving 0x7FFF0000; three components mean full opacity.
			String[] components = color.substring(5, color.length() - 1).split(",");
			if (components == null || components.length < 3) {
				return def;
			}
			int cr = Strings.toInt(components[0].trim());
			int cg = Strings.toInt(components[1].trim());
			int cb = Strings.toInt(components[2].trim());
			float opacity = components.length == 3 ? 1F : Float.parseFloat(components[3].trim());
			return Color.argb((Math.max(0, Math.min(255, (int) (opacity * 255.0)))), cr, cg, cb);
		} else {
			try {
				// getField finds only public fields; the static int it holds is used as a resource
				// id.
				Field f = com.braririx.iviewercore.ColorResources.class.getField(color.toLowerCase());
				if (f == null) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Warning: color field named %s not found", color);
					}
				} else {
					return ctx.getResources().getColor(f.getInt(null));
				}
			} catch (NoSuchFieldException e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(0, "Warning: color resource %s not found", color);
				}
			} catch (IllegalAccessException e) {
			}
			return def;
		}
	}
	
	public static Typeface parseTypeface(String font, String fontFamily, String fontWeight, String fontStyle) {
		if (fontFamily == null) {
			return Typeface.DEFAULT;
		} else {
			int style = Typeface.NORMAL;
			// Bold or bolder with italic gives BOLD_ITALIC; italic alone gives ITALIC.
			if (fontWeight != null && (fontWeight.equalsIgnoreCase("bold") || fontWeight.equalsIgnoreCase("bolder"))) {
				if (fontStyle != null && fontStyle.equalsIgnoreCase("italic")) {
					style = Typeface.BOLD_ITALIC;
				} else {
					style = Typeface.BOLD;
				}
			} else if (fontStyle != null && fontStyle.equalsIgnoreCase("italic")) {
				style = Typeface.ITALIC;
			}
			Typeface t = Typeface.create(fontFamily, style);
			if (t == null) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(0x04, "decodeFont fontFamily=%s fontWeight=%s fontStyle=%s failed creating an appropriate typeface, using default instead", fontFamily, fontWeight, fontStyle);
				}
				// The fallback keeps boldness but drops italics.
				if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
					t = Typeface.DEFAULT_BOLD;
				} else {
					t = Typeface.DEFAULT;
				}
				
			}
			return t;
		}
	}
	
	/**
	 * Overflow: clip to clip canvas, wordWrap to wordWrap
	 */
	public static TextOverflow parseOverflow(String str) {
		if (str == null || str.isEmpty()) {
			return TextOverflow.Clip;
		}
		// Only "true" in any case or "1", after trimming, turn on word wrap.
		str = str.trim();
		return (str.equalsIgnoreCase("true") || str.equals("1")) ? TextOverflow.WordWrap : TextOverflow.Clip;
	}
	
	public static Rect parseRect(String str) {
		if (str == null || str.isEmpty()) {
			return emptyRect;
		}

		// Splitting on "px " turns "1px 2px 3px 4px" into four parts; the last keeps its "px",
		// left to Strings.toInt.
		final String[] parts = str.split("px ");
		final int length = parts.length;
		int top, right, bottom, left;
		if (length == 1) {
			top = right = bottom = left = Strings.toInt(parts[0]);
		} else if (length == 4) {
			top = Strings.toInt(parts[0]);
			right = Strings.toInt(parts[1]);
			bottom = Strings.toInt(parts[2]);
			left = Strings.toInt(parts[3]);
		} else {
			// Two or three values yield a new empty Rect rather than emptyRect.
			return new Rect();
		}

		// The Rect packs padding: left and top hold those paddings, width() and height() equal
		// right and bottom, so "1px 2px 3px 4px" gives Rect(4, 1, 6, 4).
		return new Rect(left, top, left + right, top + bottom);
	}
	
	public static int parseInt(String str) {
		if (str == null || str.isEmpty()) {
			return 0;
		}
		
		return Strings.toInt(str);
	}
	
	/**
	 * Not accccounted for "justified, start, end" etc
	 */
	public static Paint.Align parseAlign(String str) {
		// Null means center, but an empty or unknown string means left.
		if (str == null || str.equalsIgnoreCase("center")) {
			return Paint.Align.CENTER;
		} else if (str.equalsIgnoreCase("right")) {
			return Paint.Align.RIGHT;
		} else {
			return Paint.Align.LEFT;
		}
	}

	public static ShadowSpec parseShadow(Context ctx, String shadow) {
		if (shadow == null) {
			return null;
		}
		shadow = shadow.trim();
		
		if (shadow.isEmpty()) {
			return null;
		}
		
		try {
			Matcher m = shadowPattern.matcher(shadow);
			if (m.find()) {
				int color = parseColor(ctx, m.group(1), Color.BLACK);
				// One size sets both offsets; two set x then y; a third sets the blur sigma. For
				// "#000000 2px 3px", x is 2, y is 3, sigma 0.
				String[] parts = m.group(2).split("px");
				int r = Strings.toInt(parts[0]);
				int x = r;
				int y = r;
				float sigma = 0;
				if (parts.length == 1) {
				} else {
					y = Strings.toInt(parts[1]);
					if (parts.length == 3) {
						sigma = Float.valueOf(parts[2]);
					}
				}
				return new ShadowSpec(color, x, y, sigma);
			}
		} catch (IllegalStateException e) {
		}
		
		return null;
	}
	
	/**
	 * Replaces the alpha byte after clamping to 0..255, e.g. opacity 0.5 on 0xFF336699 gives
	 * 0x7F336699.
	 */
	public static int withAlpha(int color, float opacity) {
		int alpha = Math.max(0, Math.min(255, (int)(opacity * 255.0)));
		// How is this not in the Android API?
		return (color & 0x00FFFFFF) | (alpha << 24);
	}
	
	public static VerticalAlign parseVerticalAlign(String str) {
		// Null or "middle" centers, "bottom" aligns to the bottom, and any other string aligns to
		// the top.
		if (str == null || str.equalsIgnoreCase("middle")) {
			return VerticalAlign.Center;
		} else if (str.equalsIgnoreCase("bottom")) {
			return VerticalAlign.Bottom;
		} else {
			return VerticalAlign.Top;
		}
	}
}
