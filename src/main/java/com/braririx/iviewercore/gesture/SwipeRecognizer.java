package com.braririx.iviewercore.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;

import java.util.List;

/**
 * Discrete swipe. A direction is fixed once the center moves 50 density units from where all
 * pointers were down. An expectedDirection of -1 accepts any direction.
 */
public class SwipeRecognizer extends GestureRecognizer
{
	protected final int expectedDirection;
	/** -1 while undecided; otherwise 0 = left, 1 = right, 2 = up, 3 = down */
	protected int direction;

	public SwipeRecognizer(View view, int pointerCount, int direction)
	{
		super(view, pointerCount);
		this.expectedDirection = direction;
	}

	@Override
	public boolean isContinuous()
	{
		return false;
	}

	@Override
	public String toString()
	{
		if (DebugUtils.DEBUG)
			return String.format("%s phase=%s pointers down=%d touches=%d", SwipeRecognizer.class.getSimpleName(), this.state.toString(), this.pointers.size(),
					this.requiredPointers);
		else
			return super.toString();
	}

	@Override
	protected void tryActivate(List<GestureRecognizer> all)
	{
		// Swipes never activate through this path; they always fail here.
		this.failRecognition();
	}

	@Override
	protected void processEvent(MotionEvent event, List<GestureRecognizer> others)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				this.trackPointers(event);
				this.state = State.EXPECT;
				this.direction = -1;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				if (this.state == State.EXPECT && this.direction == -1)
				{
					// Pointer lifted before finishing swipe; ignore gesture
					this.cancel();
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if (this.state == State.EXPECT)
				{
					// A set baseline means the required pointers are already down, so any extra
					// pointer cancels.
					if (this.baselineSet)
					{
						// Too many touches for a swipe; ignore gesture
						this.cancel();
					}
					else
					{
						// startCenter is taken at the moment the baseline becomes set, so
						// displacement counts from full contact.
						this.trackPointers(event);

						// If baseline just set, update the start bounds
						if (this.baselineSet)
							this.startCenter.set(this.currentCenter.x, this.currentCenter.y);
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (this.state != State.EXPECT || !this.baselineSet)
					break;
				/*
				 * Calculate displacement from start position, and allow for a
				 * swipe in the requested direction
				 */
				trackPointers(event);
				// Once set, direction is not cleared by later moves that fall back under the
				// threshold.
				int dx = this.currentCenter.x - this.startCenter.x;
				int dy = this.currentCenter.y - this.startCenter.y;
				// With density 2.0 the threshold is 100 px. Horizontal checks come first, so a
				// diagonal past both thresholds gives left or right.
				int threshold = (int) (this.density * 50.0F);
				// Determine if event meets criteria for swipe and assign
				// direction (this is effectively a preview; landing isn't over
				// yet)
				if ((expectedDirection == -1 || expectedDirection == 0) && dx < -threshold)
					direction = 0;
				else if ((expectedDirection == -1 || expectedDirection == 1) && dx > threshold)
					direction = 1;
				else if ((expectedDirection == -1 || expectedDirection == 2) && dy < -threshold)
					direction = 2;
				else if ((expectedDirection == -1 || expectedDirection == 3) && dy > threshold)
					direction = 3;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// If direction was calculated at some point while moving,
				// promote the gesture
				if (direction != -1)
				{
					this.trackPointers(event);
					this.state = State.RECOGNIZED;
				}
				else
				{
					// Failed to reach sufficient displacement for a swipe
					this.cancel();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				break;
			}
		}
	}

	@Override
	protected void reset()
	{
		super.reset();
		// Without a direction, an UP with no qualifying move cancels.
		this.direction = -1;
	}
}
