/*
 * Mirrors an element model on an Android view. It listens to the model's property changes and
 * keeps the frame, alpha, scale, rotations and theme it last applied in a FrameSnapshot, which it
 * pushes onto the view. Events that arrive off the main thread are posted back to it. Frame,
 * scale, alpha and rotation changes go to the project's animation manager, or are applied at once
 * when it declines them. Attaching to a window wires up gestures, reapplies the snapshot and
 * subscribes to "imageLoaded" while the theme names a background or border image; detaching
 * removes the gestures, that subscription and the cached background drawable.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.assets.AssetsCache.CacheEntry;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.events.PropertyChangeTask;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * View that visually represents an element model.
 * 
 * Observes the model's properties and applies its frame, alpha, scale, rotation and theme,
 * draws the theme's background and redraws when a theme image has been loaded.
 */
public class ModelView extends View implements PropertyChangeListener, ModelHolder {
	/**
	 * Built lazily in onDraw from the applied theme, and dropped on a theme change or detach so
	 * that it is rebuilt for the current theme.
	 */
	protected Drawable background;
	/**
	 * Values last applied to this view; null exactly when no model is set, and the overridden
	 * setters write into it before calling the platform setter.
	 */
	protected FrameSnapshot displayProperties;
	protected com.braririx.iviewercore.element.Element2 model;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; it gates image requests,
	 * applyDisplayState and the invalidation done by setTheme.
	 */
	protected boolean attached;
	/**
	 * Set on detach and never cleared, so every later attach replays the model's current value.
	 */
	protected boolean wasDetached;
	/**
	 * True while this view is registered for "imageLoaded"; it stops requestImage from registering
	 * twice and tells releaseImage there is something to remove.
	 */
	protected boolean imageRequested;

	/**
	 * setModel runs here, so the listener registration, snapshot and theme exist before the view
	 * is attached.
	 */
	public ModelView(final Context context, final com.braririx.iviewercore.element.Element2 model) {
		super(context);
		setModel(model);
	}

	/**
	 * Creates the view matching the type of the given element model.
	 */
	public static View create(final Context context, final com.braririx.iviewercore.element.Element2 model) {
		// The checks run in order and the first match wins; a model matching none of them gets a
		// plain ModelView.
		if (model instanceof com.braririx.iviewercore.element.ImageElement) {
			return new ImageElementView(context, model);
		} 
		if (model instanceof com.braririx.iviewercore.element.Label) {
			return new TextElementView(context, model);
		} 
		if (model instanceof com.braririx.iviewercore.element.Button) {
			return new ButtonElementView(context, model);
		} 
		if (model instanceof com.braririx.iviewercore.element.Slider) {
			return new SliderView(context, model);
		} 
		if (model instanceof com.braririx.iviewercore.element.Gauge) {
			return new ThemedImageView(context, model);
		}
		if (model instanceof com.braririx.iviewercore.element.ListComponent) {
			return new ListWidget(context, model);
		}  			
		if (model instanceof com.braririx.iviewercore.element.InputElement) {
			return new TextFieldView(context, model);
		} 
		if (model instanceof com.braririx.iviewercore.element.WebElement) {
			return new WebWidget(context, model);
		}
		if (model instanceof com.braririx.iviewercore.element.Video) {
			return new VideoElementView(context, model);
		}
		return new ModelView(context, model);
	}

	@Override
	public void attachModel() {
		// Refreshes the snapshot from the model, and does nothing when either one is missing.
		final com.braririx.iviewercore.element.Element2 model = this.model;
		final FrameSnapshot props = displayProperties;
		if ((props != null) && (model != null)) {
			props.capture(model);
		}
	}
	
	/**
	 * Returns true and posts an invalidate (postInvalidate may be called from any thread) only
	 * when the loaded path equals the theme's background or border path; e.g. background "a.png"
	 * and loaded "a.png" gives a redraw.
	 */
	protected boolean updateForImage(final String assetPath, final Theme theme) {
		if ((assetPath == null) || (theme == null)) {
			return false;
		}
		boolean redraw = false;
		
		final String bgPath = theme.getBackgroundImageUrl();
		final String borderPath = theme.getBorderImageUrl();
		if (((bgPath != null) && assetPath.equals(bgPath)) || ((borderPath != null) && assetPath.equals(borderPath))) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(5, "Based on %s image received, will update %s", assetPath, toString());
			}
			redraw = true;
			postInvalidate();
		}
		return redraw;
	}


	/**
	 * Expects the view to be detached already, with no background and no image subscription;
	 * clearing the model unregisters the listener and drops the snapshot, and then any remaining
	 * notification observers go.
	 */
	protected void release() {
		if (DebugUtils.DEBUG) {
			DebugUtils.checkAssertion(!this.attached);
			DebugUtils.checkAssertion(this.background == null);
			DebugUtils.checkAssertion(!this.imageRequested);
		}		
		
		/* Detach the model from this view. */
		this.setModel(null);
		NotificationCenter.removeObservers(this);
	}
	
	/**
	 * Ignored without a model or a project, since unscaling and animations need the project.
	 */
	protected void onModelPropertyChanged(final PropertyChangeEvent event) {
		final com.braririx.iviewercore.element.Element2 model = this.model;
		if (model == null) {
			return;
		}
		
		final Project project = model.getProject();
		if (project == null) {
			return;
		}

		final String name = event.getPropertyName();
		final Object value = event.getNewValue();
		
		boolean requireLayout = false;
		// "value" events are accepted from any source; subclasses override onValueChanged to
		// decide whether a redraw is needed.
		if (name.equals("value")) {
			requireLayout = onValueChanged(event.getSource(), (String) value);
		} else if (event.getSource() == model) {
			if (name.equals("theme")) {
				requireLayout = onThemeChanged((Theme) value);
			}
			else if (name.equals("frame")) {
				// The project unscales both frames before they are animated or applied; when
				// queueRectAnimation returns false, the new frame is applied directly.
				final Rect oldFrame = project.unscaleRect((Rect) event.getOldValue());
				final Rect newFrame = project.unscaleRect((Rect) value);
				if (!project.getAnimationManager().queueRectAnimation(this, model, "frame", oldFrame, newFrame)) {
					requireLayout = applyFrame(newFrame, false);
				}
			}
			else if (name.equals("scale")) {
				// The new value is unboxed and so must be a non-null Float; the old value stays
				// boxed when it is passed to the animation manager.
				final float newScale = (Float) value;
				final Float oldScale = (Float) event.getOldValue();
				if (!project.getAnimationManager().queueFloatAnimation(this, model, "scale", oldScale, newScale)) {
					setScale(newScale);
				}
			}
			else if (name.equals("alpha")) {
				final float newAlpha = (Float) value;
				final Float oldAlpha = (Float) event.getOldValue();
				if (!project.getAnimationManager().queueFloatAnimation(this, model, "alpha", oldAlpha, newAlpha)) {
					setAlpha(newAlpha);
				}
			}
			else if (name.equals("xrotation")) {
				final float newRotation = (Float) value;
				final Float oldRotation = (Float) event.getOldValue();
				// Animated property names follow the View's names (rotationX, rotationY,
				// rotation), while the model's events use xrotation, yrotation and zrotation.
				if (!project.getAnimationManager().queueFloatAnimation(this, model, "rotationX", oldRotation, newRotation)) {
					setRotationX(newRotation);
				}
			}
			else if (name.equals("yrotation")) {
				final float newRotation = (Float) value;
				final Float oldRotation = (Float) event.getOldValue();
				if (!project.getAnimationManager().queueFloatAnimation(this, model, "rotationY", oldRotation, newRotation)) {
					setRotationY(newRotation);
				}
			}
			else if (name.equals("zrotation")) {
				final float newRotation = (Float) value;
				final Float oldRotation = (Float) event.getOldValue();
				if (!project.getAnimationManager().queueFloatAnimation(this, model, "rotation", oldRotation, newRotation)) {
					setRotation(newRotation);
				}
			}
		}
		
		// Only a directly applied frame or a true result from onValueChanged invalidates here;
		// onThemeChanged returns false because setTheme invalidates by itself when attached.
		if (requireLayout) {
			invalidate();
		}
	}
	
	/**
	 * The base view asks for a redraw on every value change.
	 */
	protected boolean onValueChanged(final Object source, final String newValue) {
		return true;
	}
	
	/**
	 * A missing main looper counts as being on the main thread.
	 */
	protected boolean isMainThread() {
		final Looper mainLooper = Looper.getMainLooper();
		return (mainLooper == null) || (mainLooper.getThread() == Thread.currentThread());
	}
	
	/**
	 * Records the frame in the snapshot, then measures and lays the view out at exactly that rect
	 * in parent coordinates. It returns true only when justRecord is false, which makes
	 * onModelPropertyChanged invalidate.
	 */
	protected boolean applyFrame(final Rect frame, final boolean justRecord) {
		
		if (DebugUtils.DEBUG && !justRecord) {
			DebugUtils.logger.log(1, "%s %s changes frame to %s", getClass().getName(), this.model.getJoinName(), frame.toString());
		}
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.frame.set(frame);
		}	
		
		forceLayout();
		// Measures with an unspecified, zero-sized spec, since the layout call that follows fixes
		// the bounds from the frame.
		measure(0, 0);
		layout(frame.left, frame.top, frame.right, frame.bottom);
		
		return !justRecord;
	}
	
	/**
	 * Returns null when there is no model or no project.
	 */
	protected DisplayController getDisplayController() {
		final com.braririx.iviewercore.element.Element2 model = this.model;
		if (model == null) {
			return null;
		}
		final Project proj = model.getProject();
		if (proj == null) {
			return null;
		}
		return proj.getDisplayController();
	}

	@Override
	public FrameSnapshot getDisplayProperties() {
		return this.displayProperties;
	}
	
	/**
	 * Keeps the layout frame's size but moves it to the origin for local drawing: (10,20,110,70)
	 * becomes (0,0,100,50).
	 */
	public Rect getDrawFrameCopy() {
		final Rect r = new Rect(getLayoutFrame());
		r.offset(-r.left, -r.top);
		return r;
	}
	
	public Rect getLayoutFrame() {
		final FrameSnapshot props = this.displayProperties;
		// With no snapshot a new empty Rect is returned; otherwise the snapshot's own Rect, so
		// changing it changes the recorded frame.
		return (props == null) ? new Rect() : props.frame;
	}

	/** The model, typed as the caller needs it (SliderView takes its Slider). */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends com.braririx.iviewercore.element.Element2> T getModel() {
		return (T) this.model;
	}
	
	public Theme getTheme() {
		final FrameSnapshot props = this.displayProperties;
		return (props == null) ? null : props.theme;
	}
	
	/**
	 * Reads the theme from the model, whereas getTheme returns the theme last applied to this
	 * view.
	 */
	protected Theme getThemeForCurrentState() {
		final com.braririx.iviewercore.element.Element2 model = this.model;
		return (model == null) ? null : model.getTheme();
	}
	
	/**
	 * One callback is shared by every view; it treats the notification's sender as the ModelView
	 * to update, and it unsubscribes that view once its applied theme names no image.
	 */
	private static final NotificationRunnable imageLoadedCallback = new NotificationRunnable() {
		@Override
		public void run() {
			final Notification notify = this.notification;
			final ModelView sender = (ModelView) notify.getSender();
			sender.handleImageResult(notify);
			if (!sender.hasThemeImage()) {
				/* The theme no longer uses images, so stop observing image loads. */
				sender.releaseImage();
			}
		}
	};
	
	/**
	 * The payload is cast to a cache entry, and its source path is matched against the applied
	 * theme.
	 */
	protected void handleImageResult(final Notification notification) {
		final CacheEntry entry = (CacheEntry) notification.getPayload();
		updateForImage(entry.getSourcePath(), getTheme());
	}
	
	protected boolean onThemeChanged(final Theme newTheme) {
		setTheme(newTheme);
		return false;
	}
	
	protected boolean hasThemeImage() {
		final Theme theme = getTheme();
		if (theme == null) {
			return false;
		}
		final String bg = theme.getBackgroundImageUrl();
		final String border = theme.getBorderImageUrl();
		return ((bg != null) || (border != null));
	}
	
	/**
	 * Subscribes only when attached, not yet subscribed and the theme names an image; in every
	 * other case it does nothing, so attach and setTheme can both call it.
	 */
	protected void requestImage() {
		if (!this.attached) {
			return;
		}
		if (this.imageRequested) {
			return;
		}
		if (hasThemeImage()) {
			this.imageRequested = true;
			NotificationCenter.addObserver("imageLoaded", null, this, imageLoadedCallback);
		}
	}
	
	protected void releaseImage() {
		if (this.imageRequested) {
			NotificationCenter.removeObserversByName("imageLoaded", this);
			this.imageRequested = false;
		}
	}
	
	/**
	 * Pushes the snapshot onto the view only while attached; the alpha and rotation setters route
	 * back through the overrides and write the same values into the snapshot again.
	 */
	protected void applyDisplayState() {
		if (!this.attached) {
			return;
		}
		final FrameSnapshot props = this.displayProperties;
		setAlpha(props.alpha);
		setScaleX(props.scale);
		setScaleY(props.scale);
		setRotation(props.zRotation);
		setRotationX(props.xRotation);
		setRotationY(props.yRotation);
	}
	
	@Override
	protected void onAttachedToWindow() {
		this.attached = true;
		final com.braririx.iviewercore.element.Element2 model = this.model;
		if ((model != null) && model.hasGestures()) {
			final DisplayController display = getDisplayController();
			if (display != null) {
				display.attachGestures(this, model.getGestures());
			}
		}
		super.onAttachedToWindow();
		final Theme theme = getThemeForCurrentState();
		if (theme != null) {
			setBackgroundColor(theme.getBackgroundColor());
		}
		attachModel();
		applyDisplayState();
		requestImage();
		
		// After an earlier detach, a made-up "value" event carries the model's current value
		// through the normal change path, so subclasses refresh what they show.
		if ((model != null) && this.wasDetached) {
			final PropertyChangeEvent event = new PropertyChangeEvent(model, "value", null, model.getValue());
			onModelPropertyChanged(event);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// attached is cleared first, so applyDisplayState below does nothing and no new image
		// subscription can be made.
		this.attached = false;
		this.wasDetached = true;
		final com.braririx.iviewercore.element.Element2 model = this.model;
		if ((model != null) && model.hasGestures()) {
			final DisplayController display = getDisplayController();
			if (display != null) {
				display.detachGestures(this);
			}
		}
		applyDisplayState();
		releaseImage();
		// Clearing the callback and unscheduling frees the drawable from this view; onDraw builds
		// a new one when it next draws.
		if (this.background != null) {
			this.background.setCallback(null);
			unscheduleDrawable(this.background);
			this.background = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		// Nothing is drawn without an applied theme; a non-null theme also means the snapshot
		// exists.
		if (getTheme() == null) {
			return;
		}
		
		// Built once at the origin-based frame size and reused until a theme change or detach.
		if ((this.background == null) && (this.displayProperties != null)) {
			this.background = this.displayProperties.theme.createBackgroundDrawable(this, getDrawFrameCopy());
		}
		
		if (this.background != null) {
			this.background.draw(canvas);
		}
		
		/* Outline the element's frame when the project supplies a paint for it */
		
		final Paint bbox = this.model.getProject().getFramePaint();
		// The outline is drawn only for elements that are not inside a parent list.
		if ((bbox != null) && (this.model.getParentList() == null)) {
			final Rect rect = getDrawFrameCopy();
			rect.offset(-rect.left, -rect.top);
			canvas.drawRect(rect, bbox);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			if (DebugUtils.DEBUG) {
				DebugUtils.checkAssertion(this.model != null);
			}
			// Views that are almost transparent (alpha at most 0.01) decline touches; clickable
			// models consume every event, and the rest fall back to default handling.
			if (props.alpha <= 0.01f) {
				return false;
			}
			final com.braririx.iviewercore.element.Element2 xe = this.model;			
			if ((xe != null) && xe.isClickable()) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Change events may arrive on any thread; off the main thread they are posted to the
		// view's handler, and they are dropped when getHandler returns null because the view is
		// not attached.
		if (isMainThread()) {
			onModelPropertyChanged(event);
		} else if (getHandler() != null) {
			post(new PropertyChangeTask(event) {
				@Override
				public void run() {
					onModelPropertyChanged(event);						
				}
			});
		}
	}
	
	/**
	 * Records the alpha in the display properties and applies it to the view.
	 */
	@Override
	public void setAlpha(final float alpha) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.alpha = alpha;
		}
		super.setAlpha(alpha);
	}
	
	/**
	 * Invokes the applyFrame function to set the new intended frame.
	 * 
	 * @param r The new intended frame (Rectangle)
	 */
	public void setFrame(final Rect r) {
		// Records the frame and lays it out, but asks for no invalidation.
		applyFrame(r, true);
	}
	
	/**
	 * Toggles gestures on the project's display controller as a whole, not only for this view.
	 */
	public void setGestureRecognizersEnabled(final boolean value) {
		final com.braririx.iviewercore.element.Element2 model = this.model;
		if (model == null) {
			return;
		}
		final Project proj = model.getProject();
		if (proj == null) {
			return;
		}
		
		final DisplayController display = proj.getDisplayController();
		if (display != null) {
			display.setGesturesEnabled(value);
		}
	}

	/**
	 * Sets the specified model element.
	 * 
	 * @param xe The specified model element.
	 */
	@Override
	public void setModel(final com.braririx.iviewercore.element.Element2 xe) {
		// Must run on the main thread; the listener moves from the old model to the new one, so
		// only the current model notifies this view.
		if (DebugUtils.DEBUG) {
			DebugUtils.checkAssertion(isMainThread());
		}
		if (this.model != null) {
			PropertyChangeBroadcaster broadcaster = this.model.getKvo();
			if (broadcaster != null) {
				broadcaster.removeListener(this);
			}
		}
		this.model = xe;
		if (this.model != null) {
			PropertyChangeBroadcaster broadcaster = this.model.getKvo();
			if (broadcaster != null) {
				broadcaster.addListener(this);
			}
			// A fresh snapshot is taken from the new model, then setTheme applies the model's
			// theme to it.
			this.displayProperties = new FrameSnapshot(xe);
			setTheme(getThemeForCurrentState());
		} else {
			// setTheme(null) returns at once here because the model is already null; the snapshot
			// is simply dropped.
			this.displayProperties = null;
			setTheme(null);
		}
		
		// applyDisplayState does nothing until attached, as during construction.
		applyDisplayState();
		requestLayout();
		invalidate();
	}
	
	@Override
	public void setRotation(final float rotation) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.zRotation = rotation;
		}
		super.setRotation(rotation);
	}
	
	@Override
	public void setRotationX(final float rotation) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.xRotation = rotation;
		}
		super.setRotationX(rotation);
	}
	
	@Override
	public void setRotationY(final float rotation) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.yRotation = rotation;
		}
		super.setRotationY(rotation);
	}
	
	/**
	 * Uniform scale: the same factor is recorded once and set on both axes.
	 */
	public void setScale(final float scale) {
		final FrameSnapshot props = this.displayProperties;
		if (props != null) {
			props.scale = scale;
		}
		setScaleX(scale);
		setScaleY(scale);
	}
	
	/**
	 * Needs both a model and a snapshot. It discards the old drawable and image subscription,
	 * stores the theme, sets the background colour when attached or clears the background when
	 * there is no theme, then invalidates and requests images for the new theme.
	 */
	public void setTheme(final Theme theme) {
		final com.braririx.iviewercore.element.Element2 model = this.model;
		final FrameSnapshot props = this.displayProperties;
		
		if (model == null) {
			return;
		}
		
		if (DebugUtils.DEBUG) {
			DebugUtils.checkAssertion(props != null);
		}
		if (props == null) {
			return;
		}
		
		if (this.background != null) {
			this.background.setCallback(null);
			unscheduleDrawable(this.background);
			this.background = null;
		}

		releaseImage();
		props.theme = theme;
		if (theme != null) {
			if (this.attached) {
				setBackgroundColor(theme.getBackgroundColor());
			}
		} else {
			setBackgroundDrawable(null);
		}
		if (this.attached) {
			invalidate();
		}
		requestImage();
	}

}
