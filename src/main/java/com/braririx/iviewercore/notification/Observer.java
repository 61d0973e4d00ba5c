package com.braririx.iviewercore.notification;

import com.braririx.iviewercore.DebugUtils;

import java.lang.ref.WeakReference;

/**
 * Observer contains a target and a dispatcher: when it is invoked, it executes the NotificationRunnable dispatcher on
 * the target. The result is that a NotificationCenter can dispatch a notification to any object just
 * by having a reference to the target.
 */
final class Observer {

    // The owner
    WeakReference<Object> ownerRef;

    // The target
    WeakReference<Object> targetRef;

    // The dispatcher
    volatile NotificationRunnable runnable;

    Observer(final Object owner, final Object target, final NotificationRunnable runnable)
            throws NullPointerException {
        setTargets(owner, target, runnable);
    }

    /**
     * Clearing nulls the runnable, which is what isCleared tests. The slot stays in its list so
     * addObserver can reuse it until purgeCleared drops it.
     */
    synchronized void clear() {
        if (runnable != null) {
            runnable = null;
            ownerRef = null;
            targetRef = null;
        }
    }

    boolean isCleared() {
        return runnable == null;
    }

    void setTargets(final Object owner, final Object target, final NotificationRunnable runnable)
            throws NullPointerException {
        // These null checks only run in debug builds; otherwise the values are stored as given.
        if (DebugUtils.DEBUG && target == null) {
            throw new NullPointerException("A target is required to listen to notifications");
        }

        if (DebugUtils.DEBUG && runnable == null) {
            throw new NullPointerException("A NotificationRunnable is required to execute when the notification is catched");
        }

        // With no owner, ownerRef stays as it is, and NotificationCenter delivers to this observer
        // regardless of the payload.
        if (owner != null)
            this.ownerRef = new WeakReference<Object>(owner);
        this.targetRef = new WeakReference<Object>(target);
        this.runnable = runnable;
    }

    synchronized void dispatch(final Notification notification) {

        if (runnable != null) {
            runnable.setNotification(notification);
            runnable.run();
            // Monitors are reentrant, so the runnable can clear this observer while it runs (for
            // example by removing its target). The runnable is read again before the reset.
            if (runnable != null) {
                runnable.setNotification(null);
            }
        }
    }
}
