package com.braririx.iviewercore.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braririx.iviewercore.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A thread safe notification center with weak references and purge of cleared observers. Can dispatch
 * a notification to any object just by having a reference to the target.
 * <p>
 * This notification center is thread safe. Multiple observers can be added
 * from multiple threads and a notification can be posted from different thread
 * as well. A nested notification is queued and run once the preceding
 * notification has been dispatched to all observers.
 */
public class NotificationCenter {

    // The observers by notification names
    private static final HashMap<String, List<Observer>> observersByName = new HashMap<String, List<Observer>>(32);

    // The list of pending notifications
    private static final List<PendingNotification> pendingNotifications = new ArrayList<PendingNotification>();

    // Is true while a notification is being dispatched
    private static boolean dispatching;

    // The default user info
    private static final HashMap<String, Object> defaultUserInfo = new HashMap<String, Object>();

    // The main handler used to dispatch notification in the UI thread
    protected static volatile Handler mainHandler;

    /**
     * A post made during a dispatch, replayed once that dispatch has reached every observer.
     */
    private static class PendingNotification {

        final String name;

        final Object payload;

        final Map<String, Object> userInfo;

        public PendingNotification(final String name, final Object payload, final Map<String, Object> userInfo) {
            this.name = name;
            this.payload = payload;
            this.userInfo = userInfo;
        }
    }

    /**
     * Adds <code>target</code> as an observer of notification <code>name</code> and runs
     * <code>dispatcher</code> whenever the notification is posted.
     */
    public static void addObserver(final String name, final Object owner, final Object target,
            final NotificationRunnable dispatcher) {

        DebugUtils.checkAssertion(name != null);

        // The observer lists, the pending queue and the dispatching flag are all guarded by this
        // lock.
        synchronized (observersByName) {
            final List<Observer> list = observersByName.get(name);
            if (list != null) {

                // The first cleared slot is reused instead of growing the list. A name observed
                // and dropped many times keeps a bounded list.
                for (final Observer observer : list) {
                    if (observer.isCleared()) {
                        observer.setTargets(owner, target, dispatcher);
                        return;
                    }
                }

                list.add(new Observer(owner, target, dispatcher));

            }
            else {
                final List<Observer> newList = new ArrayList<Observer>(1);
                newList.add(new Observer(owner, target, dispatcher));
                observersByName.put(name, newList);
            }
        }
    }

    /**
     * Removes the cleared observer from each observers list.
     */
    public static void purgeCleared() {

        synchronized (observersByName) {
            for (final List<Observer> observers : observersByName.values()) {
                // Iterates backwards so removing index i does not shift elements still to be
                // visited.
                for (int i = observers.size() - 1; i >= 0; --i) {
                    if (observers.get(i).isCleared()) {
                        observers.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Posts the notification <code>name</code> to all its observers, using the payload
     * <code>payload</code> and parameters <code>inUserInfo</code>.
     */
    public static void postNotification(final String name, final Object payload,
            final Map<String, Object> inUserInfo) {
        DebugUtils.checkAssertion(name != null);

        synchronized (observersByName) {
            // Only the dispatching thread can see this as true, because the lock is held for the
            // whole dispatch. A post from inside an observer is queued rather than run within the
            // current loop.
            if (dispatching) {
                pendingNotifications.add(new PendingNotification(name, payload, inUserInfo));
                return;
            }
            // Set before the try so the finally block always resets it and flushes the queue, even
            // on the early return below.
            dispatching = true;

            try {
                final List<Observer> observers = observersByName.get(name);
                if (observers == null) {
                    return;
                }

                Notification notification = null;

                int posted = 0;
                // Observers removed during dispatch are only cleared, not taken out of the list.
                final Iterator<Observer> iterator = new ArrayList<Observer>(observers).iterator();
                while (iterator.hasNext()) {
                    final Observer observer = iterator.next();
                    if (observer.isCleared())
                        continue;

                    // An owned observer is cleared once its owner or target is collected.
                    // Otherwise it receives only posts whose payload is that same owner object,
                    // compared by identity.
                    if (observer.ownerRef != null) {
                        // Clear observers whose owner or target has been collected,
                        // the owner being weak referenced
                        final Object owner = observer.ownerRef.get();
                        if (owner == null || observer.targetRef == null || observer.targetRef.get() == null) {
                            observer.clear();
                            continue;
                        }
                        else if (owner != payload) {
                            // Skip observers that only listen to notifications
                            // posted with another owner
                            continue;
                        }
                    }
                    else if (observer.targetRef != null && observer.targetRef.get() == null) {
                        // An observer without owner is cleared once its target has been collected.
                        observer.clear();
                        continue;
                    }

                    // One Notification is built lazily, on the first observer that receives it,
                    // and then reused with the sender switched. A null userInfo becomes the shared
                    // empty default map.
                    if (notification == null)
                        notification = new Notification(name, payload, inUserInfo == null ? defaultUserInfo
                                : inUserInfo, observer.targetRef);
                    else
                        notification.setSender(observer.targetRef);

                    posted++;
                    // An exception from one observer is caught so the remaining observers still
                    // receive the notification.
                    try {
                        observer.dispatch(notification);
                    } catch (Exception e) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.logException(e);
                        }
                    }
                } // end while

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Sent notification: %s to %d listeners", name, posted);
                }

            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
            } finally {
                // Reset before flushing so the queued posts dispatch instead of being queued
                // again. They run first in, first out.
                dispatching = false;

                // Post pending notifications, in order of registration
                while (!pendingNotifications.isEmpty()) {
                    final PendingNotification pendingNotification = pendingNotifications.remove(0);
                    NotificationCenter.postNotification(
                            pendingNotification.name,
                            pendingNotification.payload,
                            pendingNotification.userInfo);
                }
            }
        }
    }

    /**
     * Posts a notification in the UI Thread.
     */
    public static void postNotificationToUiThread(final String name, final Object payload,
            final Map<String, Object> inUserInfo) {

        // Handler() binds to the calling thread's Looper and throws if that thread has none. The
        // first call must come from the UI thread unless a handler was set up.
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                postNotification(name, payload, inUserInfo);
            }
        });
    }

    /**
     * Removes the matching target from the list of observers.
     *
     * @param target The target.
     */
    public static void removeObservers(final Object target) {

        DebugUtils.checkAssertion(mainHandler != null);

        synchronized (observersByName) {
            for (final List<Observer> observers : observersByName.values()) {
                for (final Observer observer : observers) {
                    // Matching is by identity. Matching observers are only cleared; their slots
                    // remain until purgeCleared or reuse.
                    if (!observer.isCleared() && observer.targetRef.get() == target) {
                        observer.clear();
                    }
                }
            }
        }
    }

    /**
     * Removes observers for the target matching the specified notificationName
     */
    public static void removeObserversByName(final String notificationName, final Object target) {
        DebugUtils.checkAssertion(mainHandler != null);

        synchronized (observersByName) {
            final List<Observer> observers = observersByName.get(notificationName);
            if (observers != null) {
                for (final Observer observer : observers) {
                    if (!observer.isCleared() && observer.targetRef.get() == target) {
                        observer.clear();
                    }
                }
            }
        }
    }

    /**
     * Removes the (target, owner) pair observing the specified name
     */
    public static void removeObserverPair(final String notificationName, final Object target, final Object owner) {
        DebugUtils.checkAssertion(owner != null);
        DebugUtils.checkAssertion(notificationName != null);
        DebugUtils.checkAssertion(mainHandler != null);

        synchronized (observersByName) {
            final List<Observer> observers = observersByName.get(notificationName);
            if (observers != null) {
                for (final Observer observer : observers) {
                    // Only observers registered with this exact owner match; observers without an
                    // owner are left alone.
                    if (!observer.isCleared() && observer.targetRef.get() == target
                            && observer.ownerRef != null && observer.ownerRef.get() == owner) {
                        observer.clear();
                    }
                }
            }
        }
    }

    public static void setupUiHandler() {
        if (DebugUtils.DEBUG) {
            Log.d("iViewer", "NotificationCenter setup UI thread handler");
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Setup UI thread handler for notifications");
        }

        // Binds to the current thread's Looper, so this must be called on the UI thread.
        mainHandler = new Handler();
    }

    /**
     * Sets up the UI handler on the given looper.
     */
    public static void setupUiHandlerWithLooper(final Looper looper) {
        if (DebugUtils.DEBUG) {
            Log.d("iViewer", "NotificationCenter setup UI thread handler (with looper)");
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Setup UI thread handler for notifications (with looper)");
        }

        // Usable from any thread, since the looper is given explicitly.
        mainHandler = new Handler(looper);
    }
}
