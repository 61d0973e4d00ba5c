/*
 * Long-press recognizer. Its time test passes once every pointer has been held holdTime
 * milliseconds. When activated, it defers to any longer long-press still in EXPECT by posting
 * itself to run 400 ms later.
 */
package com.braririx.iviewercore.gesture;

import android.os.Handler;
import android.view.View;

import com.braririx.iviewercore.DebugUtils;

import java.util.List;

public class LongPressRecognizer
		extends TimedRecognizer {

	protected final int holdTime;

	public LongPressRecognizer( View v, int duration, int minimum, int pointers ) {
		super( v, pointers, minimum );
		this.holdTime = duration;
	}

	/**
	 * minElapsed is the shortest hold, so every pointer must reach holdTime: with holdTime 500 and
	 * holds of 620 and 480 ms this stays false.
	 */
	@Override protected boolean isWithinTimeLimit() {
		return minElapsed >= holdTime;
	}

	@Override protected void tryActivate( List<GestureRecognizer> activeList ) {
		boolean lookForDelay = false;
		for( GestureRecognizer d : activeList ) {
			if( !( d instanceof LongPressRecognizer ) ) {
				continue;
			}
			if( d.state == State.EXPECT && ( ( LongPressRecognizer ) d ).holdTime > holdTime ) {
				lookForDelay = true;
				break;
			}
		}

		// another long-press with a larger threshold is still expecting, so delay this one
		if( lookForDelay ) {
			if( DebugUtils.DEBUG ) {
				DebugUtils.logger.log(
						0,
						"LongPress recognizer delaying its action to allow for others to run %s",
						this.toString() );
			}
			Handler h = getView().getHandler();
			if( h != null ) {
				// Posting this object lets cancel() remove it again. With no handler nothing is
				// posted.
				h.postDelayed( LongPressRecognizer.this, 400 );
			}
		} else {
			run();
		}
	}
}
