/*
 * Exchanges datagrams between the app and one remote endpoint. start() opens a unicast or
 * multicast socket on the local port and runs a send thread that drains the shared queue through
 * its own Looper. For listeners it also runs a receive thread that filters incoming packets by
 * host and port. Both threads post to ReceiveHandler on the constructing thread: message 1 carries
 * received bytes to the system's channel, and message 2 asks for stop(). Message 3 on the send
 * thread's own handler triggers a drain. stop() tears everything down and notifies the system only
 * if the transport had started.
 */
package com.braririx.iviewercore.transport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.network.RemoteAddress;
import com.braririx.iviewercore.network.WifiLockHolder;
import com.braririx.iviewercore.util.PooledMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.List;

public final class UdpTransport extends Transport {

    /**
     * Resolved from the endpoint by each start(). It is the send target and, unless acceptAnyHost
     * is set, the only host whose packets are accepted.
     */
    private InetAddress remoteAddress;
    private boolean broadcast;

    private final boolean acceptBroadcasts;
    /**
     * start() forces this to true for broadcast or multicast, and it stays true for later starts.
     */
    private boolean acceptAnyHost;
    private boolean acceptAnyPort;
    private final boolean anyPortSpecified;

    private DatagramSocket socket;

    private WifiLockHolder multicastLock;
    private SendThread sendThread;
    private ReceiveThread receiveThread;

    /**
     * Created with the object, so it runs on the Looper of the thread that built the transport,
     * while the receive and send threads post to it.
     */
    private ReceiveHandler handler = new ReceiveHandler();

    public UdpTransport(NetRemoteSystem system, PooledMap systemRecord) {
        super(system, systemRecord);

        // ALWAYSON alone makes the transport listen, even when ACCEPT is 0.
        listener = systemRecord.getIntOrDefault("ACCEPT", 0) != 0 || alwaysOn;
        acceptBroadcasts = systemRecord.getBooleanOrDefault("ACCEPTBROADCASTS", false);
        // result unused
        systemRecord.get("ACCEPTANYHOST");
        acceptAnyHost = systemRecord.getBooleanOrDefault("ACCEPTANYHOST", false);
        // Records whether ACCEPTANYPORT was set at all. start() derives acceptAnyPort only when
        // it was not.
        anyPortSpecified = systemRecord.get("ACCEPTANYPORT") != null;                
        acceptAnyPort = systemRecord.getBooleanOrDefault("ACCEPTANYPORT", false);
    }

    private void notifySendThread() {
        synchronized (queue) {
            // scheduleSend() does nothing until the send thread has created its handler. run()
            // covers that gap by checking the queue itself.
            if (!queue.isEmpty() && sendThread != null) {
                sendThread.scheduleSend();
            }
        }
    }

    private void teardown() {
        // differs is taken before state is reset, so onTransportDisconnected() fires only for a
        // transport that reached READY, not for one whose start() failed.
        boolean differs = (state != TransportState.NOT_INITIALIZED);

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Stop NetUDPTransport system=%s onError=%d",
                    getSystemName(), differs ? 1 : 0);
        }

        // The receive thread is cancelled before the socket closes. The exception that close()
        // causes in receive() then finds cancelled set and posts no further stop request.
        if (receiveThread != null) {
            receiveThread.cancel();
            receiveThread = null;
        }
        if (sendThread != null) {
            sendThread.cancel();
            sendThread = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }

        // The lock is released but kept, so a later start() reuses it instead of creating
        // another.
        WifiLockHolder wl = multicastLock;
        if (wl != null) {
            wl.release();
        }

        state = TransportState.NOT_INITIALIZED;

        Handler handler = this.handler;
        if (handler != null) {
            // Drops stop requests the threads have already posted, so a failure that led here is
            // not followed by a second stop.
            handler.removeMessages(2);
        }

        if (differs) {
            NetRemoteSystem system = this.system;
            if (system != null) {
                system.onTransportDisconnected();
            }
        }
    }

    @Override
    public void collectStatus(PooledMap statusRecord) {
        super.collectStatus(statusRecord);
        // Replaces the base value, because for UDP connected means READY.
        statusRecord.put("connected", (state == TransportState.READY));
        statusRecord.put("type", "UDP");
        statusRecord.put("multicast", (system.getEndpoint().isMulticast() ||
                (socket instanceof MulticastSocket)));
    }

    @Override
    public void send(byte[] data) {
        // Data is dropped only when there is no system. Before start(), or after stop(), it waits
        // on the queue and goes out once a send thread runs.
        if (system == null) {
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(4, "NetUDPTransport send data system=%s state=%s dataLength=%d",
                    getSystemName(), state.toString(), data.length);
        }

        synchronized (queue) {
            // Repeated schedules collapse into one pending message 3, and a single drain sends
            // everything queued by then.
            queue.add(data);
            if (sendThread != null)
                sendThread.scheduleSend();
        }
    }

    @Override
    public void start() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Start NetUDPTransport system=%s state=%s",
                    getSystemName(), state.toString());

            DebugUtils.checkAssertion((receiveThread == null) &&
                    (sendThread == null) && (socket == null));
        }

        final RemoteAddress address = system.getEndpoint();
        this.remoteAddress = address.nextAddress();

        // Multicast excludes broadcast. Otherwise ACCEPTBROADCASTS or a broadcast endpoint turns
        // broadcast on.
        broadcast = (!address.isMulticast()) &&
                (acceptBroadcasts || address.isBroadcast());

        // Unless ACCEPTANYPORT is configured, any source port is accepted for broadcast, for
        // multicast or when the destination port is 0. A unicast endpoint with destination port
        // 5000 keeps strict port matching.
        if (!anyPortSpecified) {
            this.acceptAnyPort = (broadcast || address.isMulticast() ||
                    address.getDestinationPort() == 0);
        }

        int localPort = address.getSourcePort();
        // Example: source 0 with destination 5000 binds local port 5000, while source 6000 binds
        // 6000.
        if (localPort == 0) {
            localPort = address.getDestinationPort();
        }

        if (localPort < 1024) {
            warnLowPort();
        } else {
            warned = false;
        }

        try {
            // multicast uses a MulticastSocket together with a multicast lock
            if (address.isMulticast()) {
                socket = new MulticastSocket(localPort);
                // The lock is created once and kept across restarts. It is acquired just before
                // the group is joined.
                if (multicastLock == null) {
                    multicastLock = NetworkStatusMonitor.
                            getInstance().createConnection(getSystemName(), true);
                }
            } else {
                socket = new DatagramSocket(localPort);
            }
            if (broadcast) {
                socket.setBroadcast(true);
                // Host filtering is switched off for broadcast and multicast, overriding
                // ACCEPTANYHOST.
                acceptAnyHost = true;
            } else if (address.isMulticast()) {
                multicastLock.acquire();
                ((MulticastSocket)socket).joinGroup(remoteAddress);
                acceptAnyHost = true;
            }
        } catch (IOException ioe) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "Failed creating a new %s socket bound to port %d for system %s",
                        address.isMulticast() ? "UDP multicast" : "UDP unicast",
                        localPort, getSystemName());
            }
            // The failure is reported as a listen or a connect failure according to listener.
            // State stays NOT_INITIALIZED and no thread starts, so a later stop() sends no
            // disconnect notice.
            if (listener) {
                system.onTransportListenFailed();
            } else {
                system.onTransportConnectFailed();
            }
            if (multicastLock != null) {
                multicastLock.release();
            }
            return;
        }

        // Every started transport gets a send thread aimed at the address resolved above and the
        // endpoint's destination port. Only listeners get a receive thread.
        sendThread = new SendThread(getSystemName(),
                remoteAddress, address.getDestinationPort());
        sendThread.start();

        if (listener) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }

        // The system already sees READY from inside onTransportConnected(), and queued data is
        // scheduled only after that call.
        state = TransportState.READY;
        system.onTransportConnected();

        // if there is data buffered onto the queue, this will trigger an
        // immediate send now; otherwise, SendThread will wait for the first
        // data it is ordered to send
        notifySendThread();
    }

    @Override
    public void stop() {
        teardown();
    }

    @Override
    public String toString() {
        return super.toString() + String.format(" shouldAcceptBroadcasts=%b acceptsBroadcast=%b>",
                acceptBroadcasts,
                broadcast);
    }

    @Override
    public String getType() {
        return "udp";
    }

    private class SendThread
            extends Thread
    {

        /**
         * Assigned on this thread inside run(), so it stays null until the thread has started.
         * volatile lets other threads see it once it is set.
         */
        private volatile SendHandler handler;
        private volatile boolean cancelled, noRequeue;
        private final String name;
        private final int port;
        private final InetAddress address;

        public SendThread(String name, InetAddress address, int port) {
            this.name = name;
            this.address = address;
            this.port = port;

            setName("UDP Send "+name);
        }

        private void sendLoop() {
            // Sends queued packets until the queue is empty; a packet that
            // fails to send is requeued and the transport is asked to stop
            byte[] buffer = null;
            IOException ioe = null;
            try {
                while (true) {
                    DatagramSocket socket;
                    List<byte[]> queue;

                    if (cancelled) {
                        return;
                    }
                    socket = UdpTransport.this.socket;
                    if (socket == null) {
                        continue;
                    }
                    // Taking one packet at a time under the lock lets send() keep adding while the
                    // previous packet is on the wire.
                    synchronized (UdpTransport.this.queue) {
                        queue = UdpTransport.this.queue;
                        if (queue.isEmpty()) {
                            // An empty queue ends the drain and drops any schedule posted
                            // meanwhile, since nothing is left for it.
                            handler.removeMessages(3);
                            return;
                        }
                        buffer = queue.remove(0);
                    }

                    if (buffer != null) {
                        socket.send(new DatagramPacket(buffer, 0, buffer.length, address, port));
                    }

                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(1, "UDP %s: sent data packet:", name);
                        DebugUtils.logger.logData(1, "transport", buffer);
                    }
                }
            } catch (IOException e) {
                ioe = e;
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ioe);
            }

            // After a send error, the failed packet goes back to the end of the queue, behind
            // anything queued since. Unless the thread is cancelled, the transport is asked to
            // stop through message 2. The queue survives stop(), so the packet goes out after a
            // later start().
            if (!noRequeue) {
                synchronized (UdpTransport.this.queue) {
                    queue.add(buffer);
                    if (!cancelled) {
                        Handler handler = UdpTransport.this.
                                handler;
                        // hasMessages(2) keeps at most one stop request pending.
                        if (handler != null && !handler.hasMessages(2)) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }
        }

        public void cancel() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "UDP %s: canceling send thread", name);
            }

            cancelled = true;
            // Quitting the Looper ends run(). If the handler does not exist yet, run() checks
            // cancelled and never enters its loop.
            if (handler != null && handler.getLooper() != null) {
                handler.removeMessages(3);
                handler.getLooper().quit();
            }
        }

        public void scheduleSend() {
            Handler handler = this.handler;
            if (handler != null && !handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void run() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "UDP %s: starting send thread", name);
            }
            if (!cancelled) {
                // Looper.prepare() gives this thread the message queue that SendHandler posts to.
                Looper.prepare();
                handler = new SendHandler();
                synchronized (UdpTransport.this.queue) {
                    // Catches data queued before the handler existed, when scheduleSend() could
                    // not post.
                    if (!UdpTransport.this.queue.isEmpty()) {
                        handler.sendEmptyMessage(3);
                    }
                }
                Looper.loop();
            }
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "UDP %s: quitting send thread", name);
            }
        }

        private class SendHandler
                extends Handler
        {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                    sendLoop();
                }
            }

        }

    }

    private class ReceiveThread
            extends Thread
    {

        private volatile boolean cancelled;

        public void cancel() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "UDP %s: canceling receive thread", getSystemName());
            }

            cancelled = true;
        }

        @Override
        public void run() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "UDP %s: starting receive thread", getSystemName());
            }

            // DatagramPacket cuts datagrams longer than 8192 bytes to that length.
            byte[] buf = new byte[8192], dataBuffer;
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            while (!cancelled) {
                try {
                    // receive() shrinks the packet length to the last datagram's size, so the full
                    // buffer has to be offered again on each pass.
                    pkt.setData(buf, 0, buf.length);
                    socket.receive(pkt);
                    if (!cancelled) {
                        final int dataLength = pkt.getLength();

                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(4, "UDP system %s received datagram length %d from %s:%d",
                                    system.getName(), dataLength,
                                    pkt.getAddress().toString(), pkt.getPort());
                        }

                        if (!acceptAnyHost) {
                            InetAddress addr = pkt.getAddress();
                            if (addr == null || !addr.equals(remoteAddress)) {
                                continue;
                            }
                        }
                        if (!acceptAnyPort && pkt.getPort() !=
                                system.getEndpoint().getDestinationPort())
                            continue;

                        // copy the data out of the shared receive buffer,
                        // since it is handed over to another thread
                        dataBuffer = new byte[dataLength];
                        System.arraycopy(buf, 0, dataBuffer, 0, dataLength);

                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(4, "-> packet accepted");
                        }

                        // pass the received data on to the transport's handler
                        Handler handler = UdpTransport.this.handler;
                        if (handler != null) {
                            handler.sendMessage(handler.
                                    obtainMessage(1, dataBuffer));
                        }
                    }
                } catch (Exception e) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.logException(e);
                    }
                    // A receive error while not cancelled asks the transport to stop, and the loop
                    // keeps running until stop() cancels this thread.
                    if (!cancelled) {
                        Handler handler = UdpTransport.this.handler;
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(1, "UDP %s: quitting receive thread", getSystemName());
            }
        }

    }

    private class ReceiveHandler
            extends Handler
    {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    byte[] obj = (byte[])msg.obj;

                    // Received bytes are counted on delivery, on this handler's thread.
                    receivedBytes += obj.length;
                    system.getChannel().receiveData(obj);
                    break;

                case 2:
                    // Stop requests from both threads arrive here and run stop() on the handler's
                    // thread.
                    stop();
                    break;
            }
        }

    }

}
