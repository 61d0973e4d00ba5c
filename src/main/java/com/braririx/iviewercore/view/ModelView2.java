/*
 * A ViewGroup that mirrors an Element2 model. It listens to the model's property-change
 * broadcaster, keeps the model's display state (frame, alpha, scale, rotations, theme) in a
 * FrameSnapshot, and applies that state to the Android view. Changes that arrive off the main
 * thread are posted to the view's queue. Frame, scale, alpha and rotation changes go to the
 * project's animation manager first and are set directly only when no animation is queued. Theme
 * images are tracked through "imageLoaded" notifications, which are observed only while the view
 * is attached, and children that implement ModelHolder are measured and laid out from their own
 * snapshot frames.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.events.PropertyChangeTask;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.ViewDrawHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ModelView2 extends ViewGroup implements PropertyChangeListener, ModelHolder {

    /**
     * Null exactly when model is null, because setModel is the only place that assigns either
     * field. The overridden setters below write into it, so it follows the view's current alpha,
     * rotations and translations.
     */
    protected FrameSnapshot displayProperties;

    protected Element2 model;

    /**
     * True from onAttachedToWindow until onDetachedFromWindow. While it is false,
     * applyDisplayProperties and requestImageLoad do nothing and setTheme skips its invalidate.
     */
    protected boolean attached;

    /**
     * True only while this view is registered for "imageLoaded" notifications. It blocks a second
     * registration and is cleared by cancelImageLoad; destroy asserts in debug builds that it is
     * false.
     */
    private boolean imageLoadRequested;

    /**
     * Cached theme background built for the current local bounds. It is set to null when the
     * theme, the view size or the background image changes, so that updateBackground rebuilds it.
     */
    protected Drawable themeDrawable;

    /**
     * The background is made transparent so that only the theme's own drawable or colour shows.
     * With a null model no theme is set.
     */
    public ModelView2(Context context, Element2 m) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        setModel(m);

        if (m != null) {
            setTheme(m.getTheme());
        }
    }

    /**
     * Applies an explicit theme after setModel has installed the model's theme. With a null model
     * there is no snapshot to store it in, so getTheme still returns null.
     */
    public ModelView2(Context context, Element2 m, Theme theme) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        setModel(m);

        setTheme(theme);
    }

    @Override
    public void attachModel() {
        // Hands the current model to the snapshot's capture. With no model and no snapshot nothing
        // happens; onAttachedToWindow calls this before it reapplies the snapshot's theme and
        // display values.
        FrameSnapshot fs = displayProperties;

        if (fs != null) {
            fs.capture(model);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A view faded to alpha 0.01 or lower receives no touches, and neither do its children.
        // For example, alpha 0.005 returns false without dispatching.
        if (displayProperties != null && displayProperties.alpha <= 0.01f) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares a loaded image path against the theme's two urls. A background match drops the
     * cached drawable and rebuilds the background; a border match only schedules a redraw. If both
     * urls are the same path, the background branch wins, and the return value tells whether
     * anything matched.
     */
    protected boolean refreshImageIfMatches(String path, Theme theme) {
        if (path == null || theme == null) return false;

        // if it's the background image, redraw ourselves
        String backgroundPath = theme.getBackgroundImageUrl();
        if (backgroundPath != null && path.equals(backgroundPath)) {
            themeDrawable = null;

            updateBackground();

            return true;
        }

        String borderPath = theme.getBorderImageUrl();
        if (borderPath != null && path.equals(borderPath)) {
            // if it's the border image, invalidate ourselves
            postInvalidate();

            return true;
        }

        return false;
    }

    public void destroy() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(!imageLoadRequested);
        }

        // The children are copied out, last one first, because removeAllViewsInLayout empties the
        // child list before they are torn down.
        List<View> contained = new ArrayList<View>(getChildCount());

        int n = getChildCount();
        while (--n >= 0) {
            contained.add(getChildAt(n));
        }

        removeAllViewsInLayout();

        // ModelView2 children are destroyed recursively and ModelView children are released; any
        // other view is only removed.
        for (View v : contained) {
            if (v instanceof ModelView2) {
                ModelView2 mv = (ModelView2) v;

                mv.destroy();
            } else if (v instanceof ModelView) {
                ModelView mv = (ModelView) v;
                mv.release();
            }
        }

        // Unregisters from the model's broadcaster and clears the snapshot and the theme;
        // setTheme(null) also cancels any image observation.
        setModel(null);

        NotificationCenter.removeObservers(this);

        Handler handler = getHandler();

        if (handler != null) {
            // A null token removes every callback and message still pending on this view's
            // handler, including posted property-change tasks.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns null when there is no model or the model has no project.
     */
    protected DisplayController getDisplayController() {
        if (model == null) return null;

        Project project = model.getProject();
        if (project == null) return null;

        return project.getDisplayController();
    }

    public FrameSnapshot getDisplayProperties() {
        return displayProperties;
    }

    /**
     * The layout frame moved to origin 0,0, which gives the view's local drawing bounds. For
     * example, frame (10,20)-(110,70) gives (0,0)-(100,50). It is a new Rect, so callers may
     * change it.
     */
    public Rect getDrawFrameCopy() {
        Rect frame = new Rect(getLayoutFrame());

        frame.offsetTo(0, 0);

        return frame;
    }

    public Rect getFrame() {
        return getLayoutFrame();
    }

    /**
     * Returns the snapshot's own Rect, not a copy, so a caller that changes it changes the frame
     * the parent's onLayout uses. With no model it returns an empty Rect.
     */
    public Rect getLayoutFrame() {
        if (model == null) {
            return new Rect();
        }

        return displayProperties.frame;
    }

    public Element2 getModel() {
        return model;
    }

    public Theme getTheme() {
        return displayProperties == null ? null : displayProperties.theme;
    }

    /**
     * Handles model changes on the main thread. Only "value", "theme" and a frame change that was
     * applied directly end with invalidate. The other branches call the view's property setters,
     * and any unknown property name is ignored without a redraw.
     */
    protected void onModelPropertyChanged(PropertyChangeEvent evt) {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(isOnMainThread());
        }

        if (model == null) return;

        Project project = model.getProject();

        if (project == null) return;

        Object value = evt.getNewValue();
        String property = evt.getPropertyName();

        // a plain value change only needs a redraw
        boolean needsInvalidate = true;

        if (!property.equals("value")) {
            if (property.equals("theme")) {
                setTheme((Theme) value);
            } else if (property.equals("frame")) {
                boolean isAnimated = false;
                // Both the old and the new frame go through the project's unscaleRect before they
                // reach the animator or applyFrame.
                Rect clearFrame = project.unscaleRect((Rect) evt.getOldValue());
                Rect targetFrame = project.unscaleRect((Rect) value);

                isAnimated = project.getAnimationManager().queueRectAnimation(this, model,
                        "frame", clearFrame, targetFrame);

                if (!isAnimated) {
                    // applyFrame with silent false returns true, so a frame change applied
                    // directly is also redrawn.
                    needsInvalidate = applyFrame(targetFrame, false);
                } else {
                    // The queued animation moves the frame over time, so no redraw is requested
                    // now.
                    needsInvalidate = false;
                }
            } else {
                if (property.equals("scale")) {
                    float scale = (Float) value;
                    boolean isAnimated = project.getAnimationManager().queueFloatAnimation(this, model,
                            "scale", (Float) evt.getOldValue(), scale);

                    if (!isAnimated) {
                        setScale(scale);
                    }
                } else if (property.equals("alpha")) {
                    float alpha = (Float) value;
                    boolean isAnimated = project.getAnimationManager().queueFloatAnimation(this, model,
                            "alpha", (Float) evt.getOldValue(), alpha);

                    if (!isAnimated) {
                        setAlpha(alpha);
                    }
                } else if (property.equals("xrotation")) {
                    float rotation = (Float) value;
                    // The model's xrotation, yrotation and zrotation map to the animator's view
                    // properties "rotationX", "rotationY" and "rotation".
                    boolean isAnimated = project.getAnimationManager().queueFloatAnimation(this, model,
                            "rotationX", (Float) evt.getOldValue(), rotation);

                    if (!isAnimated) {
                        setRotationX(rotation);
                    }
                } else if (property.equals("yrotation")) {
                    float rotation = (Float) value;
                    boolean isAnimated = project.getAnimationManager().queueFloatAnimation(this, model,
                            "rotationY", (Float) evt.getOldValue(), rotation);

                    if (!isAnimated) {
                        setRotationY(rotation);
                    }
                } else if (property.equals("zrotation")) {
                    float rotation = (Float) value;
                    boolean isAnimated = project.getAnimationManager().queueFloatAnimation(this, model,
                            "rotation", (Float) evt.getOldValue(), rotation);

                    if (!isAnimated) {
                        setRotation(rotation);
                    }
                } else if (property.equals("xtranslation")) {
                    // Translations are never animated. The overridden setters copy them into the
                    // snapshot's zOrder and layer fields.
                    setTranslationX(((Number) value).floatValue());
                } else if (property.equals("ytranslation")) {
                    setTranslationY(((Number) value).floatValue());
                }

                // Also reached for property names that match no branch.
                needsInvalidate = false;
            }
        }

        if (needsInvalidate) {
            invalidate();
        }
    }

    /**
     * A null main looper counts as the main thread, so events then run inline instead of being
     * posted.
     */
    protected boolean isOnMainThread() {
        Looper looper = Looper.getMainLooper();

        return looper == null || looper.getThread() == Thread.currentThread();
    }

    /**
     * With software rendering, a project with a transparent background makes the view report
     * itself not opaque even when View would say it is. Hardware-accelerated views, and views with
     * no model or project, keep the default answer.
     */
    @Override
    public boolean isOpaque() {
        Element2 m = model;
        boolean res = super.isOpaque();

        if (m == null || isHardwareAccelerated()) {
            return res;
        }

        Project p = m.getProject();

        if (p == null) {
            return res;
        }

        return res && !p.hasTransparentBackground();
    }

    /**
     * A clickable model makes onTouchEvent consume every touch that no child handled, so the touch
     * never reaches the views behind this one.
     */
    protected boolean isTouchBlocked() {
        return model != null && model.isClickable();
    }

    /**
     * Decides setWillNotDraw in updateBackground. A background colour of 0 (fully transparent as
     * an Android ARGB int) counts as nothing to draw unless a cached drawable exists.
     */
    protected boolean hasDrawableContent() {
        FrameSnapshot props = displayProperties;

        if (props == null) {
            return false;
        }

        Theme theme = props.theme;

        return (theme != null && theme.getBackgroundColor() != 0) || themeDrawable != null;
    }

    /**
     * Stores the frame in the snapshot, then runs a measure and layout pass on this view at once
     * instead of waiting for the parent. measure(0, 0) passes unspecified specs, but onMeasure
     * takes the size from the snapshot frame anyway. Returns !silent so the caller knows whether
     * to invalidate; setFrame passes true.
     */
    protected boolean applyFrame(Rect frame, boolean silent) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.trace(1, "%s %s changes frame to %s (current location %d,%d - %d,%d",
                getClass().getSimpleName(), model.getJoinName(), frame.toString(),
                getLeft(), getTop(), getRight(), getBottom());
        }

        if (displayProperties != null) {
            displayProperties.frame.set(frame);
        }

        // force the size of this view to what the model says
        forceLayout();
        measure(0, 0);
        layout(frame.left, frame.top, frame.right, frame.bottom);

        return !silent;
    }

    /**
     * Cache entries whose status is not the loaded status are ignored. A loaded entry is matched
     * against the current theme's image urls.
     */
    protected void onImageRequestFinished(Notification note) {
        AssetsCache.CacheEntry ce = (AssetsCache.CacheEntry) note.getPayload();

        if (ce.getStatus() != AssetsCache.Companion.getSTATUS_LOADED()) {
            return;
        }

        refreshImageIfMatches(ce.getSourcePath(), getTheme());
    }

    /**
     * True when the current theme names a background or a border image; only then is it worth
     * observing image notifications.
     */
    protected boolean hasThemeImages() {
        Theme theme = getTheme();

        return theme != null && (theme.getBackgroundImageUrl() != null || theme.getBorderImageUrl() != null);
    }

    /**
     * Registers for "imageLoaded" notifications only once, and only while attached with a theme
     * that has images. This call only listens: a matching load is handled later by
     * imageLoadedTask.
     */
    protected void requestImageLoad() {
        if (!attached || imageLoadRequested || !hasThemeImages()) {
            return;
        }

        imageLoadRequested = true;

        NotificationCenter.addObserver("imageLoaded", null, this, imageLoadedTask);
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before anything else so that applyDisplayProperties and requestImageLoad, which do
        // nothing while detached, take effect within this call.
        attached = true;

        Element2 m = model;
        if (m != null && m.hasGestures()) {
            DisplayController dc = getDisplayController();

            if (dc != null) {
                dc.attachGestures(this, m.getGestures());
            }
        }

        super.onAttachedToWindow();

        if (m != null) {
            attachModel();

            FrameSnapshot fs = displayProperties;

            if (fs != null) {
                // Reapplies the snapshot's theme. This puts back the background that
                // onDetachedFromWindow removed, reusing the cached drawable when the theme is
                // unchanged, and registers for images again.
                setTheme(fs.theme);
            }

            // Pushes the snapshot's alpha, scale and rotations onto the view.
            applyDisplayProperties();

            requestImageLoad();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;

        Element2 m = model;
        if (m != null && m.hasGestures()) {
            DisplayController dc = getDisplayController();

            if (dc != null) {
                dc.detachGestures(this);
            }
        }

        applyDisplayProperties();

        // Only the view's background is removed; themeDrawable stays cached for a later reattach.
        setBackgroundDrawable(null);

        cancelImageLoad();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            // Each visible child that implements ModelHolder is placed at its snapshot frame in
            // this view's coordinates. Other children, and holders without a snapshot, are not
            // laid out here.
            if (child.getVisibility() != View.GONE) {
                if (child instanceof ModelHolder) {
                    ModelHolder mh = (ModelHolder) child;
                    FrameSnapshot fs = mh.getDisplayProperties();

                    if (fs != null) {
                        Rect frame = fs.frame;

                        child.layout(frame.left, frame.top, frame.right, frame.bottom);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the same specs, but this view ignores the specs and takes its
        // size from its own snapshot frame. For example, a frame of (10,20)-(110,70) measures
        // 100x50, and with no model or snapshot it measures 0x0.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        Element2 m = model;
        FrameSnapshot fs = displayProperties;

        if (DebugUtils.DEBUG && this instanceof SubpageView) {
            DebugUtils.logger.log(0, "Subpage %s onMeasure w=%d h=%d",
                m == null ? "(null)" : ((Subpage) m).getSubpageName(),
                m == null || fs == null ? 0 : fs.frame.width(),
                m == null || fs == null ? 0 : fs.frame.height());
        }

        if (m == null || fs == null) {
            setMeasuredDimension(0, 0);
        } else {
            setMeasuredDimension(fs.frame.width(), fs.frame.height());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // remove the drawable so we'll recreate it in updateBackground, for the new bounds
        if (themeDrawable != null) {
            themeDrawable = null;

            updateBackground();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // For a clickable model the event is consumed here, and View's default click and press
        // handling is skipped.
        if (isTouchBlocked()) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    protected void cancelImageLoad() {
        // Unregisters only when registered, so repeated calls do nothing. setTheme calls it before
        // every theme change.
        if (imageLoadRequested) {
            NotificationCenter.removeObserversByName("imageLoaded", this);

            imageLoadRequested = false;
        }
    }

    /**
     * One static task shared by every view. It takes the view from the notification's sender,
     * refreshes any matching image, and stops observing once that view's theme no longer names
     * images.
     */
    private static final NotificationRunnable imageLoadedTask = new NotificationRunnable() {
        @Override
        public void run() {
            Notification n = notification;
            ModelView2 modelView = (ModelView2) n.getSender();

            modelView.onImageRequestFinished(n);

            if (!modelView.hasThemeImages()) {
                modelView.cancelImageLoad();
            }
        }
    };

    /**
     * The model's broadcaster may call this on any thread. Off the main thread the event is posted
     * to this view's queue. With no handler the event is dropped, and a failed post is only logged
     * in debug builds.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        if (isOnMainThread()) {
            onModelPropertyChanged(evt);
        } else {
            Handler handler = getHandler();
            if (handler != null) {
                boolean posted = post(new PropertyChangeTask(evt) {
                    @Override
                    public void run() {
                        onModelPropertyChanged(evt);
                    }
                });

                if (!posted && DebugUtils.DEBUG) {
                    DebugUtils.logger.log(5, "-> FAILED posting a PropertyChangeRunnable! handled=%s", Strings.describe(handler));
                }
            }
        }
    }

    /**
     * Builds the theme drawable lazily for the local draw bounds and passes it, with the theme
     * colour, to ViewDrawHelper; with no theme the background is cleared. setWillNotDraw is
     * refreshed on every call, so onDraw runs only when there is a colour or a drawable to paint.
     */
    protected void updateBackground() {
        Theme theme = getTheme();

        if (theme == null) {
            setBackgroundDrawable(null);
        } else {
            if (themeDrawable == null) {
                themeDrawable = theme.createBackgroundDrawable(this, getDrawFrameCopy());
            }

            ViewDrawHelper.setBackground(this, themeDrawable, theme.getBackgroundColor());
        }

        setWillNotDraw(!hasDrawableContent());
    }

    /**
     * Does nothing while detached or without a snapshot. The overridden alpha and rotation setters
     * write the same values back into the snapshot, and the frame is not applied here.
     */
    protected void applyDisplayProperties() {
        if (!attached) {
            return;
        }

        FrameSnapshot fs = displayProperties;

        if (fs == null) {
            return;
        }

        setAlpha(fs.alpha);

        setScaleX(fs.scale);
        setScaleY(fs.scale);

        setRotation(fs.zRotation);
        setRotationX(fs.xRotation);
        setRotationY(fs.yRotation);
    }

    @Override
    public void setAlpha(float alpha) {
        // Keeps the snapshot's alpha in step with the view, so the alpha check in
        // dispatchTouchEvent sees the value set here.
        if (displayProperties != null) {
            displayProperties.alpha = alpha;
        }

        super.setAlpha(alpha);
    }

    public void setFrame(Rect frame) {
        // Silent, so no invalidate follows the layout pass.
        applyFrame(frame, true);
    }

    public void setGestureRecognizersEnabled(boolean enabled) {
        if (model == null) return;

        Project project = model.getProject();

        if (project == null) return;

        DisplayController dc = project.getDisplayController();

        if (dc != null) {
            // The flag goes to the project's display controller without naming this view.
            dc.setGesturesEnabled(enabled);
        }
    }

    public void setModel(Element2 m) {
        // Moves the property listener from the old model's broadcaster to the new one.
        if (model != null) {
            PropertyChangeBroadcaster pcb = model.getKvo();
            if (pcb != null) {
                pcb.removeListener(this);
            }
        }

        model = m;

        if (model != null) {
            PropertyChangeBroadcaster pcb = model.getKvo();
            if (pcb != null) {
                pcb.addListener(this);
            }

            // The snapshot must exist before setTheme runs, because setTheme only records a theme
            // in a non-null snapshot.
            displayProperties = new FrameSnapshot(model);

            setTheme(model.getTheme());
        } else {
            displayProperties = null;
            setTheme(null);
        }

        // After the swap, the display values are pushed (if attached) and a new layout and a
        // redraw are requested.
        applyDisplayProperties();

        requestLayout();

        invalidate();
    }

    @Override
    public void setRotation(float rotation) {
        if (displayProperties != null) {
            displayProperties.zRotation = rotation;
        }

        super.setRotation(rotation);
    }

    @Override
    public void setRotationX(float rotation) {
        if (displayProperties != null) {
            displayProperties.xRotation = rotation;
        }

        super.setRotationX(rotation);
    }

    @Override
    public void setRotationY(float rotation) {
        if (displayProperties != null) {
            displayProperties.yRotation = rotation;
        }

        super.setRotationY(rotation);
    }

    /**
     * Not an override: one uniform scale is recorded in the snapshot and applied to both axes.
     */
    public void setScale(float scale) {
        if (displayProperties != null) {
            displayProperties.scale = scale;
        }

        setScaleX(scale);
        setScaleY(scale);
    }

    public void setTheme(Theme theme) {
        // Cancelled first so that observation is re-registered only for the new theme's images.
        cancelImageLoad();

        // A different theme drops the cached drawable, while the same theme keeps it. Without a
        // snapshot the theme is not recorded, and getTheme stays null.
        if (displayProperties != null && displayProperties.theme != theme) {
            themeDrawable = null;
            displayProperties.theme = theme;
        }

        updateBackground();

        if (attached) {
            invalidate();
        }

        if (theme != null) {
            requestImageLoad();
        }
    }

    @Override
    public void setTranslationX(float translationX) {
        if (displayProperties != null) {
            // The translation is mirrored into the snapshot's zOrder, truncated toward zero, so
            // 12.8 becomes 12 and -12.8 becomes -12.
            displayProperties.zOrder = (int) translationX;
        }

        super.setTranslationX(translationX);
    }

    @Override
    public void setTranslationY(float translationY) {
        if (displayProperties != null) {
            // Mirrored into the snapshot's layer field, truncated the same way as X.
            displayProperties.layer = (int) translationY;
        }

        super.setTranslationY(translationY);
    }

    @Override
    public void setX(float x) {
        // Floors to whole pixels and stores in zOrder the offset from the frame's left edge. For
        // example, x 57.6 with frame.left 50 gives 57 and zOrder 7, and x -0.5 floors to -1.
        int iX = (int) Math.floor(x);

        if (displayProperties != null) {
            displayProperties.zOrder = iX - displayProperties.frame.left;
        }

        super.setX(iX);
    }

    @Override
    public void setY(float y) {
        // Floors like setX and stores in layer the offset from the frame's top edge. For example,
        // y 30.2 with frame.top 20 gives 30 and layer 10.
        int iY = (int) Math.floor(y);

        if (displayProperties != null) {
            displayProperties.layer = iY - displayProperties.frame.top;
        }

        super.setY(iY);
    }

}
