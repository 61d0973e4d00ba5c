/*
 * Bridges Android DNS-SD service discovery and registration through NsdManager to JavaScript
 * callbacks run by a Project's JsBridge. Lookups are grouped by service type into one
 * NetworkLookup, which runs a single platform discovery shared by all of its callbacks. Found and
 * lost events pass through a MapDebouncer into a queue that a background ResolveTask drains,
 * resolving each name and recording the result. Each new or changed record is then pushed to the
 * matching callbacks as JSON added/removed lists. Published services are ServiceRegistration
 * objects kept in a shared list from registerService until their unregistration completes or fails
 * to start.
 */
package com.braririx.iviewercore.nativecode;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.util.PooledMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import lib.net.mdns.MapDebouncer;
import lib.net.mdns.ServiceResolver;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;
import static com.braririx.iviewercore.util.Strings.toJson;
import static com.braririx.iviewercore.util.Strings.toJson;
import static com.braririx.iviewercore.util.Strings.describe;

/**
 * Holds one NetworkLookup per service type in lookups and every live ServiceRegistration in
 * registrations; all platform work goes through the single nsdManager obtained at construction.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdServiceManager {

    /**
     * Weak, so lookup notifications are silently dropped once the Project has been collected; the
     * same reference is handed to every NetworkLookup.
     */
    private final WeakReference<Project> hostRef;
    private final NsdManager nsdManager;
    /**
     * Keyed by service type; this class creates entries on first use and never removes them, so a
     * later startLookup for the same type reuses the same NetworkLookup and its cached state.
     */
    private final Map<String, NetworkLookup> lookups = new HashMap<String, NetworkLookup>();
    /**
     * Guarded by synchronized(registrations); an entry leaves only through
     * ServiceRegistration.stop when the service is not registered.
     */
    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

    public NsdServiceManager(Project host) {
        hostRef = new WeakReference<Project>(host);
        nsdManager = (NsdManager) host.getContext().getSystemService(Context.NSD_SERVICE);
    }

    /**
     * serviceName acts as a name filter, with an empty string meaning every service of the type; a
     * second call with the same type and name reports "already active" to the new callback instead
     * of replacing the first.
     */
    public void startLookup(String serviceType, String serviceName, String jsCallback) {
        if (DEBUG) {
            logger.log(0, "startLookup serviceType=%s serviceName=%s jsCallback=%s", serviceType, serviceName, jsCallback);
        }

        NetworkLookup lookup = lookups.get(serviceType);
        if (lookup == null) {
            lookup = new NetworkLookup(serviceType, hostRef);
            lookups.put(serviceType, lookup);
        }
        lookup.addLookup(serviceName, jsCallback);
    }

    /**
     * Does nothing when no lookup exists for the type; an unknown name is ignored inside
     * removeLookup.
     */
    public void stopLookup(String serviceType, String serviceName) {
        if (DEBUG) {
            logger.log(0, "stopLookup serviceType=%s serviceName=%s", serviceType, serviceName);
        }

        NetworkLookup lookup = lookups.get(serviceType);
        if (lookup != null) {
            lookup.removeLookup(serviceName);
        }
    }

    /**
     * Maps the three NsdManager failure constants to text, for example FAILURE_MAX_LIMIT gives
     * "maximum limit reached"; any other code gives "unknown error".
     */
    protected static String describeError(int errorCode) {
        String errorDescription;
        if (errorCode == NsdManager.FAILURE_INTERNAL_ERROR) errorDescription = "system internal error";
        else if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) errorDescription = "already active";
        else if (errorCode == NsdManager.FAILURE_MAX_LIMIT) errorDescription = "maximum limit reached";
        else errorDescription = "unknown error";

        return errorDescription;
    }

    /**
     * Normal cycle: NOT_STARTED to STARTING when discoverServices is called, STARTING to STARTED
     * in onDiscoveryStarted, STARTED to STOPPING when stopServiceDiscovery is called, STOPPING
     * back to NOT_STARTED in onDiscoveryStopped; the failure callbacks set NOT_STARTED or STARTED
     * directly.
     */
    private enum LookupState {
        NOT_STARTED,
        STARTING,
        STARTED,
        STOPPING,
    }

    /**
     * Serves as the platform discovery listener for one service type and fans its results out to
     * every LookupCallback registered under that type.
     */
    private final class NetworkLookup implements NsdManager.DiscoveryListener {
        public final String serviceType;
        private final WeakReference<Project> hostRef;
        /**
         * Keyed by name filter, so at most one callback per filter; its emptiness decides whether
         * discovery is started or stopped.
         */
        private final Map<String, LookupCallback> pendingCallbacks = new HashMap<String, LookupCallback>();
        /**
         * Resolved records per service name, exactly as sent to JavaScript; used to replay them to
         * new callbacks and to report removals.
         */
        private final Map<String, PooledMap> knownServices = new HashMap<String, PooledMap>();
        /**
         * Receives a non-null info for each found service and null for each lost one; its listener
         * below gets the same pair, with null meaning removal.
         */
        private final MapDebouncer<String, NsdServiceInfo> debouncer;
        /**
         * A LinkedHashMap, so ResolveTask takes names in insertion order; putting a name that is
         * already queued replaces its info but keeps its place.
         */
        private final Map<String, NsdServiceInfo> foundServices = new LinkedHashMap<String, NsdServiceInfo>();
        /**
         * At most one task runs at a time: set in scheduleResolve and cleared in onPostExecute.
         */
        private ResolveTask resolveTask;
        private LookupState discoveryState;
        /**
         * Last code from a failed start or stop; while nonzero, addLookup rejects new callbacks,
         * and it is reset by onDiscoveryStarted or by removing the last callback.
         */
        private int discoveryError;

        public NetworkLookup(final String serviceType, WeakReference<Project> hostRef) {
            if (DEBUG) {
                logger.log(1, "Initializing NetworkLookup type=%s", serviceType);
            }

            discoveryState = LookupState.NOT_STARTED;
            this.serviceType = serviceType;
            this.hostRef = hostRef;
            this.debouncer = new MapDebouncer<String, NsdServiceInfo>(5000, new MapDebouncer.Listener<String, NsdServiceInfo>() {
                @Override
                public void put(String serviceName, NsdServiceInfo info) {
                    if (info != null) {
                        if (DEBUG) {
                            logger.log(3, "MapDebouncer.Listener add %s", serviceName);
                        }

                        // Found services are only queued here; resolution happens off this thread
                        // in ResolveTask.
                        synchronized (foundServices) {
                            foundServices.put(serviceName, info);
                        }
                        scheduleResolve();
                    } else {
                        if (DEBUG) {
                            logger.log(3, "MapDebouncer.Listener remove %s", serviceName);
                        }

                        // Locks the same monitor as ResolveTask's publishing block, so a removal
                        // and an addition for one name cannot interleave.
                        synchronized (NetworkLookup.this) {
                            synchronized (foundServices) {
                                foundServices.remove(serviceName);
                            }

                            // With discovery not running only the queue entry is dropped and no
                            // callback is told.
                            if (discoveryState != LookupState.STARTED) {
                                return;
                            }

                            PooledMap oldData;

                            // Only names that were resolved and announced produce a removal, so a
                            // service lost before resolution never reaches JavaScript.
                            synchronized (knownServices) {
                                oldData = knownServices.get(serviceName);
                                if (oldData == null) {
                                    return;
                                }
                                knownServices.remove(serviceName);
                            }

                            synchronized (pendingCallbacks) {
                                for (LookupCallback cb : pendingCallbacks.values()) {
                                    if (cb.matches(serviceName)) {
                                        cb.notifyRemoved(oldData);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        /**
         * Starts a task only if none is running and names are queued; it is called after every
         * queued find and again from onPostExecute, so names queued while a task finishes are
         * picked up by the next one.
         */
        private void scheduleResolve() {
            if (resolveTask == null) {
                synchronized (foundServices) {
                    if (!foundServices.isEmpty()) {
                        resolveTask = new ResolveTask();
                        resolveTask.execute();
                    }
                }
            }
        }


        /**
         * Checks run in order: duplicate filter, then sticky discovery error; only then is the
         * callback stored, given the cached records and, if needed, discovery started.
         */
        public void addLookup(String serviceName, String jsCallback) {
            if (DEBUG) {
                logger.log(1, "Starting NetworkLookup type=%s name=%s jsCallback=%s", serviceType, serviceName, jsCallback);
            }

            LookupCallback cb = new LookupCallback(serviceName, jsCallback);

            synchronized (pendingCallbacks) {
                LookupCallback existingCB = pendingCallbacks.get(serviceName);
                if (existingCB != null) {
                    if (DEBUG) {
                        logger.log(1, "-> failed (already active)");
                    }

                    // Only the new callback receives the error; the callback already stored under
                    // this filter keeps working.
                    cb.notifyError(describeError(NsdManager.FAILURE_ALREADY_ACTIVE));
                    return;
                }
                if (discoveryError != 0) {
                    if (DEBUG) {
                        logger.log(1, "-> failed (discoveryError=%d)", discoveryError);
                    }

                    cb.notifyError(describeError(discoveryError));
                    return;
                }

                pendingCallbacks.put(serviceName, cb);

                // Replays already resolved services that pass the filter as additions, so a new
                // callback need not wait for discovery to find them again; with knownServices
                // holding "A" and "B", filter "" gets both and filter "B" gets only B.
                List<PooledMap> syncList = new ArrayList<PooledMap>();
                synchronized (knownServices) {
                    for (Entry<String, PooledMap> ks : knownServices.entrySet()) {
                        if (serviceName.isEmpty() || ks.getKey().equals(serviceName)) {
                            syncList.add(ks.getValue());
                        }
                    }
                }

                if (!syncList.isEmpty()) {
                    if (DEBUG) {
                        logger.log(1, "-> notifying %d known services added", syncList.size());
                    }

                    cb.notifyChanged(syncList, new ArrayList<PooledMap>());
                }

                // Only the first callback on a stopped lookup starts discovery; in STARTING or
                // STARTED the running discovery already serves it, and in STOPPING
                // onDiscoveryStopped restarts it.
                if (pendingCallbacks.size() == 1 && discoveryState == LookupState.NOT_STARTED) {
                    if (DEBUG) {
                        logger.log(1, "-> STARTING discovery services for this service type");
                    }

                    discoveryState = LookupState.STARTING;
                    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
                }
            }
        }

        /**
         * The departing callback is first told that every matching known service was removed, so
         * JavaScript can clear its list before the callback is dropped.
         */
        public void removeLookup(final String serviceName) {
            if (DEBUG) {
                logger.log(1, "Stopping NetworkLookup type=%s name=%s", serviceType, serviceName);
            }

            synchronized (pendingCallbacks) {
                if (!pendingCallbacks.containsKey(serviceName)) {
                    return;
                }
                LookupCallback cb = pendingCallbacks.get(serviceName);

                List<PooledMap> syncList = new ArrayList<PooledMap>();
                synchronized (knownServices) {
                    for (Entry<String, PooledMap> ks :knownServices.entrySet()) {
                        if (serviceName.isEmpty() || ks.getKey().equals(serviceName)) {
                            syncList.add(ks.getValue());
                        }
                    }
                }
                if (!syncList.isEmpty()) {
                    if (DEBUG) {
                        logger.log(1, "Notifying of %d removed services", syncList.size());
                    }

                    cb.notifyChanged(new ArrayList<PooledMap>(), syncList);
                }

                pendingCallbacks.remove(serviceName);

                // Once the last callback is gone the error and cache are cleared; stop is
                // requested only in STARTED, while a lookup still STARTING is stopped by
                // onDiscoveryStarted when it finds no callbacks.
                if (pendingCallbacks.isEmpty()) {
                    discoveryError = 0;
                    synchronized (knownServices) {
                        knownServices.clear();
                    }
                    if (discoveryState == LookupState.STARTED) {
                        if (DEBUG) {
                            logger.log(1, "-> STOPPING discovery services for this service type");
                        }

                        discoveryState = LookupState.STOPPING;
                        nsdManager.stopServiceDiscovery(this);
                    }
                }
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            if (DEBUG) {
                logger.log(0, "onDiscoveryStarted serviceType=%s", serviceType);
            }

            // A successful start clears any error left by an earlier failure, so addLookup accepts
            // callbacks again.
            discoveryError = 0;
            discoveryState = LookupState.STARTED;

            // Covers callbacks that were all removed while discovery was still starting.
            synchronized (pendingCallbacks) {
                if (pendingCallbacks.isEmpty()) {
                    discoveryState = LookupState.STOPPING;
                    nsdManager.stopServiceDiscovery(this);
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            if (DEBUG) {
                logger.log(0, "onDiscoveryStopped serviceType=%s", serviceType);
            }

            // The state before this callback tells a requested stop (STOPPING) apart from
            // discovery ending on its own.
            LookupState previousState = discoveryState;
            discoveryState = LookupState.NOT_STARTED;

            // Reached with callbacks still present if lookups were added while stopping, in which
            // case discovery is started again, or if discovery ended while lookups were wanted,
            // in which case those callbacks are told no more events will come.
            synchronized (pendingCallbacks) {
                if (!pendingCallbacks.isEmpty()) {
                    if (previousState == LookupState.STOPPING) {
                        discoveryState = LookupState.STARTING;
                        nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this);
                        return;
                    }
                    // Reporting a generic error to every pending lookup
                    for (LookupCallback ru : pendingCallbacks.values()) {
                        ru.notifyError("Service lookup stopped");
                    }
                }
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            if (DEBUG) {
                logger.log(1, "onServiceFound serviceType=%s serviceName=%s, starting resolution",
                        describe(serviceInfo.getServiceType()),
                        describe(serviceInfo.getServiceName())
                );
            }

            // The platform info is not resolved here; the debouncer decides when it reaches the
            // queue.
            debouncer.update(serviceInfo.getServiceName(), serviceInfo);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            if (DEBUG) {
                logger.log(1, "onServiceLost serviceType=%s serviceName=%s",
                        describe(serviceInfo.getServiceType()),
                        describe(serviceInfo.getServiceName())
                );
            }

            // A null value marks the name as lost for the debouncer's listener.
            debouncer.update(serviceInfo.getServiceName(), null);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            if (DEBUG) {
                logger.log(0, "onStartDiscoveryFailed serviceType=%s errorCode=%d", serviceType, errorCode);
            }

            // Every current callback gets the error, and the code is kept so later addLookup calls
            // fail the same way until the last callback is removed.
            discoveryState = LookupState.NOT_STARTED;
            discoveryError = errorCode;
            synchronized(pendingCallbacks) {
                String errorDescription = describeError(errorCode);
                for (LookupCallback cb : pendingCallbacks.values()) {
                    cb.notifyError(errorDescription);
                }
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            if (DEBUG) {
                logger.log(0, "onStopDiscoveryFailed serviceType=%s errorCode=%d", serviceType, errorCode);
            }

            // Discovery is treated as still running, and the stored code makes addLookup reject
            // new callbacks while it remains set.
            discoveryState = LookupState.STARTED;
            discoveryError = errorCode;
        }

        /**
         * One JavaScript callback together with the name filter it was registered under.
         */
        private class LookupCallback {
            public final String nameFilter;
            public final String jsCallback;

            public LookupCallback(String nameFilter, String jsCallback) {
                this.nameFilter = nameFilter;
                this.jsCallback = jsCallback;
            }

            /**
             * An empty filter matches any name; the filter "Printer" matches only a service named
             * exactly "Printer".
             */
            public boolean matches(String serviceName) {
                return nameFilter.isEmpty() || nameFilter.equals(serviceName);
            }

            public void notifyAdded(PooledMap data) {
                List<PooledMap> added = new ArrayList<PooledMap>(1);
                added.add(data);
                notifyChanged(added, new ArrayList<PooledMap>());

            }

            public void notifyRemoved(PooledMap data) {
                List<PooledMap> removed = new ArrayList<PooledMap>(1);
                removed.add(data);
                notifyChanged(new ArrayList<PooledMap>(), removed);
            }


            /**
             * Calls the JavaScript function with added and removed as JSON arrays and an empty
             * string as the third, error, argument; it does nothing when the Project is gone or
             * has no bridge.
             */
            public void notifyChanged(List<PooledMap> added, List<PooledMap> removed)
            {
                Project host = hostRef.get();
                if (host == null) {
                    return;
                }
                JsBridge jsBridge = host.getJsBridge();
                if (jsBridge == null) {
                    return;
                }

                ObjectMapper jsonMapper = host.getJsonMapper();

                String script = String.format("%s.apply(null,[%s,%s,\"\"])",
                        this.jsCallback,
                        toJson(added, jsonMapper),
                        toJson(removed, jsonMapper)
                );
                jsBridge.evaluateScript(script);
            }

            /**
             * Uses the same call shape with two empty arrays and the JSON-encoded message as the
             * third argument.
             */
            public void notifyError(String error) {
                Project host = hostRef.get();
                if (host == null) {
                    return;
                }
                JsBridge jsBridge = host.getJsBridge();
                if (jsBridge == null) {
                    return;
                }

                ObjectMapper jsonMapper = host.getJsonMapper();

                String script = String.format("%s.apply(null,[[],[],%s])",
                        this.jsCallback,
                        toJson(error, jsonMapper)
                );

                jsBridge.evaluateScript(script);
            }
        }

        /**
         * Drains foundServices one name per iteration on a background thread and publishes each
         * result under the lookup's lock.
         */
        private class ResolveTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                while (!isCancelled())
                {
                    String serviceName;
                    NsdServiceInfo serviceInfo;

                    // The entry is removed under the lock before resolving, so a name queued again
                    // during resolution is handled on a later iteration.
                    synchronized (foundServices) {
                        Iterator<String> iter = foundServices.keySet().iterator();
                        if (!iter.hasNext()) {
                            return null;
                        }
                        serviceName = iter.next();
                        serviceInfo = foundServices.get(serviceName);
                        iter.remove();
                    }

                    try {
                        PooledMap objData;
                        // Without a usable host address the service is fully resolved through
                        // ServiceResolver with a 2000 timeout argument; otherwise only its TXT
                        // record is queried with 1000.
                        InetAddress address = serviceInfo.getHost();
                        if (address == null || address.getHostAddress() == null) {
                            if (DEBUG) {
                                logger.log(4, "Performing full resolution for service %s", serviceName);
                            }

                            ServiceResolver.Result discoveryResult = ServiceResolver.resolve(serviceName, serviceInfo.getServiceType(), 2000);
                            // A missing record or address is handled as if the service were lost,
                            // sending null through the debouncer so any announced record is
                            // reported removed.
                            if (discoveryResult == null || discoveryResult.serviceRecord == null || discoveryResult.addressRecord == null || discoveryResult.txtRecord == null || discoveryResult.addressRecord.hostAddress == null) {
                                if (DEBUG)
                                    logger.log(5, "Failed resolving at low level for service %s, acting as if removed", serviceName);

                                debouncer.update(serviceName, null);
                                continue;
                            }

                            List<String> hostAddresses = new ArrayList<String>(1);
                            hostAddresses.add(discoveryResult.addressRecord.hostAddress);

                            // Each pair is given value first, then key; domain is always an empty
                            // string and addresses a one-element list.
                            objData = PooledMap.ofPairs(
                                    serviceName, "name",
                                    serviceInfo.getServiceType(), "type",
                                    discoveryResult.serviceRecord.hostname, "hostname",
                                    "", "domain",
                                    hostAddresses, "addresses",
                                    discoveryResult.serviceRecord.port, "port",
                                    new PooledMap(discoveryResult.txtRecord.entries), "data"
                            );

                        } else {
                            PooledMap data;

                            // A failed TXT query is not fatal: data falls back to an empty map and
                            // the service is still published.
                            ServiceResolver.Result discoveryResult = ServiceResolver.queryTxtRecord(serviceName, serviceInfo.getServiceType(), 1000);
                            if (discoveryResult == null && DEBUG) {
                                logger.log(5, "Failed getting TXT record at low level for service %s", serviceName);
                            }

                            if (discoveryResult != null && discoveryResult.txtRecord != null && discoveryResult.txtRecord.entries != null) {
                                data = new PooledMap(discoveryResult.txtRecord.entries);
                            } else {
                                data = new PooledMap();
                            }

                            List<String> hostAddresses = new ArrayList<String>(1);
                            hostAddresses.add(address.getHostAddress());

                            objData = PooledMap.ofPairs(
                                    serviceName, "name",
                                    serviceInfo.getServiceType(), "type",
                                    address.getCanonicalHostName(), "hostname",
                                    "", "domain",
                                    hostAddresses, "addresses",
                                    serviceInfo.getPort(), "port",
                                    data, "data"
                            );
                        }

                        boolean shouldNotifyRemoval = false;
                        PooledMap removedData = null;

                        synchronized (NetworkLookup.this) {
                            // Results that arrive after discovery left STARTED are discarded, and
                            // the loop moves to the next queued name.
                            if (discoveryState != LookupState.STARTED) {
                                continue;
                            }

                            synchronized (knownServices) {
                                PooledMap oldData = knownServices.get(serviceName);
                                // When port, hostname and addresses match the cached record,
                                // doInBackground returns, ending this pass; onPostExecute then
                                // starts a new task if names remain queued.
                                if (oldData != null) {
                                    // the TXT data is not compared
                                    if (
                                            oldData.getIntOrDefault("port", 0) == serviceInfo.getPort() &&
                                            oldData.getString("hostname").equals(objData.getString("hostname")) &&
                                            oldData.get("addresses").equals(objData.get("addresses"))
                                    ) {
                                        return null;
                                    }

                                    // A changed record reaches each matching callback as removal
                                    // of the old data followed by addition of the new.
                                    shouldNotifyRemoval = true;
                                    removedData = oldData;
                                }

                                knownServices.put(serviceName, objData);
                            }

                            synchronized (pendingCallbacks) {
                                for (LookupCallback cb : pendingCallbacks.values()) {
                                    if (cb.matches(serviceName)) {
                                        if (shouldNotifyRemoval) {
                                            cb.notifyRemoved(removedData);
                                        }
                                        cb.notifyAdded(objData);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException drops the name from the queue; it is resolved again only
                        // if the debouncer queues it anew.
                        if (DEBUG) {
                            logger.logError(e);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground returns; clearing resolveTask first
                // lets scheduleResolve start a follow-up task.
                resolveTask = null;
                scheduleResolve();
            }
        }
    }

    /**
     * started means registration is wanted or in progress, and registered means the platform
     * confirmed it; stop and the listener callbacks use both to decide whether cleanup waits for
     * unregistration.
     */
    private final class ServiceRegistration implements NsdManager.RegistrationListener {
        private final String serviceType;
        private final String serviceName;
        private final int port;
        private final Project host;
        private final String callbackName;
        /**
         * Public because registerService reads it to detect duplicates.
         */
        public boolean started;
        private boolean registered;
        private final NsdServiceInfo serviceInfo;

        public ServiceRegistration(String serviceType, String serviceName, int port, Map<String, Object> meta, String callbackName, Project host) {
            this.serviceType = serviceType;
            this.serviceName = serviceName;
            this.port = port;
            this.host = host;
            this.callbackName = callbackName;

            serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType(serviceType);
            serviceInfo.setPort(port);
            // TXT attributes are set only from API 21 on and only for String values; other values
            // are skipped.
            if (meta != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Map.Entry<String, Object> me : meta.entrySet()) {
                    Object value = me.getValue();
                    if (!(value instanceof String)) {
                        continue;
                    }
                    serviceInfo.setAttribute(me.getKey(), (String) value);
                }
            }
        }

        /**
         * Reports a failure as a call with the service fields, false and the error; forceRemove
         * then calls stop, which drops the entry because it is not registered.
         */
        public void reportResult(String error, boolean forceRemove) {
            if (host != null) {
                JsBridge bridge = host.getJsBridge();
                if (bridge != null) {
                    ObjectMapper jsonMapper = host.getJsonMapper();
                    String script = String.format(
                            Locale.ENGLISH, "%s.apply(null,[%s,%s,%d,false,%s])",
                            callbackName,
                            toJson(serviceType, jsonMapper), toJson(serviceName, jsonMapper), port, toJson(error, jsonMapper)
                    );
                    bridge.evaluateScript(script);
                }
            }
            if (forceRemove) {
                stop();
            }
        }

        public void start() {
            if (DEBUG) {
                logger.log(1, "Start service %s %s (started=%b registered=%b)",
                        serviceName, serviceType, started, registered
                );
            }
            // Repeated calls while started do not register the service a second time.
            if (started) {
                return;
            }
            started = true;
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
        }

        public void stop() {
            if (DEBUG) {
                logger.log(1, "Stop service %s %s (started=%b registered=%b)",
                        serviceName, serviceType, started, registered
                );
            }

            // A registered service is unregistered first, and cleanup waits for
            // onServiceUnregistered, which calls stop again with registered false.
            if (registered) {
                if (started) {
                    started = false;
                    nsdManager.unregisterService(this);
                }
            } else {
                // The unregistered path cleans up at once: the JavaScript function wrapper is
                // dropped and the entry leaves registrations.
                started = false;
                if (host != null) {
                    JsBridge bridge = host.getJsBridge();
                    if (bridge != null) {
                        bridge.dropFunctionWrapper(callbackName);
                    }
                }

                synchronized (registrations) {
                    registrations.remove(this);
                }
            }
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            if (DEBUG) {
                logger.log(2, "onRegistrationFailed type=%s name=%s errorCode=%d", serviceType, serviceName, errorCode);
            }

            // Clearing started lets reportResult's stop take the immediate cleanup path.
            started = false;
            reportResult(String.format(Locale.ENGLISH, "Registration failed: error %d", errorCode), true);
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            if (DEBUG) {
                logger.log(2, "onServiceRegistered type=%s name=%s", serviceType, serviceName);
            }

            // A confirmation that arrives after stop() was requested is undone by unregistering.
            if (!started) {
                nsdManager.unregisterService(this);
                return;
            }

            // Marks the registration as confirmed, so a later stop must go through
            // unregisterService.
            registered = true;

            if (host != null) {
                JsBridge bridge = host.getJsBridge();
                if (bridge != null) {
                    ObjectMapper jsonMapper = host.getJsonMapper();
                    // Reports success with the name the platform returned in serviceInfo rather
                    // than the requested one.
                    String script = String.format(
                            Locale.ENGLISH, "%s.apply(null,[%s,%s,%d,true,null])",
                            callbackName,
                            toJson(serviceType, jsonMapper), toJson(serviceInfo.getServiceName(), jsonMapper), port
                    );
                    bridge.evaluateScript(script);
                }
            }
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            if (DEBUG) {
                logger.log(2, "onServiceUnregistered type=%s name=%s", serviceType, serviceName);
            }
            // Both flags are cleared so that stop takes the cleanup branch.
            registered = false;
            started = false;
            stop();
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            if (DEBUG) {
                logger.log(2, "onUregistrationFailed type=%s name=%s errorCode=%d", serviceType, serviceName, errorCode);
            }
            // The entry stays registered and started, so a later stop requests unregistration
            // again; the error goes to the callback without removal.
            started = true;
            reportResult(String.format(Locale.ENGLISH, "Unregistration failed: error %d", errorCode), false);
        }
    }

    /**
     * Rejects the request with "Duplicate service" when an entry with the same Project instance,
     * type and name is started; a matching entry that is not started does not block.
     */
    public void registerService(String serviceType, String serviceName, int port, Map<String, Object> meta, String callbackName, Project host) {
        ServiceRegistration registration = new ServiceRegistration(serviceType, serviceName, port, meta, callbackName, host);

        synchronized(registrations) {
            for (ServiceRegistration existing : registrations) {
                if (existing.host == host && existing.serviceType.equals(serviceType) && existing.serviceName.equals(serviceName)) {
                    if (existing.started) {
                        registration.reportResult("Duplicate service", false);
                        return;
                    }
                }
            }

            registrations.add(registration);
        }

        // Called outside the lock; the platform answer arrives later through the listener methods.
        registration.start();
    }

    /**
     * Stops only the first matching entry, and returns right away because stop may remove that
     * entry from the list being iterated.
     */
    public void stopRegistration(String serviceType, String serviceName, Project host) {
        synchronized(registrations) {
            for (ServiceRegistration r : registrations) {
                if (r.host == host && r.serviceType.equals(serviceType) && r.serviceName.equals(serviceName)) {
                    r.stop();
                    return;
                }
            }
        }
    }
}
