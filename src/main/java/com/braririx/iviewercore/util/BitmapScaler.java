package com.braririx.iviewercore.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class BitmapScaler {


	/**
	 * When the frame has a zero side, the frame itself is widened to the bitmap's size and the
	 * bitmap is returned unscaled with a layout request. Otherwise a scaled copy is returned, or
	 * the original if scaling throws. The original bitmap is never recycled here.
	 */
	public static Bitmap fitBitmap(Rect frame, Bitmap bitmap, View view) {
		if (bitmap != null) {
			final int bitmapWidth = bitmap.getWidth();
			final int bitmapHeight = bitmap.getHeight();
			if (frame.width() == 0 || frame.height() == 0) {
				//We do not know the correct scale. Let the view render initially in non-scaled.
				if (frame.width() == 0) {
					frame.right = frame.left + bitmapWidth;	//expand to the image width if the width is unknown.
				}
				if (frame.height() == 0) {
					frame.bottom = frame.top + bitmapHeight;	//expand to the image height if the height is unknown.
				}
				view.requestLayout();
			} else {
				if (bitmap.getWidth() != frame.width() ||	//scale the bitmap
					bitmap.getHeight() != frame.height()) {
					try {
						bitmap = Bitmap.createScaledBitmap(bitmap, frame.width(), frame.height(), true);
					} catch (Exception e) { }
				}
				view.postInvalidate();
			}
		}
		return bitmap;
	}
	
}
