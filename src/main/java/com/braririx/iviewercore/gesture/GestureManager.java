package com.braririx.iviewercore.gesture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.braririx.iviewercore.DebugUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes touches from registered views to their gesture recognizers. onTouch chooses the
 * candidates on a DOWN, and handleTouch then feeds every event to them and decides which one owns
 * the gesture.
 */
public class GestureManager
implements View.OnTouchListener {

	private final List<GestureRecognizer> recognizers;
	private final List<GestureRecognizer> activeRecognizers;
	private final int[] windowLocation = new int[2];

	/**
	 * The recognizer that owns the ongoing gesture. While it is set, handleTouch feeds events to
	 * it alone and skips all other candidates.
	 */
	private GestureRecognizer current = null;

	// When set, the next DOWN event rebuilds the list of active recognizers
	private boolean waitingForDown = true;

	/*
	 * Enables or disables gesture tracking
	 */
	private boolean enabled = true;

	/*
	 * Some gesture types want to know the screen's density
	 */
	private final float density;

	public GestureManager( Context context ) {
		recognizers = new ArrayList<GestureRecognizer>();
		activeRecognizers = new ArrayList<GestureRecognizer>();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		wm.getDefaultDisplay().getMetrics( metrics );
		density = metrics.density;
	}

	/*
	 * When a View we have some detectors on receives a DOWN event,
	 * we want to record what detectors are currently capable
	 * of receiving the rest of this DOWN-UP gesture.
	 * Recognizers of the touched view itself come first.
	 */
	private void updateActiveRecognizers( View v, MotionEvent event ) {
		int currentX, currentY;
		Rect currentBounds = new Rect();
		Point ignoredCenter = new Point();
		GestureRecognizer d;
		View gv;
		int index, depth, i, size;

		activeRecognizers.clear();
		// The event is relative to v, so adding v's window position puts the touch in the same
		// frame as the visible rectangles of the other views tested below.
		v.getLocationInWindow( windowLocation );
		currentX = ( int ) event.getX() + windowLocation[0];
		currentY = ( int ) event.getY() + windowLocation[1];
		// Marks the end of the leading block that holds the touched view's own recognizers. Other
		// candidates are inserted only after this block.
		index = 0;

		// iteratively test to see if this detector should be activated
		for( GestureRecognizer d1 : recognizers ) {
			d = d1;
			gv = d.getView();
			if( gv == v ) {
				// place on list at the correct index for preserving array's order
				activeRecognizers.add( index, d );
				++index;
			} else {
				// make sure the iterated view is visible
				if( gv.isShown() && gv.getGlobalVisibleRect( currentBounds, ignoredCenter ) ) {
					// check if touch point is in iterated view
					if( currentBounds.contains( currentX, currentY ) ) {
						// The candidates after the leading block stay sorted by ascending ancestor
						// count. The search stops only at a strictly greater depth, so equal
						// depths keep their registration order. Example: with depths [3, 5, 7], a
						// new depth 5 goes in before 7.
						depth = getParentDepth( gv );
						d.setDepth( depth );
						// sort detector into correct index based on matching depths
						size = activeRecognizers.size();
						for( i = index; i < size; ++i ) {
							if( activeRecognizers.get( i ).getDepth() > depth ) {
								break;
							}
						}
						if( i == size ) {
							activeRecognizers.add( d );
						} else {
							activeRecognizers.add( i, d );
						}
					}
				} else {
					// a hidden view can't take part in this gesture
					d.cancel();
				}
			}
		}
		if( DebugUtils.DEBUG ) {
			StringBuilder builder = new StringBuilder( 512 );
			for( GestureRecognizer dd : activeRecognizers ) {
				builder.append( '\n' );
				builder.append( dd.toString() );
			}
			DebugUtils.logger.log(
					0,
					"build active recognizers list -> %d active recognizers%s",
					activeRecognizers.size(),
					builder.toString() );
		}
	}

	/*
	 * Used internally by updateActiveRecognizers to assist in locating gesture detectors at the correct index
	 */
	private int getParentDepth( View v ) {
		int depth = 0;
		ViewParent p = v.getParent();
		while( p != null ) {
			++depth;
			p = p.getParent();
		}
		return depth;
	}

	/*
	 * Registers the passed detectors and listens for touches on their views
	 */
	public void addRecognizers( List<GestureRecognizer> l ) {
		if( l == null || l.isEmpty() ) {
			return;
		}
		for( GestureRecognizer d : l ) {
			d.setDensity( density );
			View gv = d.getView();
			if( gv != null ) {
				// This replaces any touch listener already set on the view.
				gv.setOnTouchListener( this );
			}
		}
		recognizers.addAll( l );
	}

	/**
	 * Feeds one event to the candidates. Returns true while a recognizer owns the gesture, and
	 * false when the manager is disabled, when there are no candidates, or when nothing is
	 * tracking.
	 */
	public boolean handleTouch( MotionEvent event ) {
		if( !enabled ) {
			return false;
		}

		List<GestureRecognizer> trackingList = null;
		List<GestureRecognizer> finishedList = null;
		View gv;

		if( activeRecognizers.isEmpty() ) {
			return false;
		}

		if( current != null ) {
			// don't allow a removed view to keep track of gesture
			gv = current.getView();
			if( gv == null || !gv.isShown() ) {
				current.cancel();
				current = null;
			} else {
				// make the event coordinates relative to the view
				gv.getLocationInWindow( windowLocation );
				// Recognizers work in view-relative coordinates. The shift is undone afterwards so
				// that the next recognizer and the caller see the original event.
				event.offsetLocation( -windowLocation[0], -windowLocation[1] );

				// if current recognizer was fed its last event in a previous call, the touch event should not reach it
				if( current.isInside( event ) ) {
					current.processEvent( event, activeRecognizers );
				}

				event.offsetLocation( windowLocation[0], windowLocation[1] );
				// current recognizer determined its state so stop watching until next down event
				if( current != null && (
						current.state == GestureRecognizer.State.WAIT
								|| current.state == GestureRecognizer.State.END
								|| current.state == GestureRecognizer.State.CANCEL ) ) {
					current.reset();
					current = null;
				}

				return true;
			}
		}

		for( GestureRecognizer d : activeRecognizers ) {
			if( d.state == GestureRecognizer.State.CANCEL ) {
				continue;
			}

			// skip recognizers whose view is gone or hidden
			gv = d.getView();
			if( gv == null || !gv.isShown() ) {
				continue;
			}

			gv.getLocationInWindow( windowLocation );
			event.offsetLocation( -windowLocation[0], -windowLocation[1] );

			if( d.isInside( event ) ) {
				d.processEvent( event, activeRecognizers );
			}

			event.offsetLocation( windowLocation[0], windowLocation[1] );

			// START or TRACK means a continuous gesture is in progress. RECOGNIZED means a
			// discrete gesture has finished.
			if( d.state == GestureRecognizer.State.START || d.state == GestureRecognizer.State.TRACK ) {
				if( trackingList == null ) {
					trackingList = new ArrayList<GestureRecognizer>( 1 );
				}
				trackingList.add( d );
			} else if( d.state == GestureRecognizer.State.RECOGNIZED ) {
				if( finishedList == null ) {
					finishedList = new ArrayList<GestureRecognizer>( 1 );
				}
				finishedList.add( d );
			}
		}

		/*
		 * Finished lists are discrete gestures that can be recognized immediately.
		 */
		if( finishedList != null ) {
			for( GestureRecognizer tapped : finishedList ) {
				tapped.tryActivate( activeRecognizers );
			}
		}

		/*
		 * Ongoing lists are continuous gestures that have started,
		 * but not yet ended. The first one becomes the current recognizer.
		 */
		if( trackingList != null ) {
			if( trackingList.size() > 1 ) {
				// compareTo always returns 0 and Collections.sort is stable, so the winner is the
				// first tracking recognizer in active-list order.
				Collections.sort( trackingList );
			}
			current = trackingList.get( 0 );

			// cancel the others; continuous ones are removed from the active list
			trackingList = new ArrayList<GestureRecognizer>( activeRecognizers.size() );
			for( GestureRecognizer d : activeRecognizers ) {
				if( d != current ) {
					d.cancel();
					if( d.isContinuous() ) {
						trackingList.add( d );
					} else {
						d.state = GestureRecognizer.State.WAIT;
					}
				}
			}
			// stop watching losers
			activeRecognizers.removeAll( trackingList );
			// set winner to complete gesture (c.f. RECOGNIZED)
			current.tryActivate( activeRecognizers );
			return true;
		}
		return false;
	}

	public void removeRecognizers( View v ) {
		// The matches are collected first and removed afterwards, because removing inside the
		// for-each loop would throw ConcurrentModificationException.
		List<GestureRecognizer> l = new ArrayList<GestureRecognizer>( recognizers.size() );
		for( GestureRecognizer d : recognizers ) {
			if( d.getView() == v ) {
				d.cancel();
				l.add( d );
				View gv = d.getView();
				if( gv != null ) {
					gv.setOnTouchListener( null );
				}
			}
		}

		recognizers.removeAll( l );
	}

	/**
	 * Standard touch listener to watch for UI element related activity.
	 * Rebuilds the active recognizers on a DOWN event while waiting for one.
	 * Always returns false so other listeners still receive the event.
	 */
	@Override public boolean onTouch( View v, MotionEvent event ) {
		// Every registered view shares this listener, so only the first DOWN after
		// setWaitingForDown(true) rebuilds the candidates.
		if( waitingForDown ) {
			if( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
				updateActiveRecognizers( v, event );
				waitingForDown = false;
			}
		}
		return false;
	}

	public void setWaitingForDown( boolean wait ) {
		waitingForDown = wait;
	}

	public void setEnabled( boolean enable ) {
		enabled = enable;
		// Disabling cancels every recognizer and drops the owner, but leaves the active list
		// unchanged.
		if( !enabled ) {
			for( GestureRecognizer r : recognizers ) {
				r.cancel();
			}
			current = null;
		}
	}
}
