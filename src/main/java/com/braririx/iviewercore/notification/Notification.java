package com.braririx.iviewercore.notification;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Represents a notification received by a NotificationCenter observer.
 */
public class Notification {
    // The notification name
    private final String name;

    // The notification payload
    private final Object payload;

    // The local list of parameters
    private final Map<String, Object> userInfo;

    // The target of the observer currently receiving the notification
    private WeakReference<Object> sender;

    public Notification(final String name, final Object payload, final Map<String, Object> userInfo, final WeakReference<Object> sender) {
        this.name = name;
        this.payload = payload;
        this.userInfo = userInfo;
        this.sender = sender;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        // Can be null
        return payload;
    }

    /**
     * Returns null both when no sender reference was given and when its referent has been
     * collected.
     */
    public Object getSender() {
        if (sender == null) {
            return null;
        }
        return sender.get();
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    /**
     * postNotification builds one Notification per post and rebinds the sender to each observer's
     * target before that observer runs.
     */
    protected void setSender(final WeakReference<Object> target) {
        sender = target;
    }

    /**
     * Create a copy of the original Notification.
     */
    public Notification(final Notification o) {
        name = o.name;
        payload = o.payload;
        userInfo = o.userInfo;
        // The copy gets its own weak reference to the same sender; sender stays null if there was
        // none or it was collected.
        if (o.sender != null && o.sender.get() != null) {
            sender = new WeakReference<Object>(o.sender.get());
        }
    }
}
