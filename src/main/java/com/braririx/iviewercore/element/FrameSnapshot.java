/*
 * Records an element's visual placement at one moment: its bounds scaled by the project, plus
 * opacity, scale, three rotations and theme. The layer and z-order fields are left alone by
 * capture. A new empty snapshot starts fully opaque at scale 1. The copy constructor copies every
 * field, including the frame, into its own Rect.
 */
package com.braririx.iviewercore.element;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.Strings;

import android.graphics.Rect;

public final class FrameSnapshot {

	public final Rect frame = new Rect();
	public float alpha;
	public float scale;
	public float xRotation;
	public float yRotation;
	public float zRotation;
	public Theme theme;
	public int layer;
    public int zOrder;

	public FrameSnapshot() {
		alpha = 1.0f;
		scale = 1.0f;
	}

	public FrameSnapshot(Element2 element) {
		capture(element);
	}

	/**
	 * Overwrites the frame in place rather than allocating a new Rect. A null element leaves the
	 * snapshot unchanged; outside debug builds this happens without an error.
	 */
	public void capture(Element2 element) {
		if (DEBUG)
			DebugUtils.checkAssertion(element != null);
		if (element != null) {
			frame.set(element.getBounds());
			element.getProject().scaleRect(frame);
			alpha = element.getOpacity();
			scale = element.getScale();
			xRotation = element.getXRotation();
			yRotation = element.getYRotation();
			zRotation = element.getZRotation();
			theme = element.getTheme();
		}
	}

    public FrameSnapshot(FrameSnapshot other) {
        frame.set(other.frame);
        alpha = other.alpha;
        scale = other.scale;
        xRotation = other.xRotation;
        yRotation = other.yRotation;
        zRotation = other.zRotation;
        theme = other.theme;
        layer = other.layer;
        zOrder = other.zOrder;
    }

	@Override
	public String toString() {
		if (DEBUG)
			return String.format("frame:%s alpha:%.1f scale:%.1f theme:%s xrot:%.2f yrot:%.2f zrot:%.2f", frame.toShortString(), alpha, scale, Strings.describe(theme), xRotation, yRotation, zRotation);
		else
			return super.toString();
	}
}
