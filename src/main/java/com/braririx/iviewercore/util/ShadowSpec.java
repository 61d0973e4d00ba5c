/*
 * Holds a parsed text shadow as immutable public fields; the constructor stores its sigma argument
 * unchanged in radius, with no conversion.
 */
package com.braririx.iviewercore.util;

/**
 * A text shadow parsed from a theme: colour, offset and blur radius (the CSS sigma).
 */
public final class ShadowSpec
{
	public final int color;
	public final int offsetX;
	public final int offsetY;
	public final float radius;

	public ShadowSpec(int color, int offsetX, int offsetY, float sigma)
	{
		this.color = color;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.radius = sigma;
	}
}
