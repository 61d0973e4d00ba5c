/*
 * Draws one slider indicator, consisting of its bitmap and an optional text value, sized from the
 * indicator and centred on a point its owner chooses. onMeasure builds a content box in unscaled
 * indicator units from the image size, or the bitmap's own size, joined with the text bounds.
 * onDraw draws bitmap and text relative to that box, with both scaled by the project. When no
 * bitmap is available at construction, the view listens for imageLoaded notifications, loads the
 * bitmap when its asset arrives, and re-centres itself if its size depended on the bitmap.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.SliderIndicator;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.ViewDrawHelper;

public final class ThumbView extends View {

	/**
	 * Shared by every instance; the ThumbView is taken from the notification's sender.
	 */
	private static final NotificationRunnable imageLoadedCallback = new NotificationRunnable() {
		@Override
		public void run() {
			final Notification notification = this.getNotification();
			final ThumbView self = (ThumbView) notification.getSender();
			self.onImageLoaded(notification);
		}
	};

    private final SliderIndicator model;

    /**
     * Content box in indicator units; its origin can be negative when the text bounds lie left of
     * or above the image.
     */
    private final Rect contentBounds = new Rect();

    /**
     * Only right and bottom are ever set, so a bitmap without a fixed image size is stretched from
     * 0,0 to the measured size.
     */
    private final Rect drawBounds = new Rect();

    /**
     * Created on first use when the indicator has a fixed image size.
     */
    private Rect drawRect;

	private final Rect textBounds = new Rect();

	private String textValue;

	/**
	 * Cached text layout, dropped whenever the text changes.
	 */
	private Layout textLayout;

    private Bitmap bitmap;

    /**
     * Last centre given to placeCentered, reused when a late bitmap changes the size.
     */
    private final Point centerPoint = new Point();

    public ThumbView(Context context, SliderIndicator indicator) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        model = indicator;
        float zoom = indicator.getZoom();
        // Zoom scales the whole view through its view scale and leaves its measurement alone.
        if (zoom != 1) {
            setScaleX(zoom);
            setScaleY(zoom);
        }

		loadImage(false);
		// Observes image loads only when the first attempt gave no bitmap.
		if (bitmap == null) {
			NotificationCenter.addObserver("imageLoaded", null, this, imageLoadedCallback);
		}
    }

    private void loadImage(boolean sizingCallback) {
        if (bitmap == null) {
            SliderIndicator model = getModel();
            Project project = model.getProject();
            if (project == null) {
				return;
			}

            bitmap = project.loadBitmap(model.getUrl(), true, getModel(), 0, 0);

			if (bitmap != null) {
				invalidate();
				if (sizingCallback) {
					Size imageSize = model.getImageSize();
					// The measured size changes only when it came from the bitmap, so in that case
					// the view is re-measured and re-centred on the last point.
					if (imageSize.isEmpty()) {
						placeCentered(centerPoint.x, centerPoint.y);
					}
				}
			}
        }
    }

	private void onImageLoaded(Notification notification) {

		String url = getModel().getUrl();
		if (url == null) {
			return;
		}

		AssetsCache.CacheEntry entry = (AssetsCache.CacheEntry) notification.getPayload();
		// Notifications for other assets are ignored. After a matching one the observer is
		// removed, even if no bitmap could be loaded.
		if (!entry.getSourcePath().equals(url)) {
			return;
		}

		loadImage(true);

		NotificationCenter.removeObserversByName(notification.getName(), this);
	}

	protected void placeCentered(int x, int y) {
		centerPoint.set(x, y);

		forceLayout();
		measure(0, 0);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// The view is measured fresh, then laid out half its size each way from the centre; the
		// shift drops an odd pixel, so a width of 31 gives a layout 30 wide.
		int w2 = w >> 1;
		int h2 = h >> 1;
		layout(x - w2, y - h2, x + w2, y + h2);
	}

    protected SliderIndicator getModel() {
        return model;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SliderIndicator model = getModel();

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Nothing is drawn before the content has a size.
        if (w == 0 || h == 0) {
            return;
        }

        Rect drawBounds = this.drawBounds;
        drawBounds.right = w;
        drawBounds.bottom = h;
        
        if (DebugUtils.DEBUG) {
            if (model.getZoom() != 1) {
                DebugUtils.logger.verbose(0, "drawing zoomed thumb");
            }
        }

        Project project = model.getProject();
        if (bitmap != null) {
			Size imgSize = model.getImageSize();

			if (imgSize.isEmpty()) {
				canvas.drawBitmap(bitmap, null, drawBounds, getModel().getProject().getBitmapPaint());
			} else {
				// With a fixed image size the bitmap is drawn at that size, shifted by the content
				// origin, then scaled.
				if (drawRect == null) {
					drawRect = new Rect();
				}
				drawRect.set(
						-contentBounds.left,
						-contentBounds.top,
						-contentBounds.left + imgSize.width,
						-contentBounds.top + imgSize.height);

				if (project != null) {
					project.scaleRect(drawRect);
				}

				canvas.drawBitmap(bitmap, null, drawRect, getModel().getProject().getBitmapPaint());
			}
        }

		if (textValue != null) {
			// Text bounds are shifted by the same origin as the image and scaled like it; the
			// layout returned by drawText is kept for the next draw.
			textBounds.set(model.getBounds());
			textBounds.offset(-contentBounds.left, -contentBounds.top);
			if (project != null) {
				project.scaleRect(textBounds);
			}
			textLayout = ViewDrawHelper.drawText(canvas, textLayout, textValue, textBounds, model.getTheme(), true);
		}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        SliderIndicator model = getModel();
        Project project = model.getProject();

		Size imgSize = model.getImageSize();

		// Measure specs are ignored, and the size is always the content box.
		contentBounds.set(0, 0, 0, 0);

		if (imgSize.isEmpty()) {
			if (bitmap != null) {
				contentBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			} else {
				contentBounds.set(0, 0, 0, 0);
			}
		} else {
			contentBounds.set(0, 0, imgSize.width, imgSize.height);
		}

		Rect bounds = model.getBounds();
		if (!bounds.isEmpty()) {
			// Text bounds widen the box, so text may reach past the image.
			contentBounds.union(bounds);
		}
		
		if (project != null) {
			// The box stays unscaled, and only the measured size is scaled.
			setMeasuredDimension(project.scaleUpInt(contentBounds.width()), project.scaleUpInt(contentBounds.height()));
		} else {
			setMeasuredDimension(contentBounds.width(), contentBounds.height());
		}
    }

	public void setTextValue(String text) {
		Theme theme = getModel().getTheme();
		// Text is stored only when the theme can draw it.
		if (theme == null || theme.getTextPaint() == null) {
			return;
		}

		// A new value drops the cached layout and redraws, while an equal value keeps the cache.
		if (textValue == null || !textValue.equals(text)) {
			textValue = text;
			textLayout = null;
			invalidate();
		}
	}
}
