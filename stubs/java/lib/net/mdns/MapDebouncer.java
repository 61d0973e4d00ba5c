/*
 * Stand-in for the outside library lib.net.mdns, which no package registry serves: a small
 * working replacement written from its callers (nativecode/NsdServiceManager).
 */
package lib.net.mdns;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Passes found entries (non-null values) on at once and lost ones (null) only after a quiet
 * period in which the key was not found again.
 */
public class MapDebouncer<K, V>
{
	public interface Listener<K, V>
	{
		/** A found entry, or null for a lost one. */
		void put(K key, V value);
	}

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "MapDebouncer");
		thread.setDaemon(true);
		return thread;
	});

	private final int delayMillis;
	private final Listener<K, V> listener;
	private final Map<K, ScheduledFuture<?>> pendingRemovals = new HashMap<>();

	public MapDebouncer(int delayMillis, Listener<K, V> listener)
	{
		this.delayMillis = delayMillis;
		this.listener = listener;
	}

	public void update(final K key, V value)
	{
		synchronized (pendingRemovals)
		{
			ScheduledFuture<?> pending = pendingRemovals.remove(key);
			if (pending != null)
				pending.cancel(false);
			if (value == null)
			{
				pendingRemovals.put(key, timer.schedule(() -> {
					synchronized (pendingRemovals)
					{
						pendingRemovals.remove(key);
					}
					listener.put(key, null);
				}, delayMillis, TimeUnit.MILLISECONDS));
				return;
			}
		}
		listener.put(key, value);
	}
}
