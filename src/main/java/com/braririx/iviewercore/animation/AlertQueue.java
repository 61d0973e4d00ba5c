/*
 * Keeps a priority-ordered list of pending alerts and shows them one at a time as Android dialogs
 * on the attached activity. Alerts arrive as PooledMap entries through enqueue or a PUSH_ALERT
 * notification, and lower type values come first. showNextAlert moves the head into current and
 * posts showDialog to the UI thread, and onDismiss clears the dialog and pulls the next alert.
 * setActivity pauses the queue and requeues a visible alert on detach. On attach it builds the
 * AlertHandler on the UI thread before unpausing. Shared state is guarded by synchronizing on the
 * queue instance.
 */
package com.braririx.iviewercore.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;

import java.util.ArrayList;
import java.util.List;

public class AlertQueue implements DialogInterface.OnDismissListener {

    /**
     * Next ID handed out by enqueue; it starts at 1 and only increments, so the -1 returned for a
     * rejected alert is not a real ID.
     */
    private int nextId;

    /**
     * Dialog currently on screen for current, or null; showNextAlert expects it to be null, and
     * onDismiss resets it.
     */
    private AlertDialog dialog;

    private Activity activity;

    private AlertHandler handler;

    /**
     * Alert taken off the queue for display; it is set before its dialog exists, because the
     * dialog is built later on the UI thread.
     */
    private PooledMap current;

    /**
     * Pending alerts sorted by ascending type value; index 0 is shown next.
     */
    private final List<PooledMap> queue;

    /**
     * True until setActivity has created the handler on the UI thread, and again after detach;
     * while set, showNextAlert shows nothing.
     */
    private boolean paused;

    /**
     * Shared by every queue: the notification's sender is cast to the AlertQueue to push into, and
     * its user info is wrapped in a new PooledMap before enqueue.
     */
    private static final NotificationRunnable PUSH_ACTION = new NotificationRunnable() {
        @Override
        public void run() {
            Notification note = getNotification();
            AlertQueue queue = (AlertQueue)note.getSender();
            queue.enqueue(new PooledMap(note.getUserInfo()));
        }
    };

    /**
     * Uses the notification's payload as the source object whose alerts are removed.
     */
    private static final NotificationRunnable DISMISS_ACTION = new NotificationRunnable() {
        @Override
        public void run() {
            Notification note = getNotification();
            AlertQueue queue = (AlertQueue)note.getSender();
            queue.removeAlertBySource(note.getPayload());
        }
    };

    public AlertQueue() {
        nextId = 1;
        queue = new ArrayList<>(2);
        // Starting paused makes the showNextAlert call below return false until setActivity
        // provides an activity and handler.
        paused = true;
        NotificationCenter.addObserver("PUSH_ALERT", null, this, PUSH_ACTION);
        NotificationCenter.addObserver("DISMISS_ALERT", null, this, DISMISS_ACTION);
        showNextAlert();
    }

    /**
     * Dismisses the visible dialog if there is one; the dismiss listener (onDismiss) then advances
     * the queue.
     */
    private void dismissDialog() {
        synchronized (this) {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Get the alert string from the dictionary value for the given key.
     * Handles the string as being either a simple string or as a resource ID.
     */
    private String getAlertString(PooledMap dict, String key) {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(activity != null);
        }
        String string = "";
        Object value = dict.get(key);
        if (value instanceof String) {
            string = (String)value;
        } else if (value instanceof Number) {
            string = activity.getString(((Number)value).intValue());
        }
        return string;
    }

    /**
     * Compares the calling thread with the handler's looper thread; with no handler (before attach
     * or after detach) the caller is treated as already on the main thread.
     */
    private boolean isOnMainThread() {
        if (handler == null)
            return true;
        Looper looper = handler.getLooper();
        return looper == null || Thread.currentThread().equals(looper.getThread());
    }

    /**
     * Built on the UI thread in setActivity, so its messages run there: what 1 dismisses the
     * dialog, what 2 shows the next alert.
     */
    private class AlertHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                dismissDialog();
                break;

            case 2:
                showNextAlert();
                break;
            }
        }
    }

    /**
     * Builds and shows the dialog for the current alert.
     */
    private void showDialog() {
        // Runs on the UI thread from showNextAlert and returns early if the alert was cleared, the
        // activity detached or a dialog is already up, so a repeated post cannot open a second
        // dialog.
        synchronized(this) {
            if (current == null || activity == null || dialog != null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String title = getAlertString(current, "title");
            if (!title.isEmpty()) {
                builder.setTitle(title);
            }

            builder.setMessage(getAlertString(current, "msg"));

            String positive = getAlertString(current, "positiveButton");
            String negative = getAlertString(current, "negativeButton");
            // Button actions are optional Runnables stored in the alert; a button without one just
            // closes the dialog.
            final Runnable positiveRunnable = (Runnable)current.get("positiveButtonRunnable");
            if (!positive.isEmpty()) {
                builder.setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (positiveRunnable != null)
                                    positiveRunnable.run();
                            }
                        });
            }
            if (!negative.isEmpty()) {
                final Runnable negativeRunnable = (Runnable)current.get("negativeButtonRunnable");
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeRunnable != null)
                            negativeRunnable.run();
                    }
                });
            }

            // A default OK button is added when neither button is given, except for type 5. A
            // type-5 dialog with no buttons is non-cancelable, so it stays until this queue
            // dismisses it.
            if (positive.isEmpty() && negative.isEmpty() &&
                    current.getIntOrDefault("type", 1) != 5) {
                builder.setPositiveButton(android.R.string.ok, null);
            }

            builder.setCancelable(false);
            dialog = builder.create();
            // This listener is what makes onDismiss show the next alert.
            dialog.setOnDismissListener(this);
            dialog.show();
        }
    }

    /**
     * Shows the highest priority pending alert.
     *
     * @return true if an alert is shown.
     */
    private boolean showNextAlert() {
        synchronized (this) {
            if (paused || queue.isEmpty() || activity == null || handler == null) {
                return false;
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(dialog == null);
            }

            // The head is claimed here under the lock, but the dialog is built later on the UI
            // thread, so for a while current is set while dialog is still null.
            current = queue.get(0);
            queue.remove(0);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
            return true;
        }
    }

    /**
     * A visible dialog is dismissed directly on the main thread, otherwise via message 1. An alert
     * whose dialog is not built yet is dropped there and the next one shown.
     */
    private void dismissCurrent() {
        // Callers already hold the queue's lock. Every path that dismisses a dialog ends in
        // onDismiss, which clears current and shows the next alert.
        if (isOnMainThread()) {
            if (dialog != null) {
                dialog.dismiss();
            } else {
                current = null;
                showNextAlert();
            }
        } else {
            handler.sendMessage(handler.obtainMessage(1));
        }
    }

    /**
     * Remove a single alert from the queue.
     *
     * @param id the ID key of the alert (or current active alert) to remove.
     */
    public void removeAlertById(int id) {
        synchronized (this) {
            // IDs are unique, so the backward scan stops at the first match. The int is boxed, so
            // equals compares it with the stored Integer ID.
            for (int i = queue.size(); --i >= 0; ) {
                if (queue.get(i).get("ID").equals(id)) {
                    queue.remove(i);
                    break;
                }
            }

            // If the ID belongs to the alert being shown, or about to be shown, that alert is
            // dismissed as well.
            if (current == null || !current.get("ID").equals(id)) {
                return;
            }

            dismissCurrent();
        }
    }

    /**
     * Remove all alerts from the queue created by the given sender.
     *
     * @param sender object that would have registered the alert.
     */
    public void removeAlertBySource(Object sender) {
        synchronized (this) {
            // Scans backward so that removing index i does not shift entries still to be visited.
            // Each alert whose source is the same object (identity, not equals) is removed.
            for (int i = queue.size(); --i >= 0; ) {
                if (queue.get(i).get("source") == sender) {
                    queue.remove(i);
                }
            }

            if (current == null || current.get("source") != sender) {
                return;
            }

            dismissCurrent();
        }
    }

    /**
     * Queue an alert according to its type, interrupting the current alert if the new one
     * comes first.
     *
     * @return the ID assigned to the alert, or -1 if it was not queued.
     */
    public int enqueue(PooledMap alert) {
        synchronized (this) {
            // The insertion point is found by walking back from the tail past each alert with a
            // larger type, so lower types come first and equal types keep arrival order. Example:
            // types [1, 3, 3] plus a new 2 ends with where = 1, giving [1, 2, 3, 3].
            int where = queue.size();
            int type = alert.getIntOrDefault("type", 0);

            // In order of priority which means highest first.
            while (where > 0) {
                int existingType = queue.get(where - 1).getIntOrDefault("type", 0);
                // A type-5 alert is rejected, without using up an ID, when the walk meets another
                // queued type-5 alert; the alert currently shown is not checked.
                if (existingType == type &&
                        existingType == 5)
                    return -1;
                if (existingType <= type)
                    break;
                where--;
            }

            // Assign it a sequential id
            alert.put("ID", nextId);
            queue.add(where, alert);

            // This is the highest priority right now, so we need to interrupt the current alert.
            if (current == null) {
                // Nothing is being shown, so the new head is shown right away; this does nothing
                // while paused.
                showNextAlert();
            } else if (where == 0 && dialog != null) {
                // Interruption happens only when the new alert went to the front, a dialog is
                // visible, and the new type value is lower than the current one's.
                if (type < current.getIntOrDefault("type", 0)) {
                    current.getIntOrDefault("type", 0);

                    // Interrupt this alert at the correct priority level
                    where += 1;
                    while ( where < queue.size()) {
                        if (queue.get(where - 1).getIntOrDefault("type", 0) <= type)
                            break;
                        where++;
                    }

                    queue.add(where, current);

                    dismissDialog(); // and show new dialog immediately, thereby re-instating the interrupted one later
                }
            }

            // The post-increment returns the ID just stored in the alert and advances the counter.
            return nextId++;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        synchronized (this) {
            // Clearing both before showNextAlert satisfies its dialog == null assertion and lets
            // it take the next head.
            this.dialog = null;
            current = null;

            // When no further alert is shown, the activity is cast to ViewerActivityBase and the
            // page's DisplayController is told the alerts are done; a null controller or page
            // skips the call.
            if (!showNextAlert() && activity != null) {
                Project controller = ((ViewerActivityBase)activity).getDisplayController();
                if (controller != null) {
                    DisplayController page = controller.getDisplayController();
                    if (page != null) {
                        page.alertsDismissed();
                    }
                }
            }
        }
    }

    /**
     * Detaching (null) pauses the queue, puts a visible alert back into the queue under a new ID,
     * dismisses its dialog and drops the handler. Attaching posts a task to the UI thread that
     * builds the AlertHandler there, unpauses, and shows the next alert if no dialog is up.
     */
    public void setActivity(Activity activity) {
        synchronized (this) {
            if (activity == null) {
                paused = true;
                if (dialog != null) {
                    // current is not null here, so enqueue only inserts the alert. It does not try
                    // to show it, and it cannot interrupt itself, because its type is not lower
                    // than its own.
                    enqueue(current);
                    dismissDialog();
                }
                handler = null;
            }
            this.activity = activity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AlertQueue.this) {
                            // Rechecked because setActivity(null) may have run before this task;
                            // in that case the queue stays paused.
                            if (AlertQueue.this.activity != null) {
                                AlertQueue.this.handler = new AlertHandler();
                                paused = false;
                                if (dialog == null) {
                                    showNextAlert();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
