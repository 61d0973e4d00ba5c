/*
 * Holds one remote endpoint (host text, scheme, source and destination ports) and turns the host
 * into an ordered list of InetAddress values that callers walk through with nextAddress. configure
 * stores the fields and calls refreshAddress, which classifies the host as IPv4, IPv6, hostname or
 * invalid. IP literals are resolved inline, while hostnames are resolved on a HostResolver thread
 * that posts its result as message 1 to AddressHandler on the owner's system-host looper.
 * Successful lookups, and failed hostname lookups, end in setAddresses, which orders the list by
 * preferred family, sets the loopback, multicast and broadcast flags and reports to the owner.
 * configure and close first cancel any pending lookup through the resolver's cancelled flag and by
 * removing queued message 1.
 */
package com.braririx.iviewercore.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class RemoteAddress {
    /**
     * Set by refreshAddress from the host text; Invalid is the start value and covers a null or
     * empty host.
     */
    public enum AddressType { IPv4, IPv6, Hostname, Invalid }

    private String host;
    private int sourcePort;
    private int destinationPort;
    private String resolvedHost;
    private String scheme;

    private boolean loopback;
    private boolean broadcast;
    private boolean multicast;
    /**
     * Position of the next entry nextAddress returns; set back to 0 whenever the list is cleared.
     */
    private int addressIndex;
    private AddressType type = AddressType.Invalid;
    private HostResolver resolver;
    /**
     * Receives onRemoteAddressResolved after each setAddresses; when null, setAddresses stores and
     * reports nothing and the handler ignores lookup results.
     */
    private NetRemoteSystem owner;
    private AddressHandler handler;
    private final List<InetAddress> addresses = new ArrayList<InetAddress>();

    RemoteAddress(NetRemoteSystem owner, String host, String scheme, int sourcePort, int destPort) {
        this.owner = owner;
        // The owner must be non-null here because its looper is read; binding the handler to that
        // looper makes resolver results apply on the looper's thread rather than on the resolver
        // thread.
        this.handler = new AddressHandler(owner.getSystemHost().getHandler().getLooper());
        configure(host, scheme, sourcePort, destPort);
    }

    private void refreshAddress() {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(isLoggingEnabled());
            DebugUtils.logger.log(Log.INFO,
                    "NetIPRemote addressRefreshed system=%s address=%s scheme=%s sourcePort=%d destinationPort=%d",
                    Strings.describe(owner.getName()), Strings.describe(host), Strings.describe(scheme), sourcePort, destinationPort);
        }

        // A null or empty host yields Invalid and an empty list, and the owner is not notified.
        if (host == null || host.isEmpty()) {
            type = AddressType.Invalid;
            clearAddresses();
            return;
        }

        multicast = broadcast = loopback = false;

        if (DeviceUtils.isIpv4Address(host)) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logDetail(Log.INFO, "-> is IPv4 direct address");
            }
            type = AddressType.IPv4;
            resolvedHost = host;
        }
        else if (DeviceUtils.isIpAddress(host)) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logDetail(Log.INFO, "-> is IPv6 direct address");
            }
            type = AddressType.IPv6;
            resolvedHost = host;
        }
        else {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logDetail(Log.INFO, "-> is hostname, needs resolution");
            }
            type = AddressType.Hostname;
            resolvedHost = host;
        }

        // Only hostnames need a blocking lookup; literals take the inline branch below.
        if (type == AddressType.Hostname) {
            // resolve on a background thread; the result comes back through the handler
            clearAddresses();
            // Locked on this so that setting resolver does not interleave with cancelResolution or
            // with the resolver's finally block clearing the field.
            synchronized (this) {
                resolver = new HostResolver(resolvedHost);
                resolver.start();
            }
        }
        else {
            try {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logDetail(Log.INFO, "-> set addresses using getAllByName with host=%s", resolvedHost);
                }
                // For a literal, getAllByName only parses the text without a network lookup, so
                // this runs on the caller's thread and the owner is notified before configure
                // returns.
                setAddresses(InetAddress.getAllByName(resolvedHost));
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logDetail(Log.INFO, "-> done using InetAddress.getAllByName");
                }
            } catch (UnknownHostException e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Unknown host exception trying to resolve %s", resolvedHost);
                }
            }
        }
    }

    /**
     * Called on each path that replaces the list, so iteration of a new list starts at its first
     * entry.
     */
    private void clearAddresses() {
        if (DebugUtils.DEBUG) {
            if (owner != null) {
                DebugUtils.checkAssertion(owner.getSystemHost().isEnabled());
            }
        }
        addresses.clear();
        addressIndex = 0;
    }

    private void setAddresses(InetAddress[] asyncResult) {
        clearAddresses();
        loopback = broadcast = multicast = false;
        // Without an owner nothing is stored or reported, so the list stays empty.
        if (owner == null) return;

        if (DebugUtils.DEBUG) DebugUtils.checkAssertion(isLoggingEnabled());

        if (asyncResult != null) {
            // The standard Java networking property chooses the preferred family; when it is
            // unset, IPv4 comes first.
            String preferIpv6Str = System.getProperty("java.net.preferIPv6Addresses");
            boolean preferIpv6 = Boolean.parseBoolean(preferIpv6Str != null ? preferIpv6Str : "false");

            // addresses of the preferred family are moved to the front, keeping their order
            int insertion = 0;
            int length = asyncResult.length;

            for (int i = 0; i < length; i++) {
                InetAddress address = asyncResult[i];
                String addr = address.getHostAddress();
                boolean isIPv4 = DeviceUtils.isIpv4Address(addr);
                // Example with the property unset and the result [v6a, v4a, v6b, v4b]: v6a is
                // appended, v4a goes to index 0, v6b is appended, and v4b goes to index 1, giving
                // [v4a, v4b, v6a, v6b].
                if (isIPv4 == preferIpv6) {
                    this.addresses.add(address);
                } else {
                    this.addresses.add(insertion, address);
                    insertion++;
                }
                multicast |= address.isMulticastAddress();
                loopback |= address.isLoopbackAddress();
                if (isIPv4) {
                    broadcast |= addr.endsWith(".255");
                }
            }
        }
        // A null or empty result reports false, which is how a failed hostname lookup reaches the
        // owner.
        owner.onRemoteAddressResolved(!addresses.isEmpty());
    }

    /**
     * True until each stored address has been handed out once since the last clear or wrap; with
     * two addresses it turns false after two nextAddress calls.
     */
    boolean hasMoreAddresses() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        return addressIndex < addresses.size();
    }

    void cancelResolution() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        synchronized (this) {
            if (resolver != null) {
                resolver.cancel();
                resolver = null;
            }
            if (handler != null) {
                // Message 1 is the only message this handler acts on; removing it drops a result
                // the resolver already posted but the looper has not yet applied.
                handler.removeMessages(1);
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    /**
     * Cycles through the list: with [A, B], successive calls return A, B, then A again once the
     * index wraps to 0; returns null when the list is empty.
     */
    public InetAddress nextAddress() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        if (addresses.isEmpty()) return null;
        if (addressIndex >= addresses.size()) {
            addressIndex = 0;
        }
        return addresses.get(addressIndex++);
    }

    public String getScheme() {
        return scheme;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public boolean hasAddresses() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        return !addresses.isEmpty();
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public boolean isMulticast() {
        return multicast;
    }

    void refresh() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        refreshAddress();
    }

    void close() {
        if (DebugUtils.DEBUG && owner != null) {
            DebugUtils.checkAssertion(isLoggingEnabled());
        }
        cancelResolution();
        clearAddresses();
    }

    void configure(String host, String scheme, int sourcePort, int destPort) {
        // Cancelling first keeps an earlier hostname lookup from replacing the addresses of the
        // new host.
        cancelResolution();

        this.host = host;
        this.scheme = scheme;
        this.sourcePort = sourcePort;
        this.destinationPort = destPort;

        refreshAddress();
    }

    private boolean isLoggingEnabled() {
        return true;
    }

    /**
     * Runs one blocking getAllByName off the looper thread and posts the array, or null on
     * failure, as message 1, unless cancel was called before the post.
     */
    private class HostResolver extends Thread {
        private String hostname;
        private boolean cancelled;

        HostResolver(String hostname) {
            this.hostname = hostname;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(Log.INFO, "Starting hostname resolution for host %s", hostname);
                }
                InetAddress[] ha = InetAddress.getAllByName(hostname);
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(Log.INFO, "Done resolving hostname %s, found %d addresses", hostname, (ha == null) ? -1 : ha.length);
                }
                if (!cancelled) {
                    handler.sendMessage(handler.obtainMessage(1, ha));
                }
            } catch (UnknownHostException e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Unknown host exception trying to resolve %s", resolvedHost);
                }
                // An empty result tells the owner that the host did not resolve.
                if (!cancelled) {
                    handler.sendMessage(handler.obtainMessage(1, null));
                }
            } finally {
                // Clears the field only if no newer resolver has replaced this one, so an older
                // thread that finishes late cannot drop the reference cancelResolution needs for
                // the current lookup.
                synchronized (RemoteAddress.this) {
                    if (resolver == this) {
                        resolver = null;
                    }
                }
            }
        }
    }

    private class AddressHandler extends Handler {
        AddressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the owner's looper thread; the cast is valid because the resolver posts only
            // an InetAddress array or null as message 1.
            if (msg.what == 1 && owner != null) {
                setAddresses((InetAddress[])msg.obj);
            }
            super.handleMessage(msg);
        }
    }
}
