/*
 * Base for the transports that carry a remote system's traffic, holding what they share: the
 * assigned system, the state, byte counters, flags read from the system record, and a packet queue
 * that UdpTransport fills and drains under its lock. Subclasses implement send(), start(), stop()
 * and getType(). collectStatus() fills a status map from these fields, and subclasses may override
 * or extend it.
 */
package com.braririx.iviewercore.transport;

import com.braririx.iviewercore.AppCore;
import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.RemoteAddress;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Transport {

    /**
     * Outgoing packets in FIFO order. UdpTransport synchronizes on the list itself whenever it
     * reads or changes it.
     */
    final List<byte[]> queue = new ArrayList<>();

    boolean listener;

    /**
     * Read from the system's ALWAYSON setting (defaults to true).
     */
    boolean alwaysOn;
    protected final boolean offlineQueue;

    /**
     * Set by warnLowPort() once its message has gone out, so the warning is shown once.
     * UdpTransport clears it when a later start() uses a port of 1024 or more.
     */
    boolean warned;
    TransportState state = TransportState.NOT_INITIALIZED;

    /**
     * The remote system this transport is assigned to.
     */
    NetRemoteSystem system;

    boolean secure;
    int counter;

    long sentBytes, receivedBytes;

    Transport(NetRemoteSystem system, PooledMap systemRecord) {
        this.system = system;
        // Only the exact value 1 counts as always on, so ALWAYSON values of 0 and 2 both give
        // false.
        this.alwaysOn = systemRecord.getIntOrDefault("ALWAYSON", 1) == 1;
        this.offlineQueue = systemRecord.getBooleanOrDefault("OFFLINEQUEUE", true);
        if (DebugUtils.DEBUG) {
            // toString() runs here, before any subclass constructor body, so an override sees its
            // own fields at their default values.
            DebugUtils.logger.log(0, "Init %s", toString());
        }
    }

    /**
     * Formats as "localPort:remoteIp:remotePort". An unconnected socket has no remote address and
     * gets a short form with only the remote port.
     */
    static String describeSocket(Socket socket) {
        if (socket == null)
            return "(null)";
        InetAddress remote = socket.getInetAddress();
        if (remote == null) {
            return String.format(Locale.US, "(null remote:%d", socket.getPort());
        }

        return String.format(Locale.US, "%d:%s:%d",
                socket.getLocalPort(), Strings.nullToEmpty(remote.getHostAddress()), socket.getPort());
    }

    /**
     * Sends data to the remote system.
     *
     * @param data Data to send.
     */
    public abstract void send(byte[] data);

    public abstract void start();
    public abstract void stop();

    public abstract String getType();

    /**
     * Records this transport's status into the given map.
     *
     * @param statusRecord the status map that will be displayed in the UI
     */
    public void collectStatus(PooledMap statusRecord) {
        final NetRemoteSystem system = this.system;
        final RemoteAddress address =
                (system != null) ? system.getEndpoint() : null;
        final int localPort;
        final int port;
        if (address != null) {
            localPort = address.getSourcePort();
            port = address.getDestinationPort();
        } else {
            localPort = 0;
            port = 0;
        }
        statusRecord.put("port", port);
        // localPort is listed only when it is set and differs from the destination port, so source
        // 5000 with destination 5000 is left out.
        if (localPort != 0 && localPort != port) {
            statusRecord.put("localPort", localPort);
        }
        // connected means exactly CONNECTED here. UdpTransport, which reaches READY instead,
        // overwrites this entry.
        statusRecord.put("connected", (state ==
                TransportState.CONNECTED));
        statusRecord.put("ssl", secure);
        statusRecord.put("alwaysOn", alwaysOn);
        statusRecord.put("listener", listener);
        statusRecord.put("received", receivedBytes);
        statusRecord.put("sent", sentBytes);
    }

    public List<String> getAddresses() {
        return new ArrayList<>();
    }

    public TransportState getState() {
        return state;
    }

    String getSystemName() {
        final NetRemoteSystem system = this.system;
        return (system != null) ? system.getName() : "(null)";
    }

    public boolean hasQueuedData() {
        return !queue.isEmpty();
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public boolean isListener() {
        return listener;
    }

    void warnLowPort() {
        // The flag is set only after a monitor took the message, so every call retries while no
        // monitor exists.
        if (warned) {
            return;
        }

        MonitorSocket ms = AppCore.getInstance().getMonitor();
        if (ms != null) {
            String message = String.format((Locale) null, "Warning: UDP system %s may not be able to work because it wants to use a local port lower than 1024 (OS doesn't grant permission for this). You should update it to use a local port ('Port Origin' in guiDesigner) above 1024.", getSystemName());
            ms.sendInfo("log", message);
            warned = true;
        }
    }

    @Override
    public String toString() {
        return String.format("<%s system=%s listener=%b alwaysOn=%b",
                getClass().getName(),
                system.getName(),
                listener,
                alwaysOn);
    }

    public enum TransportState {

        NOT_INITIALIZED,

        WAITING_FOR_CONNECTION,

        CONNECTING,

        CONNECTED,

        /**
         * Transport is fully operational.
         */
        READY,

        DISCONNECTING
    }

}
