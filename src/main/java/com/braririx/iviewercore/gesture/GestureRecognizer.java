/*
 * Base for touch recognizers. It keeps a weakly held view, the pointers that are down, and their
 * bounding box and center at three points: the baseline, the last report and now. Subclasses feed
 * each event through trackPointers to update this geometry and move state through the State
 * values. tryActivate and the Handler-driven run() end in completeRecognition or failRecognition,
 * which notify the StateListener given to setManager and then reset. reset clears all per-gesture
 * data back to WAIT, and cancel also removes any pending run() posted on the view's handler.
 */
package com.braririx.iviewercore.gesture;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.view.ModelHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class GestureRecognizer
		implements Runnable, Comparable<GestureRecognizer> {

	protected final WeakReference<View> view;
	/**
	 * Number of pointers that must be down together before the baseline geometry is taken; MOVE
	 * events recompute the current bounds only at this count.
	 */
	protected final int requiredPointers;

	protected Object tag;
	protected float density;

	/**
	 * WAIT is the idle state set by reset. Subclasses move to EXPECT on DOWN and to START when a
	 * continuous gesture begins, then from START to TRACK on the next event. END and CANCEL close
	 * a gesture, and the manager collects RECOGNIZED ones as discrete gestures.
	 */
	public enum State {
		WAIT,
		EXPECT,
		RECOGNIZED,
		START,
		TRACK,
		END,
		CANCEL
	}

	protected GestureRecognizer.State state;

	/**
	 * One finger: its id, where and when it went down, and its latest position, all in the
	 * coordinates of the events it was fed.
	 */
	public final class Pointer {

		private final int pointerId;
		private final int startX;
		private final int startY;
		private int currentX;
		private int currentY;
		private final long startTime;

		public Pointer( MotionEvent event, int index, boolean useVelocity ) {
			pointerId = event.getPointerId( index );

			startX = ( int ) event.getX( index );
			currentX = startX;
			startY = ( int ) event.getY( index );
			currentY = startY;

			startTime = System.currentTimeMillis();
		}

		public int getCurrentX() {
			return currentX;
		}

		public int getCurrentY() {
			return currentY;
		}

		/**
		 * Straight-line distance from the down position, truncated: a move of 3 across and 4 down
		 * gives 5.
		 */
		public int getDistance() {
			int dx = currentX - startX;
			int dy = currentY - startY;
			return ( int ) Math.sqrt( dx * dx + dy * dy );
		}

		public int getPointerId() {
			return pointerId;
		}

		public void updatePosition( MotionEvent event, int index ) {
			currentX = ( int ) event.getX( index );
			currentY = ( int ) event.getY( index );
		}
	}
	protected final List<Pointer> pointers;

	/**
	 * True once all requiredPointers have been down together and startBounds and startCenter hold
	 * that first layout.
	 */
	protected boolean baselineSet;

	protected Rect startBounds;
	protected Point startCenter;

	protected Rect prevBounds;
	protected Point prevCenter;

	protected Rect currentBounds;
	protected Point currentCenter;

	protected VelocityTracker velocityTracker;

	/**
	 * Shortest and longest time any tracked pointer has been down, in milliseconds, as of its last
	 * update; minElapsed is -1 until the first sample.
	 */
	protected int minElapsed;
	protected int maxElapsed;

	protected WeakReference<GestureRecognizer.StateListener> manager;

	/*
	 * Depth of the view in the view hierarchy, used to order the active recognizers.
	 */
	private int depth;

	/**
	 * The Rect and Point objects are created once and reused, so the getters return live objects
	 * that later events overwrite. reset() sets everything else.
	 */
	protected GestureRecognizer( View v, int requiredPointers ) {
		startBounds = new Rect();
		startCenter = new Point();
		prevBounds = new Rect();
		prevCenter = new Point();
		currentBounds = new Rect();
		currentCenter = new Point();

		this.view = new WeakReference<View>( v );

		this.requiredPointers = requiredPointers;
		this.pointers = new ArrayList<Pointer>( requiredPointers );

		this.state = State.WAIT;
		reset();
	}

	public void setDepth( int depth ) {
		this.depth = depth;
	}

	/**
	 * With pointers held 620 and 480 ms, maxElapsed becomes 620 and minElapsed 480; minElapsed
	 * only ever falls.
	 */
	private void recordElapsed( Pointer pointer ) {
		int elapsed = ( int ) ( System.currentTimeMillis() - pointer.startTime );
		if( elapsed > maxElapsed ) {
			maxElapsed = elapsed;
		}
		if( minElapsed < 0 || elapsed < minElapsed ) {
			minElapsed = elapsed;
		}
	}

	protected boolean usesVelocity() {
		return false;
	}

	/**
	 * The event must already be relative to this view. In WAIT the view must be present and
	 * VISIBLE, be a ModelHolder with non-null display properties and non-zero alpha, and contain
	 * the point: on a view 100 wide, x 99 passes and x 100 fails. Once a gesture is under way any
	 * point passes, except in CANCEL.
	 */
	protected boolean isInside( MotionEvent event ) {
		if( this.state == State.WAIT ) {
			View v = getView();

			if( v == null ) {
				return false;
			}

			// gestures should fail on a hidden element
			if( v.getVisibility() != View.VISIBLE ) {
				return false;
			}

			// Every view checked here must be a ModelHolder, or the cast throws
			// ClassCastException.
			ModelHolder holder = ( ModelHolder ) v;
			FrameSnapshot displayProperties = holder.getDisplayProperties();
			if( displayProperties == null || displayProperties.alpha == 0.0f ) {
				return false;
			}

			int y = ( int ) event.getY();
			int x = ( int ) event.getX();
			return !( x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight() );

		} else if( this.state == GestureRecognizer.State.CANCEL ) {
			// this gesture detector is irrelevant for whatever remaining events belong to this finger
			return false;
		}

		// the relative position of POINTER could already extend outside of view
		return true;
	}

	/**
	 * Writes the box around all tracked pointers, and their integer mean, into the given objects.
	 * Pointers at (10,20) and (30,60) give bounds 10,20 to 30,60 and center (20,40). The list must
	 * not be empty, since the center divides by count.
	 */
	private void computeBounds( Rect bounds, Point center ) {
		int count = pointers.size();
		int cx = 0;
		int cy = 0;
		GestureRecognizer.Pointer p;

		int x;
		int y;
		for( int i = 0; i < count; ++i ) {
			p = pointers.get( i );
			x = p.getCurrentX();
			cx += x;
			y = p.getCurrentY();
			cy += y;

			if( i == 0 ) {
				bounds.set( x, y, x, y );
			} else {
				if( bounds.left > x ) {
					bounds.left = x;
				} else if( bounds.right < x ) {
					bounds.right = x;
				}

				if( bounds.top > y ) {
					bounds.top = y;
				} else if( bounds.bottom < y ) {
					bounds.bottom = y;
				}
			}
		}

		center.set( cx / count, cy / count );
	}

	// track the pointer states in our events until the minimum required are put into play
	protected void trackPointers( MotionEvent event ) {
		int index;

		int action = event.getActionMasked();
		switch( action ) {
			// The first finger is always index 0, so with requiredPointers of 1 the baseline is
			// taken right here.
			case MotionEvent.ACTION_DOWN: {
				pointers.add( new Pointer( event, 0, usesVelocity() ) );
				if( usesVelocity() ) {
					if( velocityTracker == null ) {
						velocityTracker = VelocityTracker.obtain();
					} else {
						velocityTracker.clear();
					}
				}

				if( velocityTracker != null ) {
					velocityTracker.addMovement( event );
				}

				if( pointers.size() == requiredPointers ) {
					computeBounds( startBounds, startCenter );
					prevBounds.set( startBounds );
					prevCenter.set( startCenter.x, startCenter.y );
					currentBounds.set( startBounds );
					currentCenter.set( startCenter.x, startCenter.y );

					baselineSet = true;
				}
			}
			break;

			case MotionEvent.ACTION_POINTER_DOWN: {
				if( velocityTracker != null ) {
					velocityTracker.addMovement( event );
				}

				if( state != State.WAIT ) {
					pointers.add( new Pointer( event, event.getActionIndex(), usesVelocity() ) );
					// Reaching the required count again after a finger lifted only refreshes the
					// current geometry; the baseline stays from the first time.
					if( pointers.size() == requiredPointers ) {
						if( !baselineSet ) {
							// all required pointers are down for the first time: set the baseline
							computeBounds( startBounds, startCenter );
							prevBounds.set( startBounds );
							prevCenter.set( startCenter.x, startCenter.y );
							currentBounds.set( startBounds );
							currentCenter.set( startCenter.x, startCenter.y );

							baselineSet = true;
						} else {
							computeBounds( currentBounds, currentCenter );
						}
					}
				}
			}
			break;

			case MotionEvent.ACTION_UP: {
				if( !pointers.isEmpty() ) {
					if( velocityTracker != null ) {
						velocityTracker.addMovement( event );
					}

					// the last pointer went up, so drop all remaining pointers
					for( index = pointers.size(); --index >= 0; ) {
						recordElapsed( pointers.get( index ) );
						pointers.remove( index );
					}
				}
			}
			break;

			case MotionEvent.ACTION_POINTER_UP: {
				if( !pointers.isEmpty() ) {
					if( velocityTracker != null ) {
						velocityTracker.addMovement( event );
					}

					Pointer p;
					// Only the pointer with the lifted id is removed, and the remaining ones set
					// the new current geometry.
					int pointerId = event.getPointerId( event.getActionIndex() );
					for( index = pointers.size(); --index >= 0; ) {
						p = pointers.get( index );
						if( pointers.get( index ).getPointerId() != pointerId ) {
							continue;
						}
						recordElapsed( p );
						pointers.remove( index );
						break;
					}

					if( !pointers.isEmpty() ) {
						computeBounds( currentBounds, currentCenter );
					}
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				if( !pointers.isEmpty() ) {
					if( velocityTracker != null ) {
						velocityTracker.addMovement( event );
					}

					int pid;
					Pointer p;
					// Pointers are matched by id because event indexes shift as fingers come and
					// go; pointers this recognizer does not track are ignored.
					index = event.getPointerCount();
					while( --index >= 0 ) {
						pid = event.getPointerId( index );
						for( Pointer pointer : pointers ) {
							p = pointer;
							if( p.pointerId == pid ) {
								p.updatePosition( event, index );
								recordElapsed( p );
								break;
							}
						}
					}

					if( pointers.size() == requiredPointers ) {
						computeBounds( currentBounds, currentCenter );
					}
				}
			}
			break;
		}
	}

	/**
	 * Nothing is sent before setManager is called or after the listener has been collected.
	 */
	protected void notifyManager() {
		if( manager != null ) {
			GestureRecognizer.StateListener manager = GestureRecognizer.this.manager.get();
			if( manager != null ) {
				manager.onStateChanged( this, state );
			}
		}
	}

	/**
	 * Removes any run() still posted on the view's handler, as LongPressRecognizer posts one, then
	 * resets.
	 */
	public void cancel() {
		View v = getView();
		if( v != null ) {
			Handler h = v.getHandler();
			if( h != null ) {
				h.removeCallbacks( GestureRecognizer.this );
			}
		}
		if( state == State.TRACK ) {
			state = State.CANCEL;
		}

		reset();
	}

	@Override protected void finalize()
			throws Throwable {
		if( velocityTracker != null ) {
			velocityTracker.recycle();
		}
		super.finalize();
	}

	public abstract boolean isContinuous();

	// Called by the manager when this recognizer may complete its gesture
	protected abstract void tryActivate( List<GestureRecognizer> activeList );

	protected abstract void processEvent( MotionEvent event, List<GestureRecognizer> activeList );

	/**
	 * Notifies first, so the listener sees END or CANCEL before reset returns state to WAIT; any
	 * other state is kept so the gesture can go on.
	 */
	protected void completeRecognition() {
		notifyManager();
		if( state == State.END || state == State.CANCEL ) {
			reset();
		}
	}

	/*
	 * Notifies the manager and always resets.
	 */
	protected void failRecognition() {
		notifyManager();
		reset();
	}

	public Object getTag() {
		return tag;
	}

	public Point getStartCenter() {
		return startCenter;
	}

	public Point getPrevCenter() {
		return prevCenter;
	}

	public VelocityTracker getVelocityTracker() {
		return velocityTracker;
	}

	public View getView() {
		return view.get();
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Runs when posted on the view's handler: continuous recognizers complete, and all others
	 * fail.
	 */
	@Override public void run() {
		if( isContinuous() ) {
			completeRecognition();
		} else {
			failRecognition();
		}
	}

	protected void reset() {
		pointers.clear();
		state = State.WAIT;
		minElapsed = -1;
		maxElapsed = 0;

		baselineSet = false;

		startBounds.set( 0, 0, 0, 0 );
		startCenter.set( 0, 0 );
		prevBounds.set( 0, 0, 0, 0 );
		prevCenter.set( 0, 0 );
		currentBounds.set( 0, 0, 0, 0 );
		currentCenter.set( 0, 0 );

		if( velocityTracker != null ) {
			velocityTracker.clear();
		}
	}

	public void setTag( Object o ) {
		tag = o;
	}

	public void setManager( GestureRecognizer.StateListener manager ) {
		this.manager = new WeakReference<StateListener>( manager );
	}

	public void setDensity( float f ) {
		density = f;
	}

	public interface StateListener {
		void onStateChanged( GestureRecognizer gr, GestureRecognizer.State state );
	}

	/**
	 * All recognizers compare equal, so the manager's sort of tracking recognizers keeps their
	 * active-list order and the first one wins.
	 */
	@Override public int compareTo( GestureRecognizer another ) {
		return 0;
	}
}
