package com.braririx.iviewercore.view;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.braririx.iviewercore.DebugUtils;

import java.lang.ref.WeakReference;

/**
 * A touch detector which handles scrolling/flinging of lists and their
 * children.
 * <p>
 * <p>
 * It differentiates between vertical and horizontal scrolling and flinging,
 * attempting to allow child scrolling in one direction, and parent scrolling in
 * the other.
 */
public final class ListGestureDetector {
    public static interface GestureListener {
        public boolean onScroll(MotionEvent initialDown, MotionEvent currentMove, float distanceX, float distanceY);

        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY);

        public boolean onDown(MotionEvent event);

        public void onGestureEnd(MotionEvent event);
    }

    /**
     * Maximum ms to wait before dispatching an initial ACTION_DOWN if no
     * scrolling is occurring.
     */
    private static final int DOWN_DISPATCH_INTERVAL = 250;
    private final WeakReference<View> viewRef;
    private final GestureListener listener;
    private final boolean horizontal;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private MotionEvent downEvent;
    private float lastX, lastY;
    private boolean undecided;
    private boolean ownsTouch;
    private VelocityTracker velocityTracker;
    private boolean tracking;
    private boolean dispatching;
    private boolean initialDownDelivered;
    private Runnable pendingDownRunnable;

    /**
     * Creates a new ListGestureDetector.
     *
     * @param view       The view handling touch events.
     * @param listener   A callback listener for gesture interpretation.
     * @param horizontal Whether the detector should run in horizontal or vertical mode.
     */
    public ListGestureDetector(View view, GestureListener listener, boolean horizontal) {
        // A weak reference keeps this detector from holding the view alive.
        this.viewRef = new WeakReference<View>(view);
        this.listener = listener;
        this.horizontal = horizontal;

        ViewConfiguration vc = android.view.ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    /**
     * Cancels gesture detection and clears the touch targets.
     */
    private void cancelGesture(MotionEvent inEvent) {
        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(1, "List cancelling gesture detection");

        // The listener hears of the end only if it was told about scrolling.
        if (ownsTouch)
            listener.onGestureEnd(inEvent);

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        tracking = false;
        undecided = false;
        ownsTouch = false;
    }

    /**
     * Dispatches an event using the view referenced by this instance.
     */
    private boolean dispatchToView(MotionEvent event) {
        // The flag stays true only while an event is being forwarded. Exceptions are swallowed, so
        // it is always reset.
        boolean wasDispatching = dispatching;
        dispatching = true;
        boolean handled = false;
        try {
            View target = viewRef.get();

            // A down still waiting for its delay is delivered now, so the view always sees DOWN
            // before any later event of the same gesture. The callback is removed first so the
            // handler cannot deliver it again.
            if (pendingDownRunnable != null) {
                target.getHandler().removeCallbacks(pendingDownRunnable);
                pendingDownRunnable.run();
            }

            handled = target.dispatchTouchEvent(event);
        } catch (Exception ex) {
            if (DebugUtils.DEBUG)
                DebugUtils.logger.logException(ex);
            // Treat errors as intentionally not dealt with.
        }

        dispatching = wasDispatching;
        return handled;
    }

    /**
     * If we have already dispatched the initial ACTION_DOWN to the target, this
     * method ensures the subsequent events passed into the handler are
     * consistently interpreted and the dispatch chain is correctly terminated.
     */
    private void takeOwnershipOfTouch(MotionEvent event) {
        if (DebugUtils.DEBUG)
            DebugUtils.logger.log(0, "List takeOwnershipOfTouch");

        // If the view already has the DOWN, it gets a CANCEL to end its own gesture. Otherwise the
        // queued DOWN is dropped, so the view sees nothing of this touch.
        if (initialDownDelivered) {
            if (DebugUtils.DEBUG)
                DebugUtils.logger.log(1, "-> 'down' event dispatched, dispatching a CANCEL event");

            // Dispatch a cancel event
            MotionEvent cancelEvent = android.view.MotionEvent.obtain(downEvent.getDownTime(), event.getEventTime(),
                    MotionEvent.ACTION_CANCEL, downEvent.getX(), downEvent.getY(), 0);
            dispatchToView(cancelEvent);
            cancelEvent.recycle();
        } else if (pendingDownRunnable != null) {
            if (DebugUtils.DEBUG)
                DebugUtils.logger.log(1, "-> didn't dispatch initial ACTION_DOWN - cancelling it");

            // Remove the initial down runnable
            viewRef.get().getHandler().removeCallbacks(pendingDownRunnable);
            pendingDownRunnable = null;
        }

        ownsTouch = true;
    }

    public boolean isDispatching() {
        return dispatching;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Not tracking a gesture: pass the event straight to the view
        if (!tracking && action != MotionEvent.ACTION_DOWN) {
            return dispatchToView(event);
        }

        float x = event.getX();
        float y = event.getY();

        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        boolean result = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (DebugUtils.DEBUG) {
                    DebugUtils.checkAssertion(!ownsTouch);
                    DebugUtils.logger.log(0, "List ACTION_DOWN");
                }

                ownsTouch = false;
                lastX = x;
                lastY = y;

                // A copy is kept because the incoming event may be reused by the framework after
                // this call returns.
                if (downEvent != null)
                    downEvent.recycle();
                downEvent = MotionEvent.obtain(event);
                tracking = true;
                undecided = true;

                initialDownDelivered = false;
                listener.onDown(event);

                pendingDownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.checkAssertion(!ownsTouch);
                            DebugUtils.logger.log(0, "List Dispatching initial DOWN event");
                        }

                        // Cleared before dispatching, because dispatchToView runs any pending
                        // runnable first and would otherwise deliver this down a second time.
                        pendingDownRunnable = null;
                        initialDownDelivered = true;
                        dispatchToView(downEvent);
                    }
                };

                // If scrolling starts within DOWN_DISPATCH_INTERVAL, the view never receives this
                // down.
                viewRef.get().getHandler().postDelayed(pendingDownRunnable, DOWN_DISPATCH_INTERVAL);
                break;

            case MotionEvent.ACTION_MOVE: {
                // Distances are last minus current. With lastY 100 and y 80, distanceY is 20
                // (finger moved up). The off-axis distance is always 0.
                float distanceX = horizontal ? lastX - x : 0;
                float distanceY = horizontal ? 0 : lastY - y;

                if (undecided) {
                    // The cast truncates toward zero. With a slop of 8, a drag of 8.9 px gives 8,
                    // which is not above 8, so the gesture stays undecided.
                    int scrollComponent = horizontal ? (int) distanceX : (int) distanceY;

                    if (Math.abs(scrollComponent) > touchSlop) {
                        if (!ownsTouch)
                            takeOwnershipOfTouch(event);

                        // Dispatch scrolling
                        result = listener.onScroll(downEvent, event, distanceX, distanceY);

                        // Last position moves only when a scroll is reported, so small moves add
                        // up until they cross the threshold.
                        lastX = x;
                        lastY = y;
                        undecided = false;
                    } else {
                        // Pass the move on to the view once it has received the down event.
                        if (initialDownDelivered && !ownsTouch)
                            result = dispatchToView(event);
                    }
                } else {
                    // One of the distances is always zero, so the sum is the movement along the
                    // active axis. Moves under 1 px accumulate.
                    if (Math.abs(distanceX + distanceY) >= 1) {
                        if (!ownsTouch)
                            takeOwnershipOfTouch(event);

                        result = listener.onScroll(downEvent, event, distanceX, distanceY);

                        lastX = x;
                        lastY = y;
                    } else {
                        // Pass the move on to the view once it has received the down event.
                        if (initialDownDelivered && !ownsTouch)
                            result = dispatchToView(event);
                    }

                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            // A second finger abandons list gesture handling and hands the event to the view.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelGesture(event);
                result = dispatchToView(event);
                break;

            case MotionEvent.ACTION_UP:
                if (DebugUtils.DEBUG)
                    DebugUtils.logger.log(3, "List gesture detector: ACTION_UP");

                // Once tracking is false, later non-DOWN events go straight to the view.
                tracking = false;

                // Apply fling.
                if (!undecided) {
                    // Units of 1000 give pixels per second, clamped to the maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    float yVelocity = horizontal ? 0 : velocityTracker.getYVelocity();
                    float xVelocity = horizontal ? velocityTracker.getXVelocity() : 0;

                    boolean applyFling = Math.abs(xVelocity + yVelocity) > minFlingVelocity;

                    if (applyFling) {
                        if (!ownsTouch)
                            takeOwnershipOfTouch(event);

                        result = listener.onFling(downEvent, event, xVelocity, yVelocity);
                    }
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // On a quick tap, dispatchToView first delivers the queued DOWN, so the view sees
                // DOWN then UP.
                if (!ownsTouch) {
                    // Dispatch the up event if we don't own it
                    result = dispatchToView(event);
                } else {
                    // Reset gesture status
                    listener.onGestureEnd(event);

                    ownsTouch = false;
                }
                break;
        }
        return result;
    }
}
