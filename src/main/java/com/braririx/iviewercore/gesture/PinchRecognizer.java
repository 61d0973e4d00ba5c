package com.braririx.iviewercore.gesture;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class PinchRecognizer
		extends GestureRecognizer {

	private float startDistance;
	private boolean pinchIn;
	private float lastDistance;
	private float currentDistance;

	public PinchRecognizer( View v, int pointers ) {
		super( v, pointers );
	}

	public float getStartDistance() {
		return startDistance;
	}

	/**
	 * Current spread over start spread: 100 px growing to 150 px gives 1.5.
	 */
	public float getScale() {
		return currentDistance / startDistance;
	}

	public boolean isPinchIn() {
		return pinchIn;
	}

	@Override protected void tryActivate( List<GestureRecognizer> activeList ) {
		// Cleared so the activation report carries no direction from a previous gesture.
		pinchIn = false;
		completeRecognition();
	}

	@Override protected void processEvent( MotionEvent event, List<GestureRecognizer> activeList ) {
		boolean processed = false;
		if( state == GestureRecognizer.State.START ) {
			state = GestureRecognizer.State.TRACK;
		}

		int action = event.getActionMasked();
		switch( action ) {
			case MotionEvent.ACTION_DOWN: {
				// watch for pointer changes
				trackPointers( event );
				// move to expect state
				state = GestureRecognizer.State.EXPECT;
			}
			break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				// if this gesture has not progressed normally, it cannot recover mid-flight
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}
				// Fingers beyond the required count are ignored rather than cancelling.
				if( pointers.size() >= requiredPointers ) {
					break;
				}

				// watch for pointer changes
				trackPointers( event );
				// once all pointers are down, the start distance can be measured
				if( state == GestureRecognizer.State.EXPECT && baselineSet ) {
					// The spread is the diagonal of the pointer bounds: 60 by 80 gives 100.
					startDistance =
							( float ) Math.sqrt( startBounds.width() * startBounds.width() + startBounds.height()
									* startBounds.height() );
					// avoid dividing by zero in getScale()
					if( startDistance == 0 ) {
						startDistance = 0.0001f;
					}
					lastDistance = startDistance;
				}
			}
			break;

			case MotionEvent.ACTION_UP: {
				// can't ignore, advance to sentinel end state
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

			case MotionEvent.ACTION_POINTER_UP: {
				// if this gesture has not progressed normally, it cannot recover mid-flight
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}
				// watch for pointer changes but no other action required
				trackPointers( event );
			}
			break;

			case MotionEvent.ACTION_CANCEL: {
				if( state == GestureRecognizer.State.TRACK ) {
					state = GestureRecognizer.State.END;
					processed = true;
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				if( state == GestureRecognizer.State.WAIT ) {
					break;
				}

				// watch for position or pointer changes (we may not make it out of the expect state)
				trackPointers( event );

				currentDistance =
						( float ) Math.sqrt( currentBounds.width() * currentBounds.width() + currentBounds.height() * currentBounds.height() );

				if( state == GestureRecognizer.State.TRACK ) {
					// report when the distance or the center changed enough since the last report
					if( Math.abs( currentDistance - lastDistance ) > scaleSlop ) {
						processed = true;
					} else {
						int dx = prevCenter.x - currentCenter.x;
						dx = dx * dx;
						int dy = prevCenter.y - currentCenter.y;
						dy = dy * dy;
						if( ( float ) Math.sqrt( dx + dy ) > touchSlop ) {
							processed = true;
						}
					}
				} else if( state == GestureRecognizer.State.EXPECT && baselineSet ) {
					boolean changedScale = false;
					// In EXPECT, a spread change above touchSlop starts the pinch. A larger center
					// shift without one only reports a move.
					if( Math.abs( currentDistance - startDistance ) > touchSlop ) {
						changedScale = true;
					}

					if( changedScale ) {
						state = GestureRecognizer.State.START;
					} else {
						// the center moved without a scale change: report the move
						int dx = startCenter.x - currentCenter.x;
						dx = dx * dx;
						int dy = startCenter.y - currentCenter.y;
						dy = dy * dy;
						if( ( float ) Math.sqrt( dx + dy ) > touchSlop ) {
							processed = true;
						}
					}
				}
			}
			break;
		}

		if( processed ) {
			// The direction compares against the last reported spread, not the starting spread.
			pinchIn = currentDistance < lastDistance;
			prevCenter.set( currentCenter.x, currentCenter.y );
			lastDistance = currentDistance;
			prevBounds.set( currentBounds );
			completeRecognition();
		}
	}

	@Override public void setDensity( float f ) {
		super.setDensity( f );
		// Converts to pixels and truncates: a density of 1.5 gives 15 and 7.
		touchSlop = ( int ) ( 10 * f );
		scaleSlop = ( int ) ( 5 * f );
	}

	@Override public boolean isContinuous() {
		return true;
	}

	@Override protected boolean usesVelocity() {
		return true;
	}

	/**
	 * Static, so all pinch recognizers share the slops set by the most recent setDensity call.
	 */
	private static float touchSlop;
	private static float scaleSlop;
}
