/*
 * Shows the bitmap for an image element. Bitmaps come either straight from the project's cache or
 * from an asynchronous request whose result arrives in handleImageResult. onDraw starts loadImage
 * whenever no bitmap is present. loadImage then either fits a cached bitmap to the frame at once,
 * or sets loading, requests the image and may show a spinner. Results are accepted only if their
 * source path matches the model's current URL. After an animated resize, the old bitmap is kept as
 * a stretched preview until a fitted one replaces it. A RefreshTask can re-download http(s) images
 * at the model's refresh interval.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import com.braririx.iviewercore.DrawableRes;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.ImageElement;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.util.BitmapScaler;
import com.braririx.iviewercore.util.SpinnerDrawable;
import com.braririx.iviewercore.util.Strings;

import java.io.FileInputStream;
import java.io.InputStream;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.checkAssertion;
import static com.braririx.iviewercore.DebugUtils.logger;

/**
 * View for image elements.
 */
public final class ImageElementView extends ModelView {

    /**
     * Delay in milliseconds before a deferred image load is retried.
     */
    private static final int IMAGE_POLL_FREQUENCY = 250;

    /**
     * Created lazily by startSpinner and kept across loads; release drops it.
     */
    private SpinnerDrawable spinner;
    /**
     * True from the moment an image is requested until a matching result is handled or the load is
     * reset. While it is true, loadImage does nothing.
     */
    private volatile boolean loading;
    private Bitmap bitmap;

    /**
     * Whenever this is true, spinner is non-null, because startSpinner creates the spinner before
     * setting the flag and release clears the flag when it drops the spinner.
     */
    private boolean spinning;
    /**
     * True when the current bitmap was fitted to an earlier frame size and is drawn stretched
     * while a correctly sized one loads.
     */
    private boolean hasPreview;

    private RefreshTask refreshTask;

    public ImageElementView(Context context, Element2 model) {
        super(context, model);
    }

    @Override
    protected boolean hasThemeImage() {
        // Reports true for exactly as long as an image load is in flight.
        return loading;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        scheduleRefresh();
        requestImage();

        // spinning survives detachment (onDetachedFromWindow stops the drawable but keeps the
        // flag), so an interrupted spinner resumes here.
        if (spinning) {
            spinner.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelRefresh();

        if (spinning) {
            spinner.stop();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) {
            return;
        }

        Project project = model.getProject();
        if (project == null) {
            return;
        }

        // A recycled bitmap can no longer be drawn, so it is dropped and the view falls into the
        // reload branch below.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }

        if (bitmap == null) {
            if (spinning) {
                if (spinner != null) {
                    spinner.draw(canvas);
                }
            } else if (!loading) {
                loadImage();
            }
        } else {
            stopSpinner();

            // A preview is stretched from its own size to the view's size, and a load for the new
            // size starts if none is running.
            if (hasPreview) {
                canvas.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new Rect(0, 0, getWidth(), getHeight()),
                        project.getBitmapPaint());
                if (!loading) {
                    loadImage();
                }
            } else {
                canvas.drawBitmap(bitmap, 0, 0, project.getBitmapPaint());
            }
        }

        Paint paint = project.getFramePaint();
        if (paint != null) {
            Rect frame = getDrawFrameCopy();
            // Rect right and bottom are exclusive, so shrinking them by one keeps the outline
            // inside the view.
            frame.right--;
            frame.bottom--;
            canvas.drawRect(frame, paint);
        }
    }

    @Override
    protected boolean applyFrame(Rect frame, boolean animated) {
        // When the size is unchanged, the current bitmap still fits and super's result is passed
        // through untouched.
        if (getWidth() == frame.width() && getHeight() == frame.height()) {
            // Universal programming: op·tim·i·za·tion
            return super.applyFrame(frame, animated);
        }
        if(animated) {
            // An animated resize keeps the old bitmap as a preview. A non-animated one drops it,
            // so the next onDraw loads a bitmap fitted to the new size.
            hasPreview = bitmap != null;
        }
        else {
            bitmap = null;
        }
        super.applyFrame(frame, animated);
        return true;
    }

    @Override
    public void setModel(Element2 model) {
        // All loading state tied to the old model is cleared before the switch, so nothing from
        // the old image carries over.
        releaseImage();
        cancelRefresh();
        stopSpinner();
        loading = false;

        super.setModel(model);
        bitmap = null;
        // postInvalidate can be called from any thread and leads to an onDraw, which loads the new
        // model's image.
        postInvalidate();
    }

    @Override
    protected void handleImageResult(Notification notification) {
        if (DEBUG) {
            checkAssertion(loading);
        }

        ImageElement model = (ImageElement) this.model;
        if (model == null) {
            return;
        }

        String expectedUrl = model.getUrl();
        if (expectedUrl == null) {
            if (DEBUG) {
                logger.logImage(0, "Image %s received onImageLoaded but url is null!", this.model.getJoinName());
            }
            return;
        }

        AssetsCache.CacheEntry entry = (AssetsCache.CacheEntry) notification.getPayload();

        if (DEBUG) {
            logger.logImage(0, "onImageLoaded %s loadedUrl=%s modelUrl=%s", this.model.getJoinName(), entry.getSourcePath(), expectedUrl);
        }

        // Results for any other path are ignored. These include late results for a URL the model
        // has since moved away from.
        if (entry.getSourcePath().equals(expectedUrl)) {
            loading = false;
            stopSpinner();
            releaseImage();

            Project project = model.getProject();
            FrameSnapshot displayProperties = this.displayProperties;

            if (project != null && displayProperties != null) {
                hasPreview = false;
                if (DEBUG) {
                    logger.logImage(0, "Image %s received imageLoaded notification for %s",
                            model.getJoinName(), expectedUrl);
                }

                // Cache images are taken from the project's bitmap cache. Others are decoded
                // directly from the cached file for this entry.
                if (model.isCacheImage()) {
                    bitmap = BitmapScaler.fitBitmap(
                            displayProperties.frame,
                            project.loadBitmap(model.getUrl(), true, model, 0, 0),
                            this);

                    if (DEBUG) {
                        logger.logImage(1, "-> used project cache, image is %s", bitmap == null ? "null" : "not null");
                    }
                } else {
                    try {
                        InputStream in = new FileInputStream(
                                project.getAssetsCache().getEntryPath(entry));
                        bitmap = BitmapScaler.fitBitmap(
                                displayProperties.frame,
                                BitmapFactory.decodeStream(in, null, project.getBitmapOptions()),
                                this);
                        in.close();
                    } catch (Exception ex) {
                        if (DEBUG) {
                            logger.logException(ex);
                        }
                    } finally {
                        // If no bitmap came out of decoding or fitting, the model's value is
                        // reset.
                        if (bitmap == null) {
                            if (DEBUG) {
                                logger.logImage(1, "-> image failed to load, reverting to original one");
                            }
                            this.model.setValue("");
                        }
                    }
                }

                if (bitmap != null) {
                    postInvalidate();
                }
            }
        }
    }


    @Override
    protected boolean onValueChanged(Object sender, String value) {
        ImageElement model = (ImageElement) this.model;
        if (model == null) {
            return false;
        }

        // If the model does not ask for clearing, the old bitmap stays on screen until the new one
        // replaces it.
        if (model.isClearOnURLChange()) {
            bitmap = null;
        }

        releaseImage();
        // Clearing loading lets loadImage start a request for the new URL even if one for the old
        // URL is still outstanding.
        loading = false;

        loadImage();

        return true;
    }

    /**
     * Attempts to load an image from the cache.  If the image is not in the cache, this starts
     * a load process.
     */
    private void loadImage() {
        ImageElement element = (ImageElement) this.model;
        if (element == null) {
            return;
        }

        String url = element.getUrl();
        // A missing or empty URL clears the image and cancels any refresh, leaving the view blank.
        if (url == null || url.isEmpty()) {
            cancelRefresh();

            bitmap = null;
            loading = false;
            releaseImage();

            return;
        }

        if (loading || !attached) {
            return;
        }

        boolean imageIsCached = element.getProject().isAssetCached(url);
        // Loading needs display properties, because the bitmap is fitted to their frame. Inside a
        // list whose grandparent ListWidget is scrolling, loading is also deferred.
        boolean loadNow = displayProperties != null;
        if (model.getParentList() != null) {
            ViewParent p = getParent();
            if(p != null){
                p = p.getParent();
            }
            if (p instanceof ListWidget) {
                ListWidget listWidget = (ListWidget) p;
                loadNow = loadNow && !listWidget.isScrolling();
            }
        }

        // Images already in the asset cache load even while the list scrolls.
        if (loadNow || imageIsCached) {
            if (DEBUG) {
                logger.logImage(0, "-> %s load dynamic image from url %s (cacheImage=%b imageIsCached=%b)",
                        element.getJoinName(), url, element.isCacheImage(), imageIsCached);
            }
            Bitmap loaded = element.getProject().loadBitmap(url, element.isCacheImage(), element, 0, 0);

            if (loaded != null) {
                if (DEBUG) {
                    logger.logImage(1, "-> image for %s was in cache", element.getJoinName());
                }

                releaseImage();
                stopSpinner();

                hasPreview = false;
                FrameSnapshot displayProperties = this.displayProperties;
                if (displayProperties != null) {
                    bitmap = BitmapScaler.fitBitmap(displayProperties.frame, loaded, this);

                    if (bitmap == null) {
                        if (DEBUG) {
                            logger.logImage(2, "-> resizing image for %s failed, posting another invalidate()", element.getJoinName());
                        }
                        // Fitting failed, so bitmap stays null and loading stays false; the next
                        // onDraw therefore calls loadImage again.
                        postInvalidate();
                    }
                } else {
                    bitmap = null;
                }

                return;
            } else {
                // Setting loading before requestImage is what lets handleImageResult, which
                // asserts this flag, accept the result.
                loading = true;
                requestImage();

                if (!imageIsCached) {
                    // Start a spinner to show that the image is being loaded.
                    // No loading wheel is shown for images which are already in cache.
                    startSpinner();
                }
            }
        } else {
            // Not ready to load now (e.g. the list is scrolling); try again on a later redraw.
            if (DEBUG) {
                logger.logImage(1, "-> delaying image %s preload due to list currently scrolling",
                        element.getJoinName());
            }

            // The delayed invalidate reruns onDraw after 250 ms; since bitmap is null and loading
            // false, onDraw calls loadImage again.
            postInvalidateDelayed(IMAGE_POLL_FREQUENCY);
        }
    }

    private void startSpinner() {
        ImageElement element = (ImageElement) this.model;
        // The spinner appears only if the element enables a loading indicator, and is never
        // started twice.
        if (!spinning && element != null && element.isShowLoadingIndicator()) {
            spinning = true;

            if(spinner == null) {
                spinner = new SpinnerDrawable(getResources(), DrawableRes.spinner_blue_glow, 2000);
                // With this view as callback, and verifyDrawable accepting the spinner, the
                // spinner's invalidations redraw this view.
                spinner.setCallback(this);

                int w = spinner.getIntrinsicWidth();
                int h = spinner.getIntrinsicHeight();

                // Centers the spinner in the frame. With a 200x100 frame and a 48x48 spinner, x =
                // 76 and y = 26. Bounds are set only on creation, so later frame changes do not
                // move it.
                int x = (displayProperties.frame.width() - w) / 2;
                int y = (displayProperties.frame.height() - h) / 2;
                spinner.setBounds(x, y, x + w, y + h);
                spinner.setVisible(true, false);
            }

            // When detached, the spinner stays marked as spinning and onAttachedToWindow starts it
            // later.
            if (attached) {
                spinner.start();
            }
        }
    }

    private void stopSpinner() {
        if (spinning) {
            spinning = false;

            spinner.stop();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        return drawable == spinner || super.verifyDrawable(drawable);

    }

    @Override
    protected void release() {
        // Clearing the callback below keeps a released spinner from redrawing or holding on to
        // this view.
        refreshTask = null;

        if (spinner != null) {
            spinning = false;

            spinner.setCallback(null);
            spinner = null;
        }

        super.release();
    }

    private void scheduleRefresh() {
        ImageElement model = (ImageElement) this.model;
        if (!attached || model == null) {
            return;
        }

        long refreshInterval = model.getRefreshInterval();
        // An interval of zero disables periodic refresh.
        if (refreshInterval == 0) {
            return;
        }

        if (refreshTask == null) {
            refreshTask = new RefreshTask();
        } else {
            // The single task is removed before being reposted, so at most one refresh is pending.
            removeCallbacks(refreshTask);
        }

        postDelayed(refreshTask, refreshInterval);
    }

    private void cancelRefresh() {
        // Returns early only when the view is both detached and off the main thread.
        if(!attached && !isMainThread())
            return;

        if (refreshTask != null) {
            removeCallbacks(refreshTask);
        }
    }

    /**
     * Each run reposts itself, so refreshing continues until one of the early returns below skips
     * the repost.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            // this modelView still attached?
            ImageElement modelView = (ImageElement) ImageElementView.this.model;
            if (modelView == null || ImageElementView.this.getVisibility() != View.VISIBLE) {
                if (DEBUG){
                    logger.logTimer(0, "Stopping timer for %s", ImageElementView.this.toString());
                }

                return;
            }

            ViewParent parent = ImageElementView.this.getParent();
            // The parent is cast to View here, so a parent that is not a View would fail.
            if (parent == null || ((View)parent).getVisibility() != View.VISIBLE) {
                if (DEBUG){
                    logger.logTimer(0, "Superview null or hidden - stopping timer for %s", ImageElementView.this.toString());
                }

                return;
            }

            // determine image url
            String url = modelView.getUrl();
            if (url == null) {
                if (DEBUG){
                    logger.logTimer(0, "Image URL for %s is null, stopping refresh timer", modelView.toString());
                }
                return;
            }

            if (!Strings.startsWith(url, "http://") && !Strings.startsWith(url, "https://")) {
                if (DEBUG){
                    logger.logTimer(0, "Image URL is local, no need to refresh. Stopping refresh timer", modelView.toString());
                }
                return;
            }

            Project project = modelView.getProject();
            if (project == null) {
                return;
            }

            AssetsCache assetManager = project.getAssetsCache();

            // remove old entry
            if (modelView.isCacheImage()) {
                assetManager.removeEntry(url);
                project.removeCachedBitmap(url);
            }
            assetManager.enqueueDownload(url,
                    project.resolveAssetUrl(url),
                    true,
                    !modelView.isCacheImage(),
                    Strings.fileName(url),
                    null,
                    AssetsCache.Companion.getPRIORITY_NORMAL(),
                    0,
                    AssetsCache.Companion.getKIND_IMAGE(),
                    modelView.getLocalTokens(),
                    modelView.getHttpParams());

            // Marks a load as in flight so the incoming result passes the checks in
            // handleImageResult.
            loading = true;

            requestImage();

            // The interval is read again on every run, so a changed model interval takes effect
            // from the next cycle.
            postDelayed(this, modelView.getRefreshInterval());
        }
    }
}
