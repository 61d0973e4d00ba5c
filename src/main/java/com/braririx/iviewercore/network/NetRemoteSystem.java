/*
 * Manages the network link to one configured remote system. The constructor reads a settings map,
 * works out host, scheme and ports into a RemoteAddress, and picks a transport and a message
 * protocol. Start, stop, property changes, backgrounding, network changes and command sends
 * re-post themselves to an Android Handler whenever systemHost.isEnabled() is false, so their real
 * work runs later in handleMessage. Transport callbacks lead into onConnectionChanged, which
 * updates the connected state, fires notifications and digital joins, sends the startup command
 * and macro, and schedules transport restarts with a growing delay. In verbose mode a status map
 * is republished every second while the system is started.
 */
package com.braririx.iviewercore.network;

import android.os.Handler;
import android.os.Message;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.feedback.Feedback;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.transport.HttpTransport;
import com.braririx.iviewercore.transport.LoopbackTransport;
import com.braririx.iviewercore.transport.TcpTransport;
import com.braririx.iviewercore.transport.Transport;
import com.braririx.iviewercore.transport.UdpTransport;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.UrlUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetRemoteSystem {

    /**
     * Whether the system may run at all; start() refuses to proceed while false, and it changes
     * only through the "enabled" key in applySystemProperties.
     */
    private boolean enabled;
    private boolean hasTextEncoding;
    /**
     * True between a successful start() and stop(); onRemoteAddressResolved only starts the
     * transport while this is set.
     */
    private boolean started;
    private boolean connected;
    private boolean connectionError;
    private String connectionErrorMessage;
    /**
     * Set by stop() so that the disconnect it causes does not schedule a transport restart in
     * onConnectionChanged; start() and applySystemProperties clear it again.
     */
    private boolean dontRestartOnDisconnect;

    private final List<Feedback> feedbackElements;

    private Project systemHost;

    private final String name;
    private final String encoding;
    private final String startupCmd;
    private final String startupMacro;
    private String address;
    private Transport transport;
    private RemoteAddress endpoint;
    /**
     * Counts how many times the startup command ran since the last stop or property change; for
     * UDP transports it limits the command to a single run.
     */
    private int startupCmdSent;
    private int startupMacroSent;
    private MessageProtocol channel;
    /**
     * Backoff in milliseconds for transport restarts after a disconnect; it grows by 100 per
     * restart up to 2000 and is reset to 0 on connect, when the network returns, on foreground,
     * and when properties change.
     */
    private int restartDelay;
    /**
     * Zero means no wait; otherwise start() re-posts MSG_START until System.currentTimeMillis()
     * reaches this value.
     */
    private long nextStartTime; // Earliest startup time

    private int connectedDigitalJoin;
    private int disconnectedDigitalJoin;

    /**
     * Copy of the last status map sent to the monitor, kept so that publishStatus only sends maps
     * that changed.
     */
    private PooledMap lastStatus;

    /**
     * Records whether backgrounding stopped a running system, so that returning to the foreground
     * restarts only systems that were running before.
     */
    private boolean wasRunningBeforeBackgrounding;
    private boolean networkAvailable;
    /**
     * False until the first network status is handled; that first call only records availability
     * and starts nothing.
     */
    private boolean networkStatusKnown;
    /**
     * Set when a start was refused, or a running system was stopped, because the network was down;
     * a later network-available change turns it into a start().
     */
    private boolean startPendingNetwork;

    /**
     * Reused map that buildParameters refills on each call and returns as the same instance.
     */
    private PooledMap cachedStatus;

    private final PropertyChangeBroadcaster notifier = new PropertyChangeBroadcaster(this);

    /**
     * Message codes handled by MessageHandler; each lets a method re-run itself on the handler's
     * thread.
     */
    private static final int MSG_REMOTE_ADDRESS_RESOLUTION = 1;
    private static final int MSG_INCOMING_DATA = 2;
    private static final int MSG_NETWORK_STATUS_CHANGED = 3;
    private static final int MSG_START = 4;
    private static final int MSG_STOP = 5;
    private static final int MSG_PUBLISH_STATUS = 6;
    private static final int MSG_START_TRANSPORT = 7;
    private static final int MSG_SEND_COMMAND = 8;
    private static final int MSG_SET_SYSTEM_PROPERTIES = 9;
    private static final int MSG_ENTER_BACKGROUND = 10;

    /**
     * Interval in milliseconds between repeated publishStatus calls.
     */
    private final static int PUBLISH_STATUS_DELAY = 1000;

    /**
     * Created without a Looper argument, so Android binds it to the looper of the thread that
     * constructs this object; every re-posted call runs there.
     */
    private MessageHandler handler = new MessageHandler();

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each case calls straight back into the matching method, which now finds systemHost
            // enabled and does its work instead of re-posting.
            switch (msg.what) {
                case MSG_INCOMING_DATA:
                    channel.receiveData((byte[]) msg.obj);
                    break;
                case MSG_NETWORK_STATUS_CHANGED:
                    onNetworkStatusChanged((PooledMap) msg.obj);
                    break;
                case MSG_START:
                    start();
                    break;
                case MSG_STOP:
                    stop();
                    break;
                case MSG_REMOTE_ADDRESS_RESOLUTION:
                    onRemoteAddressResolved(msg.arg1 != 0);
                    break;
                case MSG_START_TRANSPORT:
                    transport.start();
                    break;
                case MSG_SEND_COMMAND:
                    sendCommand((PooledMap) msg.obj);
                    break;
                case MSG_SET_SYSTEM_PROPERTIES:
                    applySystemProperties((PooledMap) msg.obj);
                    break;
                case MSG_ENTER_BACKGROUND:
                    setBackgrounding(msg.arg1 != 0);
                    break;
                case MSG_PUBLISH_STATUS:
                    publishStatus();
                    break;
            }
        }
    }

    /**
     * The settings map must hold any keys it needs with the expected types; missing keys fall back
     * to the defaults given here, such as DATATYPE "generic" and ports 0.
     */
    public NetRemoteSystem(Project project, PooledMap sysDict) {
        this.enabled = true;
        this.connectionErrorMessage = "";
        this.startupCmdSent = 0;
        this.startupMacroSent = 0;
        this.systemHost = project;
        this.name = sysDict.getStringOrDefault("NAME", "");
        String dataType = sysDict.getStringOrDefault("DATATYPE", "generic");
        String utf8 = sysDict.getStringOrDefault("TEXTENCODING", "");
        // An empty TEXTENCODING falls back to iso-8859-1, and hasTextEncoding stays false so
        // callers can tell the encoding was not configured.
        if (utf8.isEmpty()) {
            utf8 = "iso-8859-1";
        } else {
            this.hasTextEncoding = true;
        }
        this.encoding = utf8;
        this.address = sysDict.getStringOrDefault("IP", "");
        int sourcePort = sysDict.getIntOrDefault("ORIGIN", 0);
        int destPort = sysDict.getIntOrDefault("PORT", 0);
        String proto = sysDict.getStringOrDefault("PROTOCOL", "");
        URL url = UrlUtils.parseUrl(address);
        String adrProto = null;
        String adrHost = null;
        // When the address parses as a URL, its scheme takes the place of PROTOCOL and its host is
        // used, with the path as a fallback when the host is null.
        if (url != null) {
            adrProto = url.getProtocol();
            adrHost = url.getHost();
            if (adrHost == null) {
                adrHost = url.getPath();
            }
        }
        if (adrProto == null || adrProto.isEmpty()) {
            adrProto = proto;
        }
        if (adrHost == null) {
            adrHost = url != null ? url.getPath() : address;
        }
        if (adrHost == null) {
            adrHost = "";
        }
        // A system accepts incoming connections when PROTOCOL is tcp or ACCEPT is nonzero; such a
        // system with no host listens on 0.0.0.0.
        boolean isAcceptor =
            proto.equalsIgnoreCase("tcp") || sysDict.getIntOrDefault("ACCEPT", 0) != 0;
        if (adrHost.isEmpty() && isAcceptor) {
            adrHost = "0.0.0.0";
        }
        boolean isIPv4 = DeviceUtils.isIpv4Address(adrHost);
        boolean isIPv6 = !isIPv4 && DeviceUtils.isIpAddress(adrHost);
        if ((isIPv4 || isIPv6 || adrHost.equalsIgnoreCase("localhost")) && ((adrHost.equals("0.0.0.0") && !isAcceptor) || adrHost.equalsIgnoreCase("localhost"))) {
            adrHost = "127.0.0.1";
        }
        this.endpoint = new RemoteAddress(this, adrHost, adrProto, sourcePort, destPort);

        // Set up a transport instance depending on the remote system protocol.
        if (this.endpoint.isLoopback() && !dataType.equals(IViewerProtocol.protocolName)) {
            // Loopback addresses use a direct transport, except for the iViewer protocol.
            this.transport = new LoopbackTransport(this, sysDict);
        } else if (adrProto.equalsIgnoreCase("udp") ||
            proto.equalsIgnoreCase("udp")) {
            // UDP is chosen if either the URL scheme or PROTOCOL says udp; http and https choose
            // HttpTransport, and any other scheme falls through to TCP.
            this.transport = new UdpTransport(this, sysDict);
        } else if (adrProto.equalsIgnoreCase("http") || adrProto.equalsIgnoreCase("https")) {
            this.transport = new HttpTransport(this, sysDict);
        } else {
            this.transport = new TcpTransport(this, sysDict);
        }
        // The data type alone decides the protocol class, independently of the transport chosen
        // above.
        if (dataType.equalsIgnoreCase(IViewerProtocol.protocolName)) {
            this.channel = new IViewerProtocol(this, sysDict);
        } else {
            this.channel = new MessageProtocol(this, sysDict);
        }
        if (this.endpoint.isLoopback()) {
            // Disable heartbeat for loopback connections
            this.channel.setHeartbeatMode(MessageProtocol.HeartbeatMode.None);
        }
        this.feedbackElements = (List<Feedback>) sysDict.get("feedbackElements");
        this.connectedDigitalJoin = sysDict.getIntOrDefault("CONNECTIONSTATUS", 0);
        this.disconnectedDigitalJoin = sysDict.getIntOrDefault("DISCONNECTIONSTATUS", 0);
        this.startupCmd = sysDict.getStringOrDefault("STARTUPCMD", "");
        this.startupMacro = sysDict.getStringOrDefault("STARTUPMACRO", "");
        // The first call here only records whether the network is up, because networkStatusKnown
        // is still false, unless it is re-posted because systemHost is not enabled.
        onNetworkStatusChanged(NetworkStatusMonitor.getInstance().getStatusCopy());
    }

    /**
     * Always reports the old value as the opposite of the new one, so listeners are notified even
     * if the flag did not actually change.
     */
    private void setStarted(boolean started) {
        this.started = started;
        notifier.firePropertyChange("started", !started, this.started);
    }

    /**
     * When neither join number is configured there is nothing to update. Otherwise the connected
     * join gets the active state and the disconnected join gets its inverse; with
     * connectedDigitalJoin 12 and a connect, key "d12" gets value "1".
     */
    private void sendDigitalJoins(boolean active, boolean release) {
        if (connectedDigitalJoin == 0 && disconnectedDigitalJoin == 0) {
            return;
        }
        List<PooledMap> joins = new ArrayList<PooledMap>(2);
        if (connectedDigitalJoin != 0) {
            joins.add(PooledMap.ofPairs(
                "d" + Integer.toString(connectedDigitalJoin),
                "key",
                active ? "1" : "0",
                "value",
                release,
                "noSound",
                true,
                "fireEvent",
                true,
                "sendupdate"));
        }
        if (disconnectedDigitalJoin != 0) {
            joins.add(PooledMap.ofPairs(
                "d" + Integer.toString(disconnectedDigitalJoin),
                "key",
                active ? "0" : "1",
                "value",
                release,
                "noSound",
                true,
                "fireEvent",
                true,
                "sendupdate"));
        }
        systemHost.applyJoinUpdates(joins);
    }

    /**
     * Only in verbose mode, and only if the host has a monitor socket, is the update forwarded
     * there under the given command name.
     */
    public void notifySystemUpdate(String cmd, PooledMap data) {
        if (!DebugUtils.verbose) {
            return;
        }
        Project host = systemHost;
        if (host != null) {
            MonitorSocket monitorSocket = host.getMonitorSocket();
            if (monitorSocket != null) {
                monitorSocket.sendInfo(cmd, data);
            }
        }
    }

    /**
     * Called first by start() through MSG_PUBLISH_STATUS and then by itself every
     * PUBLISH_STATUS_DELAY ms; stop() publishes once more and removes the pending message, which
     * ends the loop.
     */
    public void publishStatus() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(systemHost.isEnabled());
        }
        if (!DebugUtils.verbose) {
            return;
        }

        PooledMap sysdict = buildParameters();
        // buildParameters returns the same cachedStatus instance each time, so the comparison
        // needs lastStatus to be a separate copy filled by putAll.
        boolean hasChanges = lastStatus == null || !lastStatus.equals(sysdict);
        if (hasChanges) {
            if (lastStatus == null) {
                lastStatus = new PooledMap(sysdict.size());
            }
            lastStatus.putAll(sysdict);
            notifySystemUpdate("system", sysdict);
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_PUBLISH_STATUS, PUBLISH_STATUS_DELAY);
        }
    }

    /**
     * Called for transport connects, disconnects, listen failures, final connect failures and
     * failed address resolution. A change of state fires a notification and a property change and
     * updates the protocol. A disconnect may schedule a delayed transport restart, and a new
     * connection runs the startup command and macro; the digital joins are always updated.
     */
    public void onConnectionChanged(boolean newConnected) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Set connected system=%s newConnected=%d", name, newConnected ? 1 : 0);
            DebugUtils.checkAssertion(systemHost.isEnabled());
        }

        // Worked out before connected is updated, so it is true for a fresh connect, and for any
        // connected report from a listener transport even if already connected.
        boolean channelActive =
            newConnected && (!connected || transport.isListener());
        boolean mustRestartTransport = false;
        long delay = 0;
        if (newConnected != connected) {
            connected = newConnected;
            NotificationCenter.postNotification("remoteSystemConnectedStatusChanged", this, PooledMap.ofPairs(newConnected, "connected"));
            // After the assignment above the old value is !connected, which matches the previous
            // state because the value changed.
            notifier.firePropertyChange("connected", !connected, connected);
            if (channel != null) {
                channel.onConnectionState(connected);
            }
            if (connected) {
                restartDelay = 0;
                nextStartTime = 0;
            } else if (enabled && !dontRestartOnDisconnect) {
                // Restart UDP transports, and non-listener transports that are always on
                // or have data left to send.
                if ((transport instanceof UdpTransport) || !transport.isListener() && (transport.isAlwaysOn() || transport.hasQueuedData())) {
                    mustRestartTransport = true;
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2, "-> restarting transport after delay %dms", restartDelay);
                    }
                    // The delay used is the value before the increment: successive restarts wait
                    // 0, 100, 200 ms and so on, until the delay reaches 2000 ms and stops growing.
                    delay = restartDelay;
                    nextStartTime =
                        System.currentTimeMillis() + delay;
                    if (restartDelay < 2000) {
                        restartDelay += 100;
                    }
                }
            }
        } else if (!newConnected) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(2, "-> connection state did not change. enabled=%b alwaysOn=%b dontRestartOnDisconnect=%b", enabled, transport.isAlwaysOn(), dontRestartOnDisconnect);
            }
            if (enabled && !dontRestartOnDisconnect && (transport.isAlwaysOn() || transport.hasQueuedData())) {
                mustRestartTransport = true;
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(2, "-> restarting transport after delay %dms", restartDelay);
                }
                delay = restartDelay;
                nextStartTime = System.currentTimeMillis() + delay;
                if (restartDelay < 2000) {
                    restartDelay += 100;
                }
            }
        }

        if (channelActive) {
            boolean isUdpTransport = transport instanceof UdpTransport;
            // startupCmdSent and startupMacroSent are reset only by stop and
            // applySystemProperties, so on UDP they run once per start while on other transports
            // they run on each new connection.
            if (!startupCmd.isEmpty() &&
                // UDP transports send the startup command only once.
                (!isUdpTransport || startupCmdSent == 0)) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(2, "-> sending startup command %s", startupCmd);
                }
                startupCmdSent += 1;
                systemHost.executeCommand(startupCmd, null);
            }
            if (!startupMacro.isEmpty() &&
                // UDP transports run the startup macro only once.
                (!isUdpTransport || startupMacroSent == 0)) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(2, "-> sending startup macro %s", startupMacro);
                }
                startupMacroSent += 1;
                systemHost.performMacro(startupMacro, null);
            }
        }

        // The restart goes through the handler so that the delay computed above takes effect; the
        // transport's start runs later on the handler thread.
        if (mustRestartTransport && handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_TRANSPORT), delay);
        }

        sendDigitalJoins(newConnected, false);
    }

    /**
     * Fires a "connectionError" property change only when the flag or the message really changes;
     * stop() calls this with an empty message to clear the error.
     */
    public void setConnectionError(String error, boolean encrypted) {
        if (connectionError != encrypted || !connectionErrorMessage.equals(error)) {
            String oldError = connectionErrorMessage;
            connectionError = encrypted;
            connectionErrorMessage = error;
            notifier.firePropertyChange("connectionError", oldError, error);
        }
    }

    public void applySystemProperties(PooledMap kvs) {
        // Must run on the system thread; otherwise it is re-posted to the handler.
        if (!systemHost.isEnabled()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_SET_SYSTEM_PROPERTIES, kvs));
            }
            return;
        }

        if (endpoint == null) {
            return;
        }

        // An address equal to the current host counts as no change, so only real changes to
        // address, ports or enabled flag restart the system.
        String newAddress = kvs.getStringOrDefault("address", null);
        if (newAddress != null && newAddress.equals(endpoint.getHost())) {
            newAddress = null;
        }
        int localPort = endpoint.getSourcePort();
        int port = endpoint.getDestinationPort();
        boolean newEnabled = kvs.getBooleanOrDefault("enabled", enabled);
        int newLocalPort = kvs.getIntOrDefault("localPort", localPort);
        int newPort = kvs.getIntOrDefault("port", port);
        int newConnect = kvs.getIntOrDefault("connect", connectedDigitalJoin);
        int newDisconnect = kvs.getIntOrDefault("disconnect", disconnectedDigitalJoin);
        boolean hasChanges =
            newAddress != null || newLocalPort != localPort || newPort != port ||
            newEnabled != enabled;
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0,
                "setSystemProperties system '%s' hasChanges=%b enabled=%b newEnabled=%b localPort=%d newLocalPort=%d remotePort=%d newRemotePort=%d address=%s newAddress=%s",
                Strings.describe(name), hasChanges, enabled, newEnabled, localPort, newLocalPort, port,
                newPort, Strings.describe(endpoint.getHost()), Strings.describe(newAddress));
        }
        // Without such changes only the join numbers are updated, and the system keeps running.
        if (!hasChanges) {
            connectedDigitalJoin = newConnect;
            disconnectedDigitalJoin = newDisconnect;
        } else {
            boolean wasStarted = started;
            // Stopping with dontRestartOnDisconnect set keeps the disconnect caused by
            // transport.stop from scheduling a restart with the old settings.
            if (wasStarted) {
                // Prevent a restart
                dontRestartOnDisconnect = true;
                stop();
                restartDelay = 0;
            }
            connectedDigitalJoin = newConnect;
            disconnectedDigitalJoin = newDisconnect;
            enabled = newEnabled;
            // A change to a port alone still needs configure, so the current host is reused as the
            // address.
            if (newAddress == null && (newLocalPort != localPort ||
                newPort != port)) {
                newAddress = endpoint.getHost();
            }
            if (newAddress != null) {
                address = newAddress;
                endpoint.configure(newAddress, endpoint.getScheme(), newLocalPort, newPort);
            }
            // The counters are reset so the startup command and macro run again on the next
            // connection, even on UDP.
            startupMacroSent = 0;
            startupCmdSent = 0;
            dontRestartOnDisconnect = false;
            // A loopback endpoint starts without the network; otherwise, if the network is down,
            // the system stays stopped until a network change.
            if (enabled && (networkAvailable || endpoint.isLoopback())) {
                start();
            }
        }
        // Both the script-visible status and the monitor status are refreshed after every call,
        // even when nothing changed.
        publishSystemJs();
        publishStatus();
    }

    /**
     * Does nothing if already started or disabled. Before the earliest start time it retries
     * later, and without the network on a non-loopback endpoint it marks a pending start.
     * Otherwise it marks the system started and starts the transport only if addresses are known
     * and the transport is always on, has queued data, is a listener or is UDP.
     */
    public void start() {
        if (systemHost == null) {
            return;
        }
        if (!systemHost.isEnabled()) {
            handler.sendMessage(handler.obtainMessage(MSG_START));
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Start system %s", name);
        }
        // Clears any other queued start so a start from the backoff timer and one from elsewhere
        // do not both run.
        handler.removeMessages(MSG_START);
        if (started) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> system is already started");
            }
            return;
        }
        if (!this.enabled) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> system is not enabled. Cancelling start.");
            }
            return;
        }

        // Check timers
        if (nextStartTime != 0) {
            long now = System.currentTimeMillis();
            if (now < nextStartTime) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "-> earliest start date not reached yet (must wait " + (nextStartTime - now) + "ms)");
                }
                // The extra millisecond makes the re-posted start land at or after nextStartTime
                // rather than just before it.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_START), nextStartTime - now + 1);
                return;
            } else {
                nextStartTime = 0;
            }
        }

        if (!networkAvailable && (endpoint == null || !endpoint.isLoopback())) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> network not available, cancelling start");
            }

            /// When the network is reported available again, the
            /// system will restart.
            startPendingNetwork = true;
            return;
        }
        if (DebugUtils.verbose) {
            // Start publishing status.
            handler.sendEmptyMessageDelayed(MSG_PUBLISH_STATUS, 0);
        }
        // The system is marked started even when no address is known yet, because
        // onRemoteAddressResolved needs started to be set to start the transport once resolution
        // finishes.
        setStarted(true);
        dontRestartOnDisconnect = false;

        // Start the transport.
        if (!endpoint.hasAddresses()) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> remote address is not yet available. Not starting transport right away.");
            }
            return;
        }
        if (transport.isAlwaysOn() || transport.hasQueuedData() ||
            transport.isListener()
            || transport instanceof UdpTransport) {

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> starting transport");
            }

            transport.start();
        } else {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> not starting transport now (isAlwaysOn=%b hasDataToRetrySending=%b isListener=%b UDPTransport=%b", transport.isAlwaysOn(), transport.hasQueuedData(), transport.isListener(), transport instanceof UdpTransport);
            }
        }
    }

    /**
     * Posts a transport start without any delay or started check; it runs on the handler thread.
     */
    public void scheduleTransportStart() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_START_TRANSPORT));
        }
    }

    /**
     * Only a started system is torn down: pending starts are cancelled, the counters reset, the
     * error cleared, address resolution cancelled and the transport stopped. In verbose mode a
     * final status is published and the repeating publish message removed.
     */
    public void stop() {
        if (!systemHost.isEnabled()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_STOP));
            }
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Stop system %s started=%b transport.state=%s", name, started, transport.getState().toString());
        }
        if (started) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> was started, stopping.");
            }
            if (handler != null) {
                handler.removeMessages(MSG_START);
                handler.removeMessages(MSG_START_TRANSPORT);
            }
            // Set before transport.stop() so that the disconnect callback it may trigger schedules
            // no restart.
            dontRestartOnDisconnect = true;
            startupCmdSent = 0;
            startupMacroSent = 0;
            setStarted(false);
            setConnectionError("", false);
            endpoint.cancelResolution();
            transport.stop();
        }
        if (DebugUtils.verbose) {
            publishStatus();
            if (handler != null) {
                handler.removeMessages(MSG_PUBLISH_STATUS);
            }
        }
    }

    /**
     * A null transport makes this and the other transport callbacks do nothing; otherwise the
     * callbacks all lead into onConnectionChanged.
     */
    public void onTransportConnected() {
        if (transport == null) {
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Transport did connect for system %s", name);
        }
        onConnectionChanged(true);
    }

    public void onTransportDisconnected() {
        if (transport == null) {
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Transport did disconnect for system %s", name);
        }
        onConnectionChanged(false);
    }

    /** Transport failed listening. */
    public void onTransportListenFailed() {
        if (transport == null) {
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Transport failed listening for system %s", name);
        }
        onConnectionChanged(false);
    }

    /** Transport failed connecting; retries with the next address if there is one. */
    public void onTransportConnectFailed() {
        if (transport == null) {
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Transport failed connecting for system %s", name);
        }
        // Each failed address leads to another transport start on the handler, so addresses are
        // tried in turn; only when none are left is the failure treated as a disconnect, which may
        // start the backoff.
        if (endpoint.hasMoreAddresses()) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> transport will retry with next address");
            }
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_START_TRANSPORT));
            }
        } else {
            onConnectionChanged(false);
        }
    }

    /**
     * Builds a statement of the form CF.systems[nameJson]=statusJson; so scripts see the current
     * settings of this system, keyed by its name.
     */
    public void publishSystemJs() {
        if (systemHost != null && systemHost.isScriptingEnabled()) {
            JsBridge jsb = systemHost.getJsBridge();
            if (jsb != null) {
                jsb.evaluateScript(String.format(null, "CF.systems[%s]=%s;", new Object[]{Strings.toJson(
                    name, systemHost.getJsonMapper()), buildStatusMap().toJson(
                    systemHost.getJsonMapper())}));
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectionError() {
        return connectionError;
    }

    public String getConnectionErrorMessage() {
        return connectionErrorMessage;
    }

    public boolean isDontRestartOnDisconnect() {
        return dontRestartOnDisconnect;
    }

    public List<Feedback> getFeedbackElements() {
        return feedbackElements;
    }

    public String getAddress() {
        return address;
    }

    public PropertyChangeBroadcaster getNotifier() {
        return notifier;
    }

    /**
     * Name, host and (for the iViewer protocol only) encoding are filled in once, when the map is
     * first created; transport status and the feedback match count are refreshed on every call.
     */
    public PooledMap buildParameters() {
        if (cachedStatus == null) {
            cachedStatus = new PooledMap(10);
            cachedStatus.put("name", name);
            cachedStatus.put("host", address);
            if (channel != null && channel.getProtocolName().equals(IViewerProtocol.protocolName)) {
                cachedStatus.put("encoding", encoding);
            }
        }
        transport.collectStatus(cachedStatus);
        if (feedbackElements != null && !feedbackElements.isEmpty()) {
            cachedStatus.put("fbMatches", channel.getMatchCount());
        }
        return cachedStatus;
    }

    /**
     * Reports the channel's isPasswordProtected result, and false when there is no channel.
     */
    public boolean isChannelActive() {
        return (channel != null && channel.isPasswordProtected());
    }

    public String getName() {
        return name;
    }

    public Project getSystemHost() {
        return systemHost;
    }

    public MessageProtocol getChannel() {
        return channel;
    }

    public RemoteAddress getEndpoint() {
        return endpoint;
    }

    /**
     * A join number of 0 gives an empty string, and any other number gets a "d" prefix; for
     * example 7 becomes "d7". The map also lists the transport type, ports, the transport's
     * addresses and the encoding.
     */
    public PooledMap buildStatusMap() {
        String host = endpoint == null ? "" : endpoint.getHost();
        if (host == null) {
            host = "";
        }
        return PooledMap.ofPairs(
            transport.getType(),
            "type",
            enabled,
            "enabled",
            host,
            "address",
            endpoint.getDestinationPort(),
            "port",
            endpoint.getSourcePort(),
            "localPort",
            connectedDigitalJoin != 0 ? String.format(null, "d%d", new Object[]{Integer.valueOf(connectedDigitalJoin)}) : "",
            "connect",
            disconnectedDigitalJoin != 0 ? String.format(
                null, "d%d",
                new Object[]{Integer.valueOf(disconnectedDigitalJoin)}) : "", "disconnect",
            transport.getAddresses(),
            "connections",
            encoding,
            "encoding");
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isStarted() {
        return started;
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * Going to the background stops a running system and closes the endpoint. Coming back restarts
     * only what was running, with a zeroed delay and a refreshed endpoint; systems that were
     * stopped stay stopped.
     */
    public void setBackgrounding(boolean value) {
        // Must run on the system thread; otherwise it is re-posted to the handler.
        if (systemHost == null) {
            return;
        }
        if (!systemHost.isEnabled()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_ENTER_BACKGROUND, value ? 1 : 0, 0));
            }
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "System %s backgrounding=%b enabled=%b started=%b connected=%b",
                name, value, enabled, started, connected);
        }
        if (value) {
            if (enabled && started) {
                wasRunningBeforeBackgrounding = true;
                stop();
            } else {
                wasRunningBeforeBackgrounding = false;
            }
            if (endpoint != null) {
                endpoint.close();
            }
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "-> wasRunningBeforeBackgrounding=%b", wasRunningBeforeBackgrounding);
            }
        } else {
            if (wasRunningBeforeBackgrounding) {
                restartDelay = 0; // Reset the reconnect delay.
                wasRunningBeforeBackgrounding = false;
                if (endpoint != null) {
                    endpoint.refresh();
                    start();
                }
            }
        }
    }

    /**
     * Queued starts are cancelled first, so restarts scheduled under the old network state do not
     * run. A loss closes the endpoint and stops a non-loopback system, marking it pending.
     * Regaining the network refreshes the endpoint, resets the backoff and restarts a running
     * system or starts a pending one.
     */
    public void onNetworkStatusChanged(PooledMap status) {
        if (handler == null) {
            return;
        }
        if (!systemHost.isEnabled()) {
            handler.sendMessage(handler.obtainMessage(MSG_NETWORK_STATUS_CHANGED, status));
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "System %s: processing network status change", name);
        }
        // Cancel pending starts.
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_START_TRANSPORT);
        NetworkStatusMonitor monitor = NetworkStatusMonitor.getInstance();
        if (!networkStatusKnown) {
            networkAvailable = monitor.isConnected();
            networkStatusKnown = true;
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "-> initial status is network %s", networkAvailable ? "ON" : "OFF");
            }
            return;
        }

        boolean hadNetwork = networkAvailable;
        // Availability comes from the monitor singleton, not from the status map passed in.
        boolean hasNetwork = networkAvailable = monitor.isConnected();
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "-> hasNetwork=%b, hadNetwork=%b", hasNetwork, hadNetwork);
        }
        if (networkAvailable != hadNetwork) {
            if (!networkAvailable) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "-> network connection lost");
                }
                endpoint.close();
                if (started && (endpoint == null || !endpoint.isLoopback())) {
                    stop();
                    startPendingNetwork = true;
                }
            } else {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "-> network connection reacquired");
                }
                restartDelay = 0;
                nextStartTime = 0;
                // The endpoint was closed when the network went away, so it is refreshed
                // before either start.
                if (endpoint != null) {
                    endpoint.refresh();
                }
                if (started) {
                    stop();
                    // The restart is posted after 1 ms rather than called directly, so it runs
                    // after stop() has finished, as a separate handler message.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_START), 1);
                } else if (startPendingNetwork) {
                    startPendingNetwork = false;
                    start();
                }
            }
        }
    }

    /**
     * Sends the command text, runs its script, and updates a target join, in that order. Any
     * exception in these steps is caught and only logged in debug builds, so a bad command does
     * not reach the caller.
     */
    public void sendCommand(PooledMap cmdDict) {
        if (!systemHost.isEnabled()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_SEND_COMMAND, cmdDict));
            }
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(
                0,
                "Send command system=%s command=%s",
                name,
                cmdDict.getStringOrDefault(
                    "name",
                    cmdDict.getStringOrDefault("commandName", "")));
        }

        // Tokens in the command text are substituted here.

        try {
            boolean jsSendsCommand = cmdDict.getBooleanOrDefault("jsSendsCommand", false);
            String js = cmdDict.getStringOrDefault("js", "");
            // Without a script bridge or script text, the script is dropped, and jsSendsCommand is
            // cleared so the text is still sent directly.
            if (js.isEmpty() ||
                systemHost.getJsBridge() == null) {
                js = null;
                jsSendsCommand = false;
            }
            String text = cmdDict.getStringOrDefault("text", "");
            // A command with neither text nor script has nothing to do and is skipped.
            if (text.isEmpty() && js == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> tokensAndValues =
                (Map<String, Object>) cmdDict.get("tokensAndValues");
            // Tokens are replaced first, then values are expanded, and only then are escape
            // sequences decoded, so escapes coming from token values are decoded too.
            String processedMessage = Strings.replaceTokens(text, tokensAndValues, systemHost);
            processedMessage = Strings.expandValues(processedMessage, null, systemHost);
            String textWithNewline = Strings.unescape(processedMessage);
            // When jsSendsCommand is set the script is expected to send the data itself, so the
            // text is not sent here; a channel with JavaScript gets the text as a message, and
            // otherwise the raw bytes go to the transport.
            if (!jsSendsCommand && !processedMessage.isEmpty()) {
                if (channel.getJavaScript() != null) {
                    channel.sendMessage(textWithNewline);
                } else {
                    transport.send(Strings.toBytes(textWithNewline));
                }
            }

            // Execute any expression in js
            if (js != null) {
                ObjectMapper mapper = systemHost.getJsonMapper();
                // The script runs with two variables set: system holds this system's name as JSON,
                // and data holds the processed command text.
                js =
                    String.format(
                        null,
                        "var system=%s,data=%s;%s",
                        new Object[]{
                            Strings.toJson(name, mapper),
                            Strings.toJson(textWithNewline, mapper),
                            js});
                systemHost.getJsBridge().evaluateScript(js);
            }

            String targetJoin = cmdDict.getStringOrDefault("target", "");
            String value = cmdDict.getStringOrDefault("value", null);
            if (!targetJoin.isEmpty() && value != null) {
                // Values for joins whose name starts with 'l' are unescaped before token
                // substitution, unlike values for other joins.
                if (targetJoin.charAt(0) == 'l') {
                    value = Strings.unescape(value);
                }
                value = Strings.replaceTokens(value, tokensAndValues, systemHost);
                value = Strings.expandValues(value, null, systemHost);
                PooledMap du = PooledMap.ofPairs(targetJoin, "key", value, "value", true, "sendupdate");
                systemHost.applyJoinUpdate(du);
            }
        } catch (Exception e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e);
            }
        }
    }

    // Returns true when this system has a feedback element with the given name
    public boolean hasFeedbackMatch(String name) {
        // A system with no feedback list never matches any name.
        if (feedbackElements == null) {
            return false;
        }
        for (Feedback element : feedbackElements) {
            if (element.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return String.format(
            "<NetRemoteSystem name=%s connectedDigitalJoin=%d disconnectedDigitalJoin=%d>",
            name,
            connectedDigitalJoin,
            disconnectedDigitalJoin);
    }

    public boolean hasTextEncoding() {
        return hasTextEncoding;
    }

    // Handle remote address resolution process
    void onRemoteAddressResolved(boolean success) {
        // Unlike the other entry points this does not re-post; it must be called while systemHost
        // is enabled, which the handler path for MSG_REMOTE_ADDRESS_RESOLUTION provides.
        DebugUtils.checkAssertion(systemHost.isEnabled());
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(
                0, "remote address %s for system %s", success ? "RESOLVED" : "UNRESOLVED", name);
        }
        // A result arriving after stop or disable is ignored. A success starts the transport under
        // the same conditions as start(), and a failure counts as a disconnect, which may schedule
        // a restart with backoff.
        if (enabled && started && transport != null) {
            if (success) {
                if (transport.isAlwaysOn() ||
                    transport.isListener() ||
                    transport.hasQueuedData() ||
                    transport instanceof UdpTransport) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(1, "-> starting transport");
                    }
                    transport.start();
                }
            } else {
                onConnectionChanged(false);
            }
        }
    }
}
