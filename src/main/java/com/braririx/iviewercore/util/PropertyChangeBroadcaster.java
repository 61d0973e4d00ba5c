package com.braririx.iviewercore.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.braririx.iviewercore.DebugUtils;

/**
 * Helper class for implementing KVO broadcasting on behalf of observed objects.
 * 
 */
public class PropertyChangeBroadcaster {
	
	/**
	 * Associated object. WeakReference is used to prevent circular reference pitfalls
	 */
	private final WeakReference<Object> owner;
	
	/**
	 * Both arrays may contain null or collected slots. Only the add methods grow them, by two, and
	 * they do so by replacing the array.
	 */
	private Map<String, WeakReference<PropertyChangeListener>[]> keyedListeners;
	private WeakReference<PropertyChangeListener>[] listeners;

	/**
	 * @param owner associated with the broadcaster
	 */
	public PropertyChangeBroadcaster(Object owner) {
		this.owner = new WeakReference<Object>(owner);
	}
	
	/**
	 * Adds a weak reference to a property change listener to an internal list. This method  
	 * adds the listener to first slot in the internal list it can find that has been "cleared".
	 * If this cannot be found the internal list is enlarged.
	 * @param l the listener to register  
	 */
	@SuppressWarnings("unchecked")
	public synchronized void addListener(PropertyChangeListener l) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		if (listeners == null) {
			listeners = new WeakReference[2];
			listeners[0] = new WeakReference<PropertyChangeListener>(l);
			return;
		}

		final WeakReference<PropertyChangeListener>[] ary = listeners;
		final int len = ary.length;
		WeakReference<PropertyChangeListener> weakRef;
		// Reuses the last null or collected slot, scanning from the end. The array grows only when
		// no slot is free.
		for (int i = len - 1; i >= 0; --i) {
			weakRef = ary[i];
			if (weakRef == null || weakRef.get() == null) {
				ary[i] = new WeakReference<PropertyChangeListener>(l);
				return;
			}
		}

		// At this point the array is full and we need to grow it
		final WeakReference<PropertyChangeListener>[] newList = new WeakReference[len + 2];
		System.arraycopy(ary, 0, newList, 0, len);
		newList[len] = new WeakReference<PropertyChangeListener>(l);
		// A fresh array is assigned, so a thread firing over the old array is unaffected.
		listeners = newList;
	}

	@SuppressWarnings("unchecked")
	public synchronized void addKeyedListener(final String key, PropertyChangeListener l) {
		if (DebugUtils.DEBUG) {
			DebugUtils.checkAssertion(key != null && !key.isEmpty());
		}
		if (keyedListeners == null) {
			keyedListeners = new HashMap<String, WeakReference<PropertyChangeListener>[]>(1);
		}
		
		// Uses the same slot reuse and growth as addListener, per key.
		WeakReference<PropertyChangeListener>[] ary = keyedListeners.get(key);
		if (ary == null) {
			ary = new WeakReference[2];
			ary[0] = new WeakReference<PropertyChangeListener>(l);
			keyedListeners.put(key, ary);
			return;
		}
		
		final int len = ary.length;
		for (int i = len - 1; i >= 0; --i) {
			if (ary[i] == null || ary[i].get() == null) {
				ary[i] = new WeakReference<PropertyChangeListener>(l);
				return;
			}
		}
		
		// At this point the array is full and we need to grow it
		final WeakReference<PropertyChangeListener>[] newArray = new WeakReference[len + 2];
		System.arraycopy(ary, 0, newArray, 0, len);
		newArray[len] = new WeakReference<PropertyChangeListener>(l);
		keyedListeners.put(key, newArray);
	}
	
	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		firePropertyChangeWithId(name, oldValue, newValue, null);
	}
	
	public void firePropertyChangeWithId(String name, Object oldValue, Object newValue, Object id) {
		// owner is weak. If it has been collected, the source is null, which EventObject rejects
		// with IllegalArgumentException.
		final PropertyChangeEvent event = new PropertyChangeEvent(owner.get(), name, oldValue, newValue); // we notify with explicit propagation id if specified.
		if (id != null) {
			event.setPropagationId(id);
		}

		// Not synchronized: the loop runs over a snapshot of the array reference. Slot changes
		// made during iteration may or may not be seen.
		final WeakReference<PropertyChangeListener>[] listeners = this.listeners;
		if (listeners != null) {
			for (final WeakReference<PropertyChangeListener> v : listeners) {
				if (v == null) {
					continue;
				}

				final PropertyChangeListener l = v.get();
				if (l != null) {
					l.propertyChange(event);
				}
			}
		}
		
		// Keyed listeners run after all general listeners, receive the same event, and are looked
		// up by property name.
		final Map<String,WeakReference<PropertyChangeListener>[]> map = keyedListeners;
		if (map != null) {
			final WeakReference<PropertyChangeListener>[] keyListeners = map.get(event.getPropertyName());
			if (keyListeners != null) {
				for (final WeakReference<PropertyChangeListener> v: keyListeners) {
					if (v == null){
						continue;
					}
					final PropertyChangeListener l = v.get();
					if (l != null) {
						l.propertyChange(event);
					}
				}
			}
		}
	}
	
	/**
	 * Not synchronized, and the live weak references are returned. A listener appears once per
	 * registration, general or keyed. The capacity counts keys rather than keyed listeners, so it
	 * is only a hint.
	 */
	public List<WeakReference<PropertyChangeListener>> getAllListeners() {
		final int capacity = (listeners == null ? 0 : listeners.length) + (keyedListeners == null ? 0 : keyedListeners.size());
		final List<WeakReference<PropertyChangeListener>> ret = new ArrayList<WeakReference<PropertyChangeListener>>(capacity);
		if (listeners != null && listeners.length>0) {
			for (final WeakReference<PropertyChangeListener> v: listeners) {
				if (v == null) {
					continue;
				}
				final PropertyChangeListener l = v.get();
				if (l != null) {
					ret.add(v);
				}
			}
		}
		if (keyedListeners != null) {
			for (final WeakReference<PropertyChangeListener>[] weakRefs: keyedListeners.values()) {
				for (final WeakReference<PropertyChangeListener> v: weakRefs) {
					if (v == null) {
						continue;
					}
					final PropertyChangeListener l = v.get();
					if (l != null) {
						ret.add(v);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes the PropertyChangeListener from any lists as a non-keyed listener and also from any keyed listeners.
	 * Listener is not removed from lists if it hasn't already been added to one.
	 * @param l The listener to remove
	 */
	public synchronized void removeListener(final PropertyChangeListener l) {
		if (l == null) {
			return;
		}

		// Every matching general slot is cleared. In each keyed array only the first match is
		// cleared, so a listener added twice under one key stays registered once.
		if (listeners != null) {
			WeakReference<PropertyChangeListener> weakRef;
			final int len = listeners.length;
			for (int i = 0; i < len; ++i) {
				weakRef = listeners[i];
				if (weakRef != null && weakRef.get() == l) {
					listeners[i] = null;
				}
			}
		}

		if (keyedListeners != null) {
			for (WeakReference<PropertyChangeListener>[] list : keyedListeners.values()) {
				final int len = list.length;
				for (int i = 0; i < len; ++i) {
					final WeakReference<PropertyChangeListener> weakRef = list[i];
					if (weakRef != null && weakRef.get() == l) {
						list[i] = null;
						break;
					}
				}
			}
		}

	}

	/**
	 * @param key the property key of the listener to remove
	 * @param l the PropertyChangeListener listening for changes
	 */
	public synchronized void removeKeyedListener(String key, PropertyChangeListener l) {
		// Clears only the first match under this key.
		final WeakReference<PropertyChangeListener>[] list = keyedListeners == null ? null : keyedListeners.get(key);
		if (list == null) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Warning: listener is not registered property event '%s': %s", key, l.toString());
			}
			return;
		}

		final int len = list.length;
		WeakReference<PropertyChangeListener> weakRef;
		for (int i = 0; i < len; ++i) {
			weakRef = list[i];
			if (weakRef != null && weakRef.get() == l) {
				list[i] = null;
				return;
			}
		}
	}
	
	@Override public String toString() {
		// Listeners are listed only in debug builds; other builds return Object's default text.
		if (DebugUtils.DEBUG) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("<KVOBroadcaster listeners=\n");
			WeakReference<PropertyChangeListener>[] list;
			
			list = listeners;
			if (list != null) {
				for (WeakReference<PropertyChangeListener> w: list) {
					if (w != null && w.get() != null) {
						sb.append("\t");
						sb.append(w.get().toString());
					}
				}
			}
			if (keyedListeners != null) {
				for (Map.Entry<String, WeakReference<PropertyChangeListener>[]> entry: keyedListeners.entrySet()) {
					if (entry.getValue() != null) {
						for (WeakReference<PropertyChangeListener> w: entry.getValue()) {
							if (w != null && w.get() != null) {
								sb.append(String.format("\t%s: %s", entry.getKey(), w.get().toString()));
							}
						}
					}
				}
			}
			
			
			sb.append(">");
			return sb.toString();
		} else {
			return super.toString();
		}
	}
}
