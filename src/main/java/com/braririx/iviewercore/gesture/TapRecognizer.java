/*
 * Recognizer for a touch that moves with a fixed pointer count. DOWN puts it in EXPECT, and moving
 * the pointers' center more than 10 density-scaled pixels from prevCenter moves it to START; the
 * next event turns that into TRACK. While tracking, each further move past that distance is
 * reported through completeRecognition, and so is the final UP or CANCEL, as END. A finger beyond
 * requiredPointers cancels it.
 */
package com.braririx.iviewercore.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class TapRecognizer
		extends GestureRecognizer {

	public TapRecognizer( View v, int pointers ) {
		super( v, pointers );
	}

	@Override protected void tryActivate( List<GestureRecognizer> activeList ) {
		completeRecognition();
	}

	@Override protected void processEvent( MotionEvent event, List<GestureRecognizer> activeList ) {
		boolean processed = false;
		if( this.state == GestureRecognizer.State.START ) {
			this.state = GestureRecognizer.State.TRACK;
		}

		int action = event.getActionMasked();
		switch( action ) {
			case MotionEvent.ACTION_DOWN: {
				trackPointers( event );
				state = GestureRecognizer.State.EXPECT;
			}
			break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				// if this gesture has not progressed normally, it cannot recover mid-flight
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}
				trackPointers( event );
				if( pointers.size() > requiredPointers ) {
					cancel();
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				// if this gesture has not progressed normally, it cannot recover mid-flight
				if( state == GestureRecognizer.State.WAIT || !baselineSet ) {
					break;
				}
				trackPointers( event );

				final State expectState = State.EXPECT;
				// With density 2 the limit is 20 px: a center move of 12 across and 16 down is
				// exactly 20, not more, so nothing happens.
				final float racquetLength = 10 * density;
				int dx = prevCenter.x - currentCenter.x;
				dx = dx * dx;
				int dy = prevCenter.y - currentCenter.y;
				dy = dy * dy;
				// moved far enough since the last report: start, or report the move while tracking
				if( ( float ) Math.sqrt( dx + dy ) > racquetLength ) {
					if( state == expectState ) {
						state = GestureRecognizer.State.START;
					} else {
						processed = true;
					}
				}
			}
			break;

			case MotionEvent.ACTION_POINTER_UP: {
				// not while blocked or gesture will break
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}
				trackPointers( event );

				// A lifted finger shifts the center; moving prevCenter along with it keeps that
				// jump from counting as movement.
				prevCenter.set( currentCenter.x, currentCenter.y );
			}
			break;

			case MotionEvent.ACTION_CANCEL: {
				if( state == GestureRecognizer.State.TRACK ) {
					state = GestureRecognizer.State.END;
					processed = true;
				}
			}
			break;

			case MotionEvent.ACTION_UP: {
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}
				trackPointers( event );
				if( state == GestureRecognizer.State.TRACK ) {
					state = GestureRecognizer.State.END;
					processed = true;
				}
			}
			break;
		}

		if( processed ) {
			prevCenter.set( currentCenter.x, currentCenter.y );
			prevBounds.set( currentBounds );
			completeRecognition();
		}
	}

	@Override public boolean isContinuous() {
		return true;
	}

	@Override protected boolean usesVelocity() {
		return true;
	}
}
