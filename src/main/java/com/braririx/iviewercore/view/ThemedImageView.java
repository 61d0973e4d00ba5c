/*
 * Draws an element as up to two theme images: a background image stretched over the whole view,
 * and a progress image clipped to a fraction of the view taken from the element's value, like a
 * gauge fill. Both images come from project themes looked up by the current theme's name, index 1
 * for progress and 0 for background, and they are refreshed on each setTheme. Image-load results
 * are matched against these themes so the view can redraw.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Gauge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.util.Strings;

public class ThemedImageView extends ModelView {

    private Theme progressImage;

    private Theme backgroundImage;

    public ThemedImageView(Context context, Element2 m) {
        super(context, m);
    }

    @Override
    protected void handleImageResult(Notification n) {
        // Returns early without a theme. Otherwise the progress theme's path is tried first, and
        // the background theme is checked only when the first check did not refresh.
        Theme theme = getTheme();
        if (theme == null) {
            return;
        }

        AssetsCache.CacheEntry ce = (AssetsCache.CacheEntry) n.getPayload();

        String sourcePath = ce.getSourcePath();

        boolean refreshed = updateForImage(sourcePath, progressImage);
        if (!refreshed) {
            updateForImage(sourcePath, backgroundImage);
        }
    }

    @Override
    protected boolean hasThemeImage() {
        Element2 m = model;

        return (progressImage != null && progressImage.getBackgroundImageUrl() != null && progressImage.loadBackgroundImage(m) == null)
            || (backgroundImage != null && backgroundImage.getBackgroundImageUrl() != null && backgroundImage.loadBackgroundImage(m) == null)
            || super.hasThemeImage();
    }

    protected boolean hasProgressValue() {
        Element2 m = model;

        // A join number of 0 means no progress fill is drawn.
        return m != null && m.getJoinNumber() != 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Element2 element = model;

        if (element == null || (progressImage == null && backgroundImage == null)) {
            return;
        }

        Project p = element.getProject();
        if (p == null) return;

        Rect b = displayProperties.frame;
        Rect drawFrame = getDrawFrameCopy();

        Rect src = new Rect();
        Paint paint = p.getBitmapPaint();

        if (backgroundImage != null) {
            Bitmap img = backgroundImage.loadBackgroundImage(element);

            if (img != null) {
                src.right = img.getWidth();
                src.bottom = img.getHeight();

                canvas.drawBitmap(img, src, drawFrame, paint);
            }
        }

        if (progressImage != null && hasProgressValue()) {
            Bitmap img = progressImage.loadBackgroundImage(element);

            if (img != null) {
                Gauge gaugeElement = (Gauge) element;
                // For example, value 32768 gives a proportion of about 0.5. On a horizontal gauge
                // 200 pixels wide, the clip then spans 0..100, moved to 100..200 when inverted.
                // Vertical gauges fill from the bottom unless inverted, and Math.min caps values
                // above 65535 at the full size.
                float max = 65535f; // 0xffff (unsigned short max)
                float proportion = (float) Strings.toInt(element.getValue()) / max;

                boolean inverted = gaugeElement.isInverted();

                if (gaugeElement.isHorizontal()) {
                    drawFrame.right = (int) Math.min(Math.floor(b.width() * proportion), b.width());

                    if (inverted) {
                        drawFrame.offset(b.width() - drawFrame.width(), 0);
                    }
                } else {
                    drawFrame.bottom = (int) Math.min(Math.floor(b.height() * proportion), b.height());

                    if (!inverted) {
                        drawFrame.offset(0, b.height() - drawFrame.height());
                    }
                }

                canvas.save();
                canvas.clipRect(drawFrame);

                src.right = img.getWidth();
                src.bottom = img.getHeight();

                // The whole image is drawn over the full bounds and the clip shows only the filled
                // part, so the image is cut rather than squeezed.
                drawFrame.set(0, 0, b.width(), b.height());

                canvas.drawBitmap(img, src, drawFrame, paint);

                canvas.restore();
            }
        }

        Paint borderPaint = p.getFramePaint();

        if (borderPaint != null) {
            // drawFrame holds the full bounds again here and is shrunk by one pixel, so the
            // border's right and bottom edges fall inside the view.
            drawFrame.set(0, 0, drawFrame.width() - 1, drawFrame.height() - 1);

            canvas.drawRect(drawFrame, borderPaint);
        }
    }

    @Override
    public void setTheme(Theme theme) {
        // Both images are cleared first, so a null theme or a missing model leaves none to draw.
        progressImage = null;
        backgroundImage = null;

        super.setTheme(theme);

        Element2 element = model;
        if (element != null && theme != null) {
            progressImage = element.getProject().getThemeByName(theme.getName(), 1);
            backgroundImage = element.getProject().getThemeByName(theme.getName(), 0);

            requestImage();
        }
    }

}
