package com.braririx.iviewercore.gesture;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;

import java.util.List;

/**
 * Counts taps made with requiredPointers pointers. A tap must finish within the time limit, and
 * each following DOWN must come within 400 ms of the previous DOWN.
 */
public class TimedRecognizer extends GestureRecognizer
{
	protected final int requiredTaps;

	private static final int MAX_INTERVAL_MILLIS = 400;

	protected long lastTapMillis;
	protected int tapsSeen;

	public TimedRecognizer(View view, int pointers, int taps)
	{
		super(view, pointers);
		this.requiredTaps = taps;
	}

	/**
	 * Subclasses can override to define minimum or maximum hold time.
	 */
	protected boolean isWithinTimeLimit()
	{
		// maxElapsed comes from the superclass. A tap passes only while it is under 500.
		return this.maxElapsed < 500L;
	}

	@Override
	public void cancel()
	{
		super.cancel();
		// Clearing the count and timestamp makes the next DOWN start a fresh sequence.
		this.tapsSeen = 0;
		this.lastTapMillis = 0L;
	}

	@Override
	public boolean isContinuous()
	{
		return false;
	}

	@Override
	protected void failRecognition()
	{
		super.failRecognition();
		this.tapsSeen = 0;
		this.lastTapMillis = 0L;
	}

	@Override
	public String toString()
	{
		if (DebugUtils.DEBUG)
			return String.format("%s phase=%s lastTapMillis=%d pointers down=%d tapsSeen=%d (touches=%d reqTaps=%d)", getClass().getSimpleName(),
					this.state.toString(), this.lastTapMillis, this.pointers.size(), this.tapsSeen, this.requiredPointers, this.requiredTaps);
		else
			return super.toString();
	}

	@Override
	protected void tryActivate(List<GestureRecognizer> all)
	{
		// We have been recognized. If there is another recognizer running that
		// needs more taps (ie. double-tap),
		// delay activation for a bit and let the other one run
		boolean anotherTapperExists = false;
		// Only recognizers still in EXPECT that need more taps than this one defer it. For
		// example, a single tap waits while a double tap is pending.
		for (GestureRecognizer r : all)
		{
			if (r instanceof TimedRecognizer && r.state == State.EXPECT)
			{
				TimedRecognizer tr = (TimedRecognizer) r;
				if (tr.requiredTaps > this.requiredTaps)
				{
					anotherTapperExists = true;
					break;
				}
			}
		}
		if (anotherTapperExists)
		{
			if (DebugUtils.DEBUG)
				DebugUtils.logger.log(0, "Tap recognizer delaying its action to allow for others to run %s", this.toString());
			// run() is posted one tap interval later. With no handler, nothing is posted and no
			// activation happens here.
			Handler h = this.getView().getHandler();
			if (h != null)
				h.postDelayed(this, MAX_INTERVAL_MILLIS);
		}
		else
		{
			// Activate immediately
			this.run();
		}
	}

	@Override
	protected void processEvent(MotionEvent event, List<GestureRecognizer> others)
	{
		event.getActionMasked();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				long now = System.currentTimeMillis();

				// The interval is measured DOWN to DOWN. For example, DOWNs at 0 and 350 ms
				// continue, while 0 and 450 ms cancel and the later DOWN starts a fresh sequence.
				// A DOWN after all taps are seen also cancels, and is not tracked, so that a
				// recognizer needing more taps, which this one waits for, takes the gesture alone.
				if (this.state == State.EXPECT || this.state == State.RECOGNIZED)
				{
					// We are waiting for another tap
					if (this.tapsSeen != this.requiredTaps && now - this.lastTapMillis <= MAX_INTERVAL_MILLIS)
					{
						// This is another tap within the interval; allow it to
						// continue
					}
					else
					{
						// This tap is too far away from the last one; throw out
						// the gesture
						boolean allTapsSeen = this.tapsSeen == this.requiredTaps;
						this.cancel();
						if (allTapsSeen)
							break;
					}
				}

				this.lastTapMillis = now;
				this.trackPointers(event);
				this.state = State.EXPECT;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if (this.state == State.WAIT)
					break;

				if (this.pointers.size() < this.requiredPointers)
				{
					// Touches can come in anywhere for a tap, so add it.
					this.trackPointers(event);
				}
				else
				{
					// Too many touches for a tap; fail
					this.cancel();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (this.state == State.WAIT)
					break;

				this.trackPointers(event);

				// Check all displacements of connected pointers
				for (Pointer p : this.pointers)
				{
					final int displacement = p.getDistance();
					// With density 1.5, any pointer moving more than 30 px cancels the tap.
					if (displacement > (int) (this.density * 20.0F))
					{
						// Too much movement for a tap
						this.cancel();
						break;
					}
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				// If we have a baseline set, that means this pointer was tracked, so continue
				if (this.state == State.WAIT)
					break;

				this.trackPointers(event);
				// A pointer lifted before all required pointers were down cancels the tap.
				if (!this.baselineSet)
					this.cancel();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (this.state == State.WAIT)
					break;

				this.trackPointers(event);
				if (this.baselineSet && this.isWithinTimeLimit())
				{
					if (DebugUtils.DEBUG)
						DebugUtils.logger.log(0, "TAP: minPointerTrackedMillis=%d maxPointerTrackMillis=%d expectedTouchesSeen=%b tapsSeen=%d requiredTaps=%d",
								this.minElapsed, this.maxElapsed, this.baselineSet, this.tapsSeen, this.requiredTaps);
					this.tapsSeen++;
					if (this.tapsSeen == this.requiredTaps)
						this.state = State.RECOGNIZED;
					else
					{
						// Reset so we track pointers again for the next tap
						this.reset();
						// EXPECT is set after reset so the next DOWN is checked against the
						// interval.
						this.state = State.EXPECT;
					}
				}
				else
				{
					this.reset();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				break;
			}
		}
	}

}
