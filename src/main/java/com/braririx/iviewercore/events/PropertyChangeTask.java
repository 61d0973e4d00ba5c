package com.braririx.iviewercore.events;

import java.beans.PropertyChangeEvent;

/**
 * A task carrying the property change event it handles.
 */
public abstract class PropertyChangeTask implements Runnable {

    /**
     * Fixed at construction so run works on the event the task was created for.
     */
    protected final PropertyChangeEvent event;

    public PropertyChangeTask(final PropertyChangeEvent e) {
        event = e;
    }
}
