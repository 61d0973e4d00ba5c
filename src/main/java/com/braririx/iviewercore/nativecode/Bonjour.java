/*
 * Bridges a native DNS-SD (Bonjour) stack to scripts in a Project: browsing for services,
 * publishing services, and reporting results through named script callbacks. Public enqueue
 * methods put start and stop requests on one pendingOperations queue. The native side is told
 * through signalQueue and is expected to call processQueue, which runs one request per call.
 * Native replies come back through the static *Reply methods, which find the matching operation by
 * its operation id. A static State field, the networkUp flag and notification-center observers
 * decide when the native stack is started, stopped for network loss or restarted.
 */
package com.braririx.iviewercore.nativecode;

import android.os.Build;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.network.WifiLockHolder;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Bonjour {
	static {
		// Runs once when the class loads, so the native methods declared below can be bound before
		// any of them is called.
		System.loadLibrary("cfnative");
	}

	/**
	 * Lifecycle of the native stack. reinitialize moves NOT_INITIALIZED or PAUSED_FOR_NETWORK_DOWN
	 * to INITIALIZING, and initializationResult then moves it to READY or FAILED. A network-down
	 * status operation moves READY to PAUSING_FOR_NETWORK_DOWN, and teardown moves READY or
	 * INITIALIZING to STOPPING. stopComplete ends either of those two.
	 */
	private enum State {
		NOT_INITIALIZED, INITIALIZING, READY, PAUSING_FOR_NETWORK_DOWN, PAUSED_FOR_NETWORK_DOWN, FAILED, STOPPING
	}

	/**
	 * Source of operation ids handed to native calls and matched in replies. It is only
	 * incremented while the pendingOperations lock is held.
	 */
	private static int nextOperationId = 1;

	private static State state = State.NOT_INITIALIZED;

	/**
	 * FIFO of work for processQueue. An entry whose isStarted is false is a start request, and a
	 * started entry is a request to stop that same object.
	 */
	private final static List<BonjourOperation> pendingOperations = new ArrayList<Bonjour.BonjourOperation>();
	/**
	 * Browse operations that have been started. Replies are routed by scanning this list for the
	 * operation id, so an operation only receives replies while it is listed here.
	 */
	private final static List<BrowseOperation> browseOperations = new ArrayList<Bonjour.BrowseOperation>();
	private final static List<PublishOperation> publishOperations = new ArrayList<Bonjour.PublishOperation>();

	/**
	 * Last known network state. It starts as true so the first operations start immediately, and
	 * only networkStatusTask changes it.
	 */
	private static boolean networkUp = true;
	public static boolean neverSetToTrueButWhoCares = false;
	private static WifiLockHolder bonjourLock;
	private static String deviceDescription;

	/**
	 * Builds DNS-SD TXT record bytes: each entry is one length byte followed by "key=value". With
	 * key "path" (4 bytes) and value "/x" (2 bytes), the length byte is 4+1+2 = 7. Entries with
	 * non-String values are dropped. Keys of 255 or more ASCII bytes are dropped, and values are
	 * cut so an entry never exceeds 255 bytes.
	 */
	private static byte[] encodeTxtRecord(Map<String, Object> mapTxtRecord) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
			for (Map.Entry<String, Object> entry : mapTxtRecord.entrySet()) {
				Object value = entry.getValue();
				String key = entry.getKey();
				byte[] keyBytes = key.getBytes(Strings.ASCII);
				if (keyBytes.length >= 255) {
					continue;
				}
				// Room left for the value once the key and '=' are counted. A 4-byte key leaves
				// 255-4-1 = 250 bytes.
				int maxValueLength = 255 - keyBytes.length - 1;
				byte[] valueBytes = null;
				if (value instanceof String) {
					valueBytes = ((String) value).getBytes(Strings.CHARSET);
				}
				if (valueBytes != null) {
					byte[] value_Bytes = valueBytes;
					maxValueLength = Math.min(value_Bytes.length, maxValueLength);
					// This length byte covers key, '=' and the possibly truncated value, which
					// matches how decodeTxtRecord walks the buffer.
					buffer.write(keyBytes.length + 1 + maxValueLength);
					buffer.write(keyBytes);
					buffer.write('=');
					buffer.write(value_Bytes, 0, maxValueLength);
				}
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
			return null;
		}
	}

	/**
	 * Inverse of encodeTxtRecord. Null input yields an empty map. If a length byte points past the
	 * end of the array, the exception is caught and the entries decoded before that point are
	 * returned.
	 */
	private static PooledMap /*<String, Object>*/decodeTxtRecord(byte[] txtRecord) {
		PooledMap /*<String, Object>*/mapTxtRecord = new PooledMap();
		if (txtRecord == null) {
			return mapTxtRecord;
		}
		try {
			int iChar = 0;
			final int len = txtRecord.length;
			while (iChar < len) {
				// Each entry starts with an unsigned length byte
				int count = txtRecord[iChar++] & 0xFF;
				if (count == 0) {
					continue;
				}
				int eqIx = 0;
				// Scans at most count bytes for '='. For bytes [7,'p','a','t','h','=','/','x'],
				// eqIx stops at 4, the key is "path", valueStart is 5, and the value is the 7-5 =
				// 2 bytes "/x". An entry "a=" gets the empty string.
				while (eqIx != count && txtRecord[iChar + eqIx] != '=') {
					++eqIx;
				}
				// Entries without '=' are skipped
				if (eqIx != count) {
					int valueStart = eqIx + 1;
					mapTxtRecord.put(new String(txtRecord, iChar, eqIx, Strings.ASCII),
							valueStart < count ? new String(txtRecord, iChar + valueStart, count - valueStart, Strings.CHARSET) : "");
				}
				iChar += count;
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
		}
		return mapTxtRecord;
	}

	/**
	 * Routes a browse reply by operation id. A non-zero error fails the operation. Otherwise
	 * moreComing true records the service, and the caller receives addService's result (false for
	 * a duplicate). moreComing false removes the service. The method returns false when no
	 * operation matches or an exception is thrown.
	 */
	public static boolean browseServiceReply(int opid, int errorCode, boolean moreComing, String serviceName, String regtype, String replyDomain) {
		try {
			synchronized (browseOperations) {
				for (BrowseOperation op : browseOperations) {
					if (opid == op.getOperationId()) {
						if (errorCode != 0/*kDNSServiceErr_NoError*/) {
							op.fail(errorCode);
						} else if (moreComing) {
							return op.addService(serviceName, regtype, replyDomain);
						} else {
							op.removeService(serviceName, regtype, replyDomain);
						}
						return true;
					}
				}
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Exception caught while processing browseServiceReply: %s", e.toString());
			}
		}
		return false;
	}

	/**
	 * Deduplicates by service type and name before queuing a new browse. A queued start for the
	 * same pair makes this a no-op. A queued stop for it is withdrawn, so the running browse
	 * simply continues. A matching running browse also makes this a no-op. Lock order here is
	 * pendingOperations, then browseOperations.
	 */
	public static void enqueueStartBrowseOperation(String serviceType, String name, String strCallback, Project context) {
		synchronized (pendingOperations) {
			// check if an identical operation is pending, return if nothing to
			// do
			for (BonjourOperation pending : pendingOperations) {
				if (pending instanceof BrowseOperation) {
					BrowseOperation pendingBrowse = (BrowseOperation) pending;
					if (pendingBrowse.getServiceType().equals(serviceType) && pendingBrowse.getServiceName().equals(name)) {
						if (pendingBrowse.isStarted()) {
							// cancel the pending stop operation
							pendingOperations.remove(pendingBrowse);
						}
						return;
					}
				}
			}
			synchronized (browseOperations) {
				// check if identical operation is already running, return if so
				for (BrowseOperation op : browseOperations) {
					if (op.getServiceType().equals(serviceType) && op.getServiceName().equals(name)) {
						return;
					}
				}
			}
			// enqueue a start operation
			enqueue(new BrowseOperation(context, strCallback, nextOperationId++, serviceType, name));
		}
	}

	/**
	 * Same deduplication as enqueueStartBrowseOperation, applied to publications. The TXT map is
	 * encoded immediately inside the PublishOperation constructor.
	 */
	public static void enqueueStartPublishingOperation(String serviceType, String name, int port, Map<String, Object> mapTxtRecord, String strCallback, Project context) {
		synchronized (pendingOperations) {
			// check if an identical operation is pending, return if nothing to
			// do
			for (BonjourOperation pending : pendingOperations) {
				if (pending instanceof PublishOperation) {
					PublishOperation pendingPublish = (PublishOperation) pending;
					if (pendingPublish.getServiceType().equals(serviceType) && pendingPublish.getServiceName().equals(name)) {
						if (pendingPublish.isStarted()) {
							// cancel the pending stop operation
							pendingOperations.remove(pendingPublish);
						}
						return;
					}
				}
			}
			synchronized (publishOperations) {
				// check if identical operation is already running, return if so
				for (PublishOperation pub : publishOperations) {
					if (pub.getServiceType().equals(serviceType) && pub.getServiceName().equals(name)) {
						return;
					}
				}
			}
			// enqueue a start operation
			enqueue(new PublishOperation(context, strCallback, nextOperationId++, serviceType, name, port, mapTxtRecord));
		}
	}

	/**
	 * Before the stack has ever been initialized, there can be no running browse to stop. If a
	 * start for the pair is still queued, it is simply withdrawn. If a stop is already queued, the
	 * call is a no-op. Otherwise the running operation object itself is queued, and processQueue
	 * sees isStarted and calls stopOperation on it.
	 */
	public static void enqueueStopBrowseOperation(String serviceType, String serviceName) {
		if (state == State.NOT_INITIALIZED) {
			// nothing to stop
			return;
		}
		synchronized (pendingOperations) {
			// check if an identical operation is pending, return if nothing to
			// do
			for (BonjourOperation pending : pendingOperations) {
				if (pending instanceof BrowseOperation) {
					BrowseOperation pendingBrowse = (BrowseOperation) pending;
					if (pendingBrowse.getServiceType().equals(serviceType) && pendingBrowse.getServiceName().equals(serviceName)) {
						if (!pendingBrowse.isStarted()) {
							// no need to enqueue a stop operation
							pendingOperations.remove(pendingBrowse);
						}
						return;
					}
				}
			}
			synchronized (browseOperations) {
				// identical operation is already running, enqueue a stop
				// operation
				for (BonjourOperation _op : browseOperations) {
					BrowseOperation op = (BrowseOperation) _op;
					if (op.getServiceType().equals(serviceType) && op.getServiceName().equals(serviceName)) {
						enqueue(op);
						return;
					}
				}
			}
		}
	}

	/**
	 * Publication counterpart of enqueueStopBrowseOperation, using the same rules for queued
	 * starts, queued stops and running publications.
	 */
	public static void enqueueStopPublishingOperation(String serviceType, String serviceName) {
		if (state == State.NOT_INITIALIZED) {
			// nothing to stop
			return;
		}
		synchronized (pendingOperations) {
			// check if an identical operation is pending, return if nothing to
			// do
			for (BonjourOperation pending : pendingOperations) {
				if (pending instanceof PublishOperation) {
					PublishOperation pendingPublish = (PublishOperation) pending;
					if (pendingPublish.getServiceType().equals(serviceType) && pendingPublish.getServiceName().equals(serviceName)) {
						if (!pendingPublish.isStarted()) {
							// no need to enqueue a stop operation
							pendingOperations.remove(pendingPublish);
						}
						return;
					}
				}
			}
			synchronized (publishOperations) {
				// identical operation is already running, enqueue a stop
				// operation
				for (BonjourOperation _op : publishOperations) {
					PublishOperation op = (PublishOperation) _op;
					if (op.getServiceType().equals(serviceType) && op.getServiceName().equals(serviceName)) {
						enqueue(op);
						return;
					}
				}
			}
		}
	}

	/**
	 * Completion of the native start begun in reinitialize. Non-zero marks the stack FAILED. On
	 * success, operations queued during INITIALIZING are released by signalling the queue, because
	 * enqueue only signals in READY.
	 */
	public static void initializationResult(int errorCode) {
		if (errorCode != 0 /*kDNSServiceErr_NoError*/) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Bonjour failed initializing with error code %d", errorCode);
			}
			state = State.FAILED;
		} else {
			state = State.READY;

			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Bonjour initialization successful, status = %s", state.toString());
			}

			// After a restart, existing operations have to be resumed, or paused if the network is
			// down. Queuing a NetworkStatusOperation with the current flag does that on the queue
			// thread.
			if (!networkUp || !browseOperations.isEmpty() || !publishOperations.isEmpty()) {
				// notify observers of current network status
				enqueue(new NetworkStatusOperation(networkUp));
			}

			// Removing first keeps repeated initializations from registering the observer more
			// than once for "localIPAddressUpdated".
			NotificationCenter.removeObservers(networkStatusTask);
			NotificationCenter.addObserver("localIPAddressUpdated", null, networkStatusTask, networkStatusTask);

			// Process pending operations
			synchronized (pendingOperations) {
				if (!pendingOperations.isEmpty()) {
					signalQueue();
				}
			}
		}
	}

	public static void log(int level, String message) {
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(level, message);
		}
	}

	/**
	 * Process one pending operation and signal the queue again if more are pending
	 */
	public static void processQueue() {
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(1, "Bonjour.processQueue");
		}

		// Takes at most one entry under the lock, then runs it with the lock released, so the
		// operation's own locking and callbacks do not run inside the queue lock.
		BonjourOperation nextOperation = null;
		boolean moreComing = false;

		synchronized (pendingOperations) {
			if (!pendingOperations.isEmpty()) {
				nextOperation = pendingOperations.remove(0);
			}
			moreComing = !pendingOperations.isEmpty();
		}

		if (nextOperation != null) {
			try {
				// One queue carries both kinds of request: a started operation is stopped, and any
				// other is started.
				if (nextOperation.isStarted()) {
					nextOperation.stopOperation();
				} else {
					nextOperation.startOperation();
				}
			} catch (Exception e) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(0, "Exception caught when starting: %s", e.toString());
					DebugUtils.logger.logException(e);
				}
			}
		}

		if (moreComing) {
			signalQueue();
		}
	}

	/**
	 * Routes a publish reply by operation id. A non-zero error reports failure to the script and
	 * stops the publication. Success records the native reference and the name actually
	 * registered, which is what the script is then told.
	 */
	public static void publishServiceReply(int opid, long serviceRef, int errorCode, String serviceName) {
		try {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Received publishServiceReply opid=%d publishRef=%d errorCode=%d publishedName=%s", opid, serviceRef, errorCode,
						Strings.describe(serviceName));
			}
			synchronized (publishOperations) {
				for (PublishOperation op : publishOperations) {
					if (opid == op.getOperationId()) {
						if (errorCode != 0) {
							op.fail(errorCode);
						} else {
							op.onPublished(serviceRef, serviceName);
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Exception caught while processing browseServiceReply: %s", e.toString());
			}
		}
	}

	/**
	 * Callers must hold the pendingOperations lock or be the queue thread. With the stack
	 * uninitialized, an enqueue starts it. In READY the native side is signalled. In any other
	 * state the entry waits until initializationResult signals.
	 */
	private static void enqueue(BonjourOperation op) {
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(0, "Enqueueing %s", op.toString());
		}
		pendingOperations.add(op);
		if (state == State.NOT_INITIALIZED) {
			reinitialize();
		} else if (state == State.READY) {
			signalQueue();
		}
	}

	/**
	 * Routes an address-resolution reply to its browse operation. A non-zero error fails the whole
	 * browse, not just the one service.
	 */
	public static void resolveAddressReply(int opid, long resolveRef, int errorCode, String address, int ifIndex, boolean moreComing) {
		try {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Received resolveAddressReply opid=%d addResolutionID=%d errorCode=%d address=%s", opid, resolveRef, errorCode,
						Strings.describe(address));
			}
			synchronized (browseOperations) {
				for (BrowseOperation op : browseOperations) {
					if (opid == op.getOperationId()) {
						if (errorCode != 0) {
							op.fail(errorCode);
						} else {
							op.onAddressResolved(resolveRef, address, ifIndex, moreComing);
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Exception caught while processing browseServiceReply: %s", e.toString());
			}
		}
	}

	/**
	 * Routes a service-resolution reply (host, port, TXT bytes and any follow-up address
	 * resolution id) to its browse operation. An error fails the browse.
	 */
	public static void resolveServiceReply(int opid, long resolveRef, int errorCode, String hosttarget, int port, byte[] TXTRecord, long addResolutionID,
			boolean moreComing) {
		try {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Received resolveServiceReply opid=%d resolveID=%d errorCode=%d hosttarget=%s port=%d TXTRecord=%s", opid, resolveRef,
						errorCode, Strings.describe(hosttarget), port, Strings.describe(TXTRecord));
			}
			synchronized (browseOperations) {
				for (BrowseOperation op : browseOperations) {
					if (opid == op.getOperationId()) {
						if (errorCode != 0) {
							op.fail(errorCode);
						} else {
							op.onServiceResolved(resolveRef, hosttarget, port, TXTRecord, addResolutionID, moreComing);
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Exception caught while processing browseServiceReply: %s", e.toString());
			}
		}
	}

	/**
	 * Tells the browse operation which native resolve reference belongs to which discovered
	 * service, so later resolveServiceReply calls can be matched by that reference.
	 */
	public static void resolveServiceStart(int opid, String type, String name, String domain, long resolveRef) {
		try {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Received resolveServiceStart opid=%d type=%s name=%s domain=%s resolveID=%d",
						opid, Strings.describe(type), Strings.describe(name), Strings.describe(domain), resolveRef);
			}
			synchronized (browseOperations) {
				for (BrowseOperation op : browseOperations) {
					if (opid == op.getOperationId()) {
						op.onResolutionStarted(name, type, domain, resolveRef);
						break;
					}
				}
			}
		} catch (Exception e) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.logException(e);
			}
		}
	}

	/**
	 * Re-registers reinitializeTask on every call so that a later
	 * "ReinitializeBonjourNotification" can restart the stack. A native start is only attempted
	 * from NOT_INITIALIZED or PAUSED_FOR_NETWORK_DOWN.
	 */
	private static void reinitialize() {
		NotificationCenter.removeObservers(reinitializeTask);
		NotificationCenter.addObserver("ReinitializeBonjourNotification", null, reinitializeTask, reinitializeTask);

		if (state == State.NOT_INITIALIZED || state == State.PAUSED_FOR_NETWORK_DOWN) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Bonjour going to initialize");
			}

			// Set before start() so that enqueue calls made meanwhile only queue their work. A
			// failed start reverts to NOT_INITIALIZED, so the next enqueue tries again.
			state = State.INITIALIZING;
			int err = start();
			if (err == 0 /*kDNSServiceErr_NoError*/) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(0, "-> native thread created, waiting for init complete, status=%s", state.toString());
				}
			} else {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(0, "-> Bonjour failed to initialize with error %d", err);
				}
				state = State.NOT_INITIALIZED;
			}
		}

		// never true, so these calls are never made
		if (neverSetToTrueButWhoCares == true) {
			processQueue();

			browseServiceReply(0, 0, false, "", "", "");
		}
	}

	/**
	 * Runs on "ReinitializeBonjourNotification", which stopComplete posts when the network
	 * returned during a pause. The stack is restarted only if some browse or publication still
	 * exists.
	 */
	private final static NotificationRunnable reinitializeTask = new NotificationRunnable() {
		@Override
		public void run() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Callback for ReinitializeBonjour with status=%s", state.toString());
			}
			if ((state == State.NOT_INITIALIZED || state == State.PAUSED_FOR_NETWORK_DOWN) && (!browseOperations.isEmpty() || !publishOperations.isEmpty())) {
				reinitialize();
			}
		}
	};

	/**
	 * Observer of "localIPAddressUpdated". The network counts as up when either the IPv4 or IPv6
	 * address string is non-empty. Only a change from the stored networkUp value triggers work.
	 */
	private final static NotificationRunnable networkStatusTask = new NotificationRunnable() {
		@Override
		public void run() {
			PooledMap /*<String, String>*/map = (PooledMap /*<String, String>*/) getNotification().getUserInfo();

			// decide whether we got a network up or down notification
			boolean isNetworkUp = true;
			if (map.getString("ipv4address").isEmpty() && map.getString("ipv6address").isEmpty()) {
				isNetworkUp = false;
			}

			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Got a network status change notification: connected = %b, networkUp = %b, status = %s", isNetworkUp, networkUp, state
						.toString());
			}

			if (networkUp == isNetworkUp) {
				// no change, nothing to do
				return;
			}

			boolean enqueue = false;

			// Down to up: if the stack was paused for the outage, it is restarted. Its
			// initializationResult then queues NetworkStatusOperation(true), which resumes the
			// listed operations.
			if (networkUp == false) { // notification that network is now up
				networkUp = true;
				if (state == State.PAUSED_FOR_NETWORK_DOWN) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Re-initializing the Bonjour stack right away on network UP");
					}
					reinitialize();
				}
			} else { // notification that network is now down
				// Up to down: only a READY stack is paused through the queue, so pausing is
				// ordered with other requests. In other states only the flag changes.
				if (state == State.READY) {
					enqueue = true;
				}
			}

			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "-> enqueue = %b", enqueue);
			}

			if (enqueue) {
				networkUp = isNetworkUp;
				enqueue(new NetworkStatusOperation(networkUp));
			} else {
				networkUp = isNetworkUp;
			}
		}
	};

	/**
	 * Called when a native stop finishes. A network-down pause becomes PAUSED_FOR_NETWORK_DOWN. If
	 * the network has already come back, the reinitialize notification is posted to the UI thread
	 * to restart. Any other stop, such as teardown, leaves the stack NOT_INITIALIZED.
	 */
	public static void stopComplete() {
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(0, "Stop complete after %s", state.toString());
		}
		if (state == State.PAUSING_FOR_NETWORK_DOWN) {
			// network down, waiting for network up from notification center
			state = State.PAUSED_FOR_NETWORK_DOWN;
			if (networkUp) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(1, "-> posting a REINITIALIZE BONJOUR notification because network is now up");
				}
				NotificationCenter.postNotificationToUiThread("ReinitializeBonjourNotification", null, null);
			}
		} else {
			state = State.NOT_INITIALIZED;
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Stop complete, setting status to %s", state.toString());
			}
		}
	}

	/**
	 * Keeps a WifiLockHolder acquired while any browse or publication is listed, and releases it
	 * when both lists are empty. The holder is created lazily on first need and reused afterwards.
	 * Callers invoke this right after changing either list.
	 */
	private static void updateBonjourLock() {
		boolean hasWork = false;
		synchronized (publishOperations) {
			hasWork = !publishOperations.isEmpty();
		}
		synchronized (browseOperations) {
			hasWork = hasWork || !browseOperations.isEmpty();
			if (hasWork) {
				if (bonjourLock == null) {
					bonjourLock = NetworkStatusMonitor.getInstance().createConnection("BonjourBrariRix", true);
				}
				bonjourLock.acquire();
			} else {
				if (bonjourLock != null) {
					bonjourLock.release();
				}
			}
		}
	}

	/**
	 * Unregisters both observers and, if the stack is running or starting, asks the native side to
	 * stop. The state becomes STOPPING until stopComplete. The queued and running operation lists
	 * are left as they are.
	 */
	public static void teardown() {
		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(0, "Teardown Bonjour manager");
		}

		NotificationCenter.removeObservers(networkStatusTask);
		NotificationCenter.removeObservers(reinitializeTask);
		if (state == State.READY || state == State.INITIALIZING) {
			state = State.STOPPING;

			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Setting status to %s", state.toString());
			}

			stop();
		}
	}

	/***** BEGIN NATIVE *****/

	private native static int start();

	/**
	 * Starts a native browse and returns its reference. resume treats a zero reference as "not
	 * running".
	 */
	public native static long startLookup(int operationId, String type, String serviceName) throws BonjourException;

	public native static long startPublishing(int operationId, String serviceType, String serviceName, int port, byte[] txtRecord) throws BonjourException;

	private native static void stop();

	private native static void signalQueue();

	/**
	 * Cancels one native browse, resolve, address-resolution or publish by the reference the
	 * native side handed out.
	 */
	public native static void stopNativeOperation(long reference);

	/***** END NATIVE *****/

	protected static abstract class BonjourOperation {

		/**
		 * Script context used for callbacks. It is null for NetworkStatusOperation, which never
		 * calls back.
		 */
		protected final Project context;
		protected final String callbackName;
		protected final int operationId;
		protected final String serviceType;
		protected final String serviceName;
		/**
		 * Native reference of the running browse or publication. Zero means none is running.
		 */
		protected long nativeRef;
		/**
		 * Starts true so the first resume actually calls into native code.
		 */
		protected boolean paused = true;
		/**
		 * Tells processQueue and the enqueue methods whether a queued entry is a start or a stop
		 * request.
		 */
		protected boolean started;

		public BonjourOperation(Project context, String callbackName, int operationId, String serviceType, String serviceName) {
			this.context = context;
			this.callbackName = callbackName;
			this.operationId = operationId;
			this.serviceType = serviceType;
			this.serviceName = serviceName;
		}

		public String getServiceName() {
			return serviceName;
		}

		public int getOperationId() {
			return operationId;
		}

		abstract void startOperation();

		abstract void stopOperation();

		public String getServiceType() {
			return serviceType;
		}

		public boolean isStarted() {
			return started;
		}

	}

	protected static class BrowseOperation extends BonjourOperation {

		/**
		 * One map per discovered service, keyed by "name", "type" and "domain". Resolution later
		 * adds "resolutionRef", "hostname", "port", "data", "addrResolutionRef" and "addresses". A
		 * service is reported to the script as added only once its resolutions finish.
		 */
		private final List<PooledMap /*<String, Object>*/> services = new ArrayList<PooledMap /*<String, Object>*/>();

		public BrowseOperation(Project context, String callbackName, int operationId, String serviceType, String serviceName) {
			super(context, callbackName, operationId, serviceType, serviceName);
		}

		private void notifyServiceAdded(PooledMap /*<String, Object>*/map) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(2, "notify service added: %s", Strings.describe(map));
			}
			JsBridge bridge = context.getJsBridge();
			if (bridge != null) {
				// Script callbacks take [added, removed, error]. This one reports a single added
				// service as JSON with error 0.
				bridge.evaluateScript(String.format((java.util.Locale) null, "%s.apply(null,[[%s],[],0])", callbackName, Strings.toJson(map, context.getJsonMapper())));
			}
		}

		/**
		 * Stops any native resolve still attached to the service and drops its references, so the
		 * map passed on to the removal callback carries no stale references.
		 */
		private void cancelResolutions(PooledMap map) {
			Long addrResolutionRef = (Long) map.get("addrResolutionRef");
			if (addrResolutionRef != null) {
				Bonjour.stopNativeOperation(addrResolutionRef);
				map.remove("addrResolutionRef");
			}
			Long resolutionRef = (Long) map.get("resolutionRef");
			if (resolutionRef != null) {
				Bonjour.stopNativeOperation(resolutionRef);
				map.remove("resolutionRef");
			}
		}

		@Override
		public void startOperation() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Starting %s", toString());
			}
			// The operation is listed, and the Wi-Fi lock updated, before native work starts. With
			// the network down it still counts as started but stays paused, and
			// NetworkStatusOperation(true) resumes it later. If resume fails, started stays false,
			// and resume has already unlisted it.
			if (!started) {
				synchronized (browseOperations) {
					browseOperations.add(this);
					updateBonjourLock();
				}

				boolean active = false;
				if (networkUp) {
					active = resume();
				} else {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(1, "-> network is not up, not starting now (just added to currentLookups)");
					}
					active = true;
					paused = true;
				}
				started = active;
			}
		}

		@Override
		public void stopOperation() {
			// Pausing first reports every known service as removed to the script and cancels the
			// native browse. Only then is the operation unlisted and its callback wrapper dropped.
			pause();
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Stopping %s", toString());
			}

			synchronized (browseOperations) {
				browseOperations.remove(this);
				updateBonjourLock();
			}

			JsBridge bridge = context.getJsBridge();
			if (bridge != null) {
				bridge.dropFunctionWrapper(callbackName);
			}
		}

		/**
		 * Records a newly seen service without telling the script. A repeat of the same name, type
		 * and domain returns false and leaves the list unchanged.
		 */
		public boolean addService(String serviceName, String regtype, String replyDomain) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Add service: name=%s type=%s domain=%s", serviceName, regtype, replyDomain);
			}

			for (PooledMap/*<String, Object>*/map : services) {
				if (serviceName.equals(map.getString("name")) && regtype.equals(map.getString("type")) && replyDomain.equals(map.getString("domain"))) {
					// Already here
					return false;
				}
			}
			PooledMap /*<String, Object>*/map = PooledMap.ofPairs(serviceName, "name", regtype, "type", replyDomain, "domain");
			services.add(map);
			return true;
		}

		/**
		 * Appends each resolved address to the service whose "addrResolutionRef" matches. On the
		 * last reply (moreComing false), the native resolution is stopped, its reference removed
		 * and the completed service reported to the script.
		 */
		public void onAddressResolved(long addResolutionID, String address, int ifIndex, boolean moreComing) {
			for (PooledMap /*<String, Object>*/map : services) {
				Long addrResolutionRef = (Long) map.get("addrResolutionRef");
				if (addrResolutionRef != null && addrResolutionRef == addResolutionID) { // this is the service we were seeking
					if (address != null && !address.isEmpty()) {
						@SuppressWarnings("unchecked")
						List<String> addresses = (List<String>) map.get("addresses");
						addresses.add(address);
					}
					if (!moreComing) {
						Bonjour.stopNativeOperation(addResolutionID);
						map.remove("addrResolutionRef");
						notifyServiceAdded(map);
					}
				}
			}
		}

		/**
		 * Reports the error message to the script with empty added and removed lists, then stops
		 * the whole browse. Nothing happens when there is no context.
		 */
		public void fail(int errorCode) {
			if (context != null) {
				JsBridge bridge = context.getJsBridge();
				if (bridge != null) {
					ObjectMapper mapper = context.getJsonMapper();
					bridge.evaluateScript(String.format("%s.apply(null,[[],[],%s])", callbackName, Strings.toJson(BonjourException.messageForError(errorCode), mapper)));
				}
				stopOperation();
			}
		}

		void pause() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Pausing %s", toString());
			}

			// Works on a copy because removeService removes entries from services while this loop
			// runs.
			if (!paused) {
				try {
					List<PooledMap /*<String, Object>*/> servicesCopy = new ArrayList<PooledMap /*<String, Object>*/>(services);
					for (PooledMap map : servicesCopy) {
						removeService(map.getString("name"), map.getString("type"), map.getString("domain"));
					}
					if (nativeRef != 0) {
						Bonjour.stopNativeOperation(nativeRef);
						nativeRef = 0;
					}
				} catch (Exception e) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.logException(e);
					}
				}
				paused = true;
			}
		}

		/**
		 * Removing inside the loop is followed at once by break, so iteration never continues over
		 * the modified list. A service not found produces no callback.
		 */
		public void removeService(String serviceName, String regtype, String replyDomain) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Remove service: name=%s type=%s domain=%s", serviceName, regtype, replyDomain);
			}
			PooledMap /*<String, Object>*/ service = null;

			for (PooledMap /*<String, Object>*/map : services) {
				if (serviceName.equals(map.getString("name")) && regtype.equals(map.getString("type")) && replyDomain.equals(map.getString("domain"))) {
					services.remove(map);
					service = map;
					break;
				}
			}

			if (service != null) {
				cancelResolutions(service);
				if (context != null) {
					JsBridge bridge = context.getJsBridge();
					if (bridge != null) {
						// Reports the removed service, including any resolved hostname, port, data
						// and addresses, in the second callback list.
						bridge.evaluateScript(String.format("%s.apply(null,[[],[%s],0])", callbackName, Strings.toJson(service, context.getJsonMapper())));
					}
				}
			}
		}

		/**
		 * Fills host, port and decoded TXT data for the service whose "resolutionRef" matches, and
		 * stops at the first match. A non-zero addResolutionID means address lookups follow. An
		 * earlier unfinished address resolution is stopped and replaced by the new one.
		 */
		public void onServiceResolved(long resolveRef, String hosttarget, int port, byte[] TXTRecord, long addResolutionID, boolean moreComing) {
			for (PooledMap /*<String, Object>*/map : services) {
				Long resRef = (Long) map.get("resolutionRef");
				if (resRef != null && resRef == resolveRef) {
					map.put("hostname", hosttarget);
					map.put("port", port);
					map.put("data", decodeTxtRecord(TXTRecord));
					// Either way, there will be at least one address now, so
					// we need to initialize the list
					if (addResolutionID != 0) {
						if (map.get("addrResolutionRef") != null) {
							if (DebugUtils.DEBUG) {
								DebugUtils.logger.log(0, "Warning;: existing ongoing address resolution for %s, cancelling and starting a new one", hosttarget);
							}
							Bonjour.stopNativeOperation((Long) map.get("addrResolutionRef"));
						}
						map.put("addrResolutionRef", addResolutionID);
					}
					// The address list is reset on every resolve reply, so addresses from an
					// earlier reply are discarded.
					map.put("addresses", new ArrayList<String>(1));

					if (!moreComing) {
						map.remove("resolutionRef");
					}

					// If an address resolution is still pending, reporting waits for
					// onAddressResolved. Otherwise a final reply reports the service now.
					if (!moreComing && map.get("addrResolutionRef") == null) {
						notifyServiceAdded(map);
					}
					return;
				}
			}
		}

		public void onResolutionStarted(String name, String type, String domain, long resolutionID) {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(1, "Resolution started for name=%s type=%s domain=%s", name, type, domain);
			}

			for (PooledMap /*<String, Object>*/ map : services) {
				if (name.equals(map.getString("name")) && type.equals(map.getString("type")) && domain.equals(map.getString("domain"))) {
					map.put("resolutionRef", resolutionID);
					break;
				}
			}
		}

		/**
		 * Starts the native browse only while paused, passing null instead of an empty service
		 * name. A BonjourException unlists the operation. Paused ends up true exactly when
		 * nativeRef is zero, so an already running browse returns true without a new native call.
		 */
		boolean resume() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Resuming %s", toString());
			}

			if (paused) {
				try {
					nativeRef = Bonjour.startLookup(operationId, serviceType, serviceName.isEmpty() ? null : serviceName);
				} catch (BonjourException e) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.logException(e);
					}
					synchronized (browseOperations) {
						browseOperations.remove(this);
						updateBonjourLock();
					}
				}
			}
			paused = nativeRef == 0;

			return !paused;
		}

		@Override
		public String toString() {
			if (DebugUtils.DEBUG) {
				return String.format((java.util.Locale) null, "BonjourBrowseOperation type=%s name=%s", serviceType, serviceName);
			} else {
				return super.toString();
			}
		}

	}

	protected static class PublishOperation extends BonjourOperation {

		/**
		 * Port announced for the service, and echoed in every publish callback.
		 */
		private final int port;
		/**
		 * Name passed to startPublishing. It is replaced by the name the native side reports in
		 * onPublished.
		 */
		private String publishedName;
		private byte[] txtRecord;

		/**
		 * Encodes the TXT map once, here. An empty or null service name is replaced by a
		 * description built once per process and cached in deviceDescription: manufacturer, model
		 * and device name, e.g. "M", "X1" and "Kitchen" become "M X1 - Kitchen". If that
		 * description is empty, publishedName stays null.
		 */
		public PublishOperation(Project context, String callbackName, int operationId, String serviceType, String serviceName, int port, Map<String, Object> txtRecord) {
			super(context, callbackName, operationId, serviceType, serviceName);
			this.port = port;
			this.txtRecord = encodeTxtRecord(txtRecord);
			if (serviceName == null || serviceName.isEmpty()) {
				if (deviceDescription == null) {
					StringBuilder sb = new StringBuilder(64);
					if (Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty()) {
						sb.append(Build.MANUFACTURER);
					}
					String modelName = Build.MODEL;
					if (modelName != null && !modelName.isEmpty()) {
						if (sb.length() > 0) {
							sb.append(' ');
						}
						sb.append(modelName);
					}
					String n = context.getDeviceName();
					if (n != null && !n.isEmpty()) {
						if (sb.length() > 0) {
							sb.append(" - ");
						}
						sb.append(n);
					}
					deviceDescription = sb.toString();
				}
				if (!deviceDescription.isEmpty()) {
					publishedName = deviceDescription;
				}
			} else {
				publishedName = serviceName;
			}
		}

		/**
		 * Publish callbacks take [type, name, port, success, error]. Here success is false, the
		 * requested name is echoed, and the publication is stopped whether or not a script is
		 * attached.
		 */
		private void reportError(String error) {
			if (context != null) {
				JsBridge bridge = context.getJsBridge();
				if (bridge != null) {
					ObjectMapper mapper = context.getJsonMapper();
					bridge.evaluateScript(String.format("%s.apply(null,[%s,%s,%d,false,%s])", callbackName, Strings.toJson(serviceType, mapper), Strings.toJson(serviceName, mapper), port, Strings.toJson(error, mapper)));
				}
			}
			stopOperation();
		}

		@Override
		void startOperation() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Starting %s", toString());
			}

			synchronized (publishOperations) {
				publishOperations.add(this);
				updateBonjourLock();
			}
			// Marked started even when the network is down. It is then only listed, and
			// NetworkStatusOperation(true) calls resume later.
			started = true;

			if (!networkUp) {
				if (DebugUtils.DEBUG) {
					DebugUtils.logger.log(1, "-> network is not up, not starting now (just added to currentPublications)");
				}
			} else {
				resume();
			}
		}

		/**
		 * Cancels any native registration, clears started, unlists the publication and drops its
		 * script callback wrapper.
		 */
		@Override
		void stopOperation() {
			stopNative();
			started = false;

			synchronized (publishOperations) {
				publishOperations.remove(this);
				updateBonjourLock();
			}

			JsBridge bridge = context.getJsBridge();
			if (bridge != null) {
				bridge.dropFunctionWrapper(callbackName);
			}
		}

		public void fail(int errorCode) {
			reportError(BonjourException.messageForError(errorCode));
		}

		/**
		 * Cancels the native registration only while active, so a second call does nothing. Unlike
		 * stopOperation it keeps the publication listed, so a later resume can register it again.
		 */
		void stopNative() {
			if (!paused) {
				Bonjour.stopNativeOperation(nativeRef);
				nativeRef = 0;
				paused = true;
			}
		}

		/**
		 * Adopts the reference from the reply, which replaces the one returned by startPublishing,
		 * and the final registered name. The script gets success true with that name.
		 */
		public void onPublished(long serviceRef, String publishedName) {
			this.nativeRef = serviceRef;
			this.publishedName = publishedName;
			if (context != null) {
				JsBridge bridge = context.getJsBridge();
				if (bridge != null) {
					ObjectMapper mapper = context.getJsonMapper();
					bridge.evaluateScript(String.format("%s.apply(null,[%s,%s,%d,true,null])", callbackName, Strings.toJson(serviceType, mapper), Strings.toJson(publishedName, mapper), port));
				}
			}
		}

		/**
		 * Registers with the native side only while paused. On BonjourException the script is told
		 * the message through reportError, which already stops and unlists the operation, and
		 * false is returned.
		 */
		boolean resume() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Resuming %s", toString());
			}

			if (paused) {
				try {
					nativeRef = Bonjour.startPublishing(operationId, serviceType, publishedName, port, txtRecord);
				} catch (BonjourException e) {
					reportError(e.getMessage());
					synchronized (publishOperations) {
						publishOperations.remove(this);
						updateBonjourLock();
					}
					return false;
				}
			}
			paused = nativeRef == 0;
			return !paused;
		}

		@Override
		public String toString() {
			if (DebugUtils.DEBUG) {
				return String.format((java.util.Locale) null, "BonjourPublishOperation type=%s name=%s port=%d", serviceType, serviceName, port);
			} else {
				return super.toString();
			}
		}
	}

	/**
	 * Queue entry that applies a network change to all listed operations and to the native stack.
	 * It is never listed itself. With isStarted false, processQueue always calls startOperation on
	 * it, and stopOperation does nothing.
	 */
	protected static class NetworkStatusOperation extends BonjourOperation {
		private boolean networkAvailable;

		public NetworkStatusOperation(Boolean networkAvailable) {
			super(null, "", -1, "", "");
			this.networkAvailable = networkAvailable;
		}

		@Override
		void startOperation() {
			if (DebugUtils.DEBUG) {
				DebugUtils.logger.log(0, "Running BonjourNetworkStatusChanged -- new networkAvailable = %b", networkAvailable);
			}
			synchronized (browseOperations) {
				// Iterates over copies because resume and pause can unlist operations, for example
				// after a failed native start.
				for (BrowseOperation op : new ArrayList<BrowseOperation>(browseOperations)) {
					if (networkAvailable) {
						op.resume();
					} else {
						// Browse operations report their services as removed while the network is
						// down. Publications below only drop their native registration, with no
						// script callback.
						op.pause();
					}
				}
			}

			synchronized (publishOperations) {
				for (PublishOperation op : new ArrayList<PublishOperation>(publishOperations)) {
					if (networkAvailable) {
						op.resume();
					} else {
						op.stopNative();
					}
				}
			}

			// Network back: a stack paused for the outage is started again directly. Network lost:
			// a READY stack moves to PAUSING_FOR_NETWORK_DOWN and is stopped, and stopComplete
			// later finishes the transition.
			if (networkAvailable) {
				if (state == State.PAUSED_FOR_NETWORK_DOWN) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Bonjour stack was turned off for network down, restarting");
					}
					start();
				} else {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Bonjour stack is in state %s, not forcing a restart now", state.toString());
					}
				}
			} else {
				if (state == State.READY) {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Turning off Bonjour stack for network down.");
					}
					state = State.PAUSING_FOR_NETWORK_DOWN;
					stop();
				} else {
					if (DebugUtils.DEBUG) {
						DebugUtils.logger.log(0, "Bonjour stack is in state %s, not forcing a stop now", state.toString());
					}
				}
			}
		}

		@Override
		void stopOperation() {
		}
	}
}
