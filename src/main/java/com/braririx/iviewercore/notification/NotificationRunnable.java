package com.braririx.iviewercore.notification;

/**
 * NotificationRunnable dispatches a notification to the target. It is
 * called by an Observer. The NotificationRunnable has a reference to the
 * notification.
 */
public abstract class NotificationRunnable implements Runnable {

    /**
     * Set by Observer.dispatch just before run and reset to null afterwards, so it is only
     * meaningful inside run.
     */
    protected Notification notification;

    final public Notification getNotification() {
        return notification;
    }

    final public void setNotification(final Notification notification) {
        this.notification = notification;
    }
}
