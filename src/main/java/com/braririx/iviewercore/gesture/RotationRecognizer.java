/*
 * Tracks a rotation gesture (2 is passed as the required pointer count) by measuring how the angle
 * of the first tracked pointer around the gesture center changes between move events, and adds
 * each step to a running total. In EXPECT, a step must pass a larger angle before rotation starts;
 * after that, in TRACK, smaller steps are reported. Each reported step saves the current center
 * and bounds as the previous ones and calls completeRecognition. An up or cancel event while
 * tracking ends the gesture.
 */
package com.braririx.iviewercore.gesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.List;

public class RotationRecognizer extends GestureRecognizer
{
	/**
	 * Offset of the first pointer from the center at the last accepted step; each new angle is
	 * measured against it.
	 */
	private final Point previousVector = new Point();

	/**
	 * Sum of accepted steps in radians, set back to zero when the reference vector is recorded on
	 * a pointer down.
	 */
	private float totalRotation;
	private float deltaAngle;


	public RotationRecognizer(View view)
	{
		super(view, 2);
	}

	public float getRotation()
	{
		return this.totalRotation;
	}

	@Override
	public VelocityTracker getVelocityTracker()
	{
		return this.velocityTracker;
	}

	@Override
	public boolean isContinuous()
	{
		return true;
	}

	@Override
	protected void tryActivate(List<GestureRecognizer> all)
	{
		this.completeRecognition();
	}

	@Override
	protected void processEvent(MotionEvent event, List<GestureRecognizer> others)
	{
		if (this.state == State.START)
			this.state = State.TRACK;

		boolean done = false;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				this.trackPointers(event);
				this.state = State.EXPECT;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if (this.state != State.WAIT && this.pointers.size() < this.requiredPointers)
				{
					this.trackPointers(event);
					// Record initial vector
					if (this.state == State.EXPECT)
					{
						if (this.baselineSet)
						{
							Pointer pointer = this.pointers.get(0);
							this.previousVector.set(pointer.getCurrentX() - this.currentCenter.x, pointer.getCurrentY() - this.currentCenter.y);
							this.totalRotation = 0.0f;
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (this.state == State.WAIT)
					break;
				this.trackPointers(event);
				if (this.pointers.isEmpty())
					break;
				// In EXPECT without a baseline, no reference vector has been recorded yet, so
				// there is nothing to compare against.
				if (this.state != State.TRACK && (this.state != State.EXPECT || !this.baselineSet))
					break;

				// Minimum angle in radians before rotation occurs
				double minAngle = this.state == State.TRACK ? 0.0523598776 : 0.174532925;

				// Get vector from center of gesture to pointer
				Pointer pointer = this.pointers.get(0);
				int currentX = pointer.getCurrentX() - this.currentCenter.x;
				int currentY = pointer.getCurrentY() - this.currentCenter.y;

				// Find change in angle
				double angle = Math.atan2(currentY, currentX) - Math.atan2(this.previousVector.y, this.previousVector.x);
				// Back into (-pi, pi] where the pointer crosses the +-pi line
				if (angle > Math.PI)
					angle -= 2 * Math.PI;
				else if (angle <= -Math.PI)
					angle += 2 * Math.PI;
				// The thresholds are 10 degrees in EXPECT and 3 degrees in TRACK. For example, a
				// 0.2 rad step in EXPECT passes 0.1745 and is added to the total.
				if (Math.abs(angle) > minAngle)
				{
					this.previousVector.set(currentX, currentY);
					this.deltaAngle = (float) angle;
					this.totalRotation += this.deltaAngle;
					done = true;
					if (this.state == State.EXPECT)
					{
						// Transition from EXPECT -> START (becomes TRACK on the next event)
						this.state = State.START;
						done = false;
					}
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				if (this.state != State.WAIT)
					this.trackPointers(event);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (this.state == State.WAIT)
					break;
				this.trackPointers(event);
				if (this.state == State.TRACK)
				{
					this.state = State.END;
					done = true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if (this.state == State.TRACK)
				{
					this.state = State.END;
					done = true;
				}
				break;
			}
		}

		if (done)
		{
			this.prevCenter.set(this.currentCenter.x, this.currentCenter.y);
			this.prevBounds.set(this.currentBounds);
			this.completeRecognition();
		}
	}

}
