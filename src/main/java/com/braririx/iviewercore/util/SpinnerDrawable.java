/*
 * Draws a wrapped drawable rotated around a pivot (its center by default), stepping through
 * frameCount evenly spaced angles, one step every frameDuration milliseconds. draw takes the angle
 * from the uptime clock, so instances with the same timing show the same step. start makes the
 * drawable post itself as a Runnable that invalidates and reschedules until stop. SpinnerState
 * holds the shareable settings, so getConstantState and newDrawable can build copies with their
 * own wrapped drawable, and the Callback methods forward the wrapped drawable's requests to the
 * host with the spinner in its place.
 */
package com.braririx.iviewercore.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A basic animated spinner drawable. Rotates a wrapped drawable around its pivot in fixed steps; call
 * #setFrameCount(int) and #setFrameDuration(int) to set timing.
 */
public class SpinnerDrawable extends Drawable implements Runnable, Animatable, Drawable.Callback {

	/**
	 * checked and hasState cache whether the wrapped drawable has a ConstantState. The copy
	 * constructor sets both, since it has just used one.
	 */
	static final class SpinnerState extends ConstantState {
		private boolean checked;
		int changingConfigs;
		Drawable drawable;
		boolean relativeX;
		float pivotX;
		boolean relativeY;
		float pivotY;
		int frameCount;
		int frameDuration;
		private boolean hasState;

		/**
		 * With a source, copies the settings and clones the wrapped drawable through its
		 * ConstantState, using res when given. Without a source, every field keeps its default for
		 * the caller to fill.
		 */
		public SpinnerState(SpinnerState source, SpinnerDrawable owner, Resources res) {
			if (source != null) {
				if (res != null) {
					drawable = source.drawable.getConstantState().newDrawable(res);
				}
				else {
					drawable = source.drawable.getConstantState().newDrawable();
				}
				drawable.setCallback(owner);

				relativeX = source.relativeX;
				pivotX = source.pivotX;
				relativeY = source.relativeY;
				pivotY = source.pivotY;
				frameCount = source.frameCount;
				frameDuration = source.frameDuration;

				checked = true;
				hasState = true;
			}
		}

		public boolean hasConstantState() {
			if (!checked) {
				hasState = drawable.getConstantState() != null;
				checked = true;
			}
			return hasState;
		}

		@Override
		public int getChangingConfigurations() {
			return changingConfigs;
		}

		@Override
		public Drawable newDrawable() {
			return new SpinnerDrawable(this, null);
		}

		@Override
		public Drawable newDrawable(Resources res) {
			return new SpinnerDrawable(this, res);
		}
	}

	private final SpinnerState state;

	/** Has this Drawable's state been mutated? */
	private boolean mutated;

	private boolean running;

	private float degreesPerFrame;

	/**
	 * frameCount is drawableFrames / 71 by integer division, and frameDuration is 71 ms, so 852
	 * gives 12 frames of 30 degrees each. drawableFrames must be at least 71, because draw takes
	 * the clock modulo frameCount * frameDuration.
	 */
	public SpinnerDrawable(Resources res, int resourceId, int drawableFrames) {
		state = new SpinnerState(null, this, null);
		state.drawable = res.getDrawable(resourceId);
		state.relativeX = true;
		state.pivotX = 0.5f;
		state.relativeY = true;
		state.pivotY = 0.5f;

		final int diam = drawableFrames, drawableDiam = 71;
		setFrameCount(diam / drawableDiam);
		setFrameDuration(drawableDiam);
		configureDrawable();

		final Drawable drawable = state.drawable;
		if (drawable != null) {
			drawable.setCallback(this);
		}
	}

	private SpinnerDrawable(SpinnerState state, Resources res) {
		this.state = new SpinnerState(state, this, res);
		configureDrawable();
	}

	/**
	 * Recomputes degreesPerFrame from the copied frameCount and turns on filtering so rotated
	 * edges are smoothed.
	 */
	private void configureDrawable() {
		degreesPerFrame = 360.0f / state.frameCount;

		final Drawable drawable = state.drawable;
		if (drawable != null) {
			drawable.setFilterBitmap(true);
			if (drawable instanceof BitmapDrawable) {
				((BitmapDrawable) drawable).setAntiAlias(true);
			}
		}
	}

	/**
	 * Removing any pending callback first keeps at most one frame scheduled.
	 */
	private void scheduleNextFrame() {
		unscheduleSelf(this);
		final long nextTime = SystemClock.uptimeMillis() + state.frameDuration;
		scheduleSelf(this, nextTime);
	}

	public void setFrameCount(int frameCount) {
		state.frameCount = frameCount;
		// Updated at once, so 8 frames gives 45 degrees per step.
		this.degreesPerFrame = 360.0f / state.frameCount;
	}

	public void setFrameDuration(int millis) {
		state.frameDuration = millis;
	}

	// Drawable methods

	@Override
	public void draw(Canvas canvas) {
		final int restoreCount = canvas.save(); // save our matrix
		final SpinnerState state = this.state;
		final Drawable drawable = state.drawable;

		final Rect bounds = drawable.getBounds();
		final int w = bounds.right - bounds.left;
		final int h = bounds.bottom - bounds.top;
		final float pivotX = state.relativeX ? (w * state.pivotX) : state.pivotX;
		final float pivotY = state.relativeY ? (h * state.pivotY) : state.pivotY;

		final float frameStartDeg = degreesPerFrame;
		// Integer division picks a whole frame index. With 12 frames of 71 ms the cycle is 852 ms,
		// so uptime 1000 is 148 ms into the cycle, frame 2, 60 degrees.
		float deg = frameStartDeg * (SystemClock.uptimeMillis() % (state.frameCount * state.frameDuration) / state.frameDuration);
		// The pivot is relative to the bounds, so the bounds origin is added to get canvas
		// coordinates.
		canvas.rotate(deg, pivotX + bounds.left, pivotY + bounds.top);
		drawable.draw(canvas);

		canvas.restoreToCount(restoreCount); // restore matrix
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations()
				| state.changingConfigs
				| state.drawable.getChangingConfigurations();
	}

	@Override
	public ConstantState getConstantState() {
		if (!state.hasConstantState()) {
			return null;
		}
		// Stores the current changing configurations in the state before handing it out.
		state.changingConfigs = getChangingConfigurations();
		return state;
	}

	@Override
	public int getIntrinsicHeight() {
		return state.drawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return state.drawable.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		return state.drawable.getOpacity();
	}

	@Override
	public boolean getPadding(Rect padding) {
		return state.drawable.getPadding(padding);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Passes this instead of who, because the host knows only the spinner.
		final Callback cb = getCallback();
		if (cb != null) {
			cb.invalidateDrawable(this);
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isStateful() {
		return state.drawable.isStateful();
	}

	@Override
	public Drawable mutate() {
		// Once super.mutate returns this, the wrapped drawable is mutated, and later calls do
		// nothing.
		if (!mutated && super.mutate() == this) {
			state.drawable.mutate();
			mutated = true;
		}
		return this;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		state.drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	@Override
	public void run() {
		// Does nothing unless start was called, so a frame scheduled only by setVisible ends the
		// chain after one call.
		if (running) {
			invalidateSelf();
			scheduleNextFrame();
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		final Callback cb = getCallback();
		if (cb != null) {
			cb.scheduleDrawable(this, what, when);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		state.drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		state.drawable.setColorFilter(cf);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		final Drawable drawable = state.drawable;
		drawable.setVisible(visible, restart);

		final boolean changed = super.setVisible(visible, restart);
		// Schedules a frame when the drawable becomes visible or a restart is asked for. Hiding it
		// removes the pending frame but leaves running set, so showing it again resumes the
		// animation.
		if (visible) {
			if (changed || restart) {
				scheduleNextFrame();
			}
		}
		else {
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	public void start() {
		if (!running) {
			running = true;
			scheduleNextFrame();
		}
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(this);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		final Callback cb = getCallback();
		if (cb != null) {
			cb.unscheduleDrawable(this, what);
		}
	}
}
