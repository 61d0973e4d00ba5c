package com.braririx.iviewercore.transport;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.network.RemoteAddress;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TCP client/server transport backed by blocking {@link Socket}s and a small set of helper threads.
 */
public final class TcpTransport extends Transport {

    /**
     * Size of the read buffer, so each MSG_RECEIVED_DATA carries at most 4096 bytes. One reply
     * from the peer may arrive as several chunks, or several replies as one chunk.
     */
    private final static int MAX_PACKET_SIZE = 4096; // 4k chunks

    /**
     * Zero or negative means no limit; onIncomingConnection only enforces a positive value.
     */
    private final int maxConnections;

    /**
     * List of socket's buffered output data in case of temporary failures or a socket reset
     */
    private final List<byte[]> queuedData = new ArrayList<>();

    /**
     * Accept thread object when in Server mode, null otherwise
     */
    private AcceptThread acceptThread;

    /**
     * Transport state management
     */
    private final Mode mode;

    /**
     * Dialog mode only. It is incremented once per completed write and decremented once per
     * received chunk. It is reset to zero on every outgoing connect and on stop.
     */
    private int expectedDialogReplies;

    /**
     * Delay from data send that we give to the remote system before disconnecting, in milliseconds (0 for no delay)
     */
    private final int idleTimeout;

    /**
     * Dialog mode timeout
     */
    private final int dialogTimeout;

    /**
     * Number of connection attempts (client mode)
     */
    private int connectionAttempts;

    /**
     * Thread used for active connection (client mode), or null if no connection
     */
    private ConnectThread connectThread;


    /**
     * Open connections (the outgoing one in client mode, the accepted clients in server mode)
     */
    private final List<TcpConnection> connections = new ArrayList<>(1);

    /**
     * Runs on the host's main looper. Every transport field outside TcpConnection is read and
     * written only from there.
     */
    private MessageHandler handler;

    /**
     * Transport lifecycle mode derived from configuration.
     */
    private enum Mode {
        Transitory, // always disconnect after sending
        AlwaysOn,   // keep connection open; only disconnect if connection is terminated by peer or error occurs
        Dialog      // hybrid model; keep-alive connections which will automatically close if no response is received within a timeout.
    }

    /**
     * Message types used by the transport and send handlers.
     */
    private static final int MSG_ACTION_CANCEL_ACCEPT = 12;
    private static final int MSG_ACTION_TIMEOUT = 11;
    private static final int MSG_REQUEUE_DATA = 10;
    private static final int MSG_FINISH_SENDING = 9;
    private static final int MSG_WRITE_FINISHED_WITHOUT_ERR = 8;
    /**
     * Posted to both handlers. On the main handler it re-enters send() on the main thread; on a
     * SendHandler it writes one chunk to the socket.
     */
    private static final int MSG_SEND_DATA = 7;
    private static final int MSG_ACCEPT_CLIENT_CONNECTION = 6;
    private static final int MSG_ACCEPT_FAILED = 5;
    private static final int MSG_CONNECT_FAILED = 4;
    private static final int MSG_RECEIVED_DATA = 3;
    private static final int MSG_CONNECTION_CLOSED = 2;
    private static final int MSG_CONNECT_SUCCEEDED = 1;
    private static final int MSG_SEND_THREAD_READY = 13;

    /**
     * Describes an active TCP connection, encapsulates the {@link Socket} and the threads required for sending and receiving data over it.
     * You might have several to relatively many of those active at the same time if this is an accept connection
     * or just one if we push data back to sender, or only to one host with a client connection from our side.
     */
    public static class TcpConnection {
        public final Socket socket;

        /**
         * Volatile because the receive and send threads poll it. Once set it is never cleared.
         */
        public volatile boolean terminating;

        /**
         * Set on the send thread once its handler exists. Until then trySend refuses data and
         * close cannot ask the send thread to drain.
         */
        private volatile boolean sendReady;
        private boolean sendTerminated, receiveTerminated;
        private ReceiveThread receiveThread;
        private SendThread sendThread;

        /**
         * Current read operation (will throw when checking after stream was closed locally)
         */
        InputStream inputStream;

        /**
         * Current write operation (will throw when checking after stream was closed locally)
         */
        OutputStream outputStream;

        /**
         * Cached string representing remote address once complete
         */
        private String address;

        /**
         * Host system the responses will be sent to (for reporting)
         */
        final String systemName;

        /**
         * Handler used to pipe messages from Receive and Send thread
         */
        final Handler handler;

        /**
         * If the streams cannot be obtained, the connection starts out terminating. startThreads
         * will then start no threads, and trySend always returns false.
         */
        TcpConnection(Handler handler, String systemName, Socket socket) {
            this.socket = socket;
            this.systemName = systemName;
            this.handler = handler;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
            catch (IOException e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(3, "failed to get input/output stream of socket");
                    DebugUtils.logger.logException(e);
                }
                terminating = true;
                inputStream = null;
                outputStream = null;
            }
        }

        /**
         * May run on the receive thread, the send thread or the main thread. The threads are
         * detached before MSG_CONNECTION_CLOSED is posted, so neither can call back into this
         * connection afterwards. The main thread then removes it from the transport's list.
         */
        private void finishDisconnect() {
            if (DebugUtils.DEBUG) DebugUtils.logger.log(4, "Disconnection is complete for %s", describeSocket(socket));
            if (!socket.isInputShutdown()) {
                try {
                    socket.shutdownInput();
                }
                catch (IOException e) {
                }
            }
            if (!socket.isOutputShutdown()) {
                try {
                    socket.shutdownOutput();
                }
                catch (IOException e) {
                }
            }
            if (!socket.isClosed()) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                }
            }

            if (sendThread != null) { sendThread.detach(); sendThread.quit(); }
            if (receiveThread != null) receiveThread.detach();

            handler.sendMessage(handler.obtainMessage(MSG_CONNECTION_CLOSED, this));
        }

        String getRemoteAddress() {
            if (address == null) {
                synchronized (this) {
                    Socket socket = this.socket;
                    if (socket != null) {
                        InetAddress hostAddress = socket.getInetAddress();
                        String ip;
                        if (hostAddress == null) ip = null;
                        else ip = hostAddress.getHostAddress();
                        if (ip == null) ip = "<unknown>";
                        address = String.format(Locale.US, "%s:%d", ip, socket.getPort());
                    }
                }
            }
            return address;
        }

        /**
         * The thread ending without terminating set means the peer closed or a read failed. Queued
         * writes are then discarded and the connection is torn down at once, without waiting for
         * the send thread. During a requested close, teardown waits until the send thread has
         * ended too.
         */
        synchronized void onReceiveThreadEnded() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(4, "Receive thread is terminated for %s", describeSocket(socket));
            }
            receiveTerminated = true;

            if (!terminating) {
                // Unexpected end of thread, we could not write to this connection anymore so remove all messages
                if (sendReady) sendThread.handler.removeCallbacksAndMessages(null);
            }

            // if we already wanted to close connection, so send/receive threads finishing might mean all threads have terminated
            if (sendTerminated || !terminating) {
                finishDisconnect();
            }
        }

        /**
         * Teardown happens here only for a requested close whose receive side is already done.
         * Otherwise onReceiveThreadEnded handles it.
         */
        synchronized void onSendThreadEnded() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(4, "Send thread is terminated for %s", describeSocket(socket));
            }
            sendTerminated = true;

            // if we already wanted to close connection, so send/receive threads finishing might mean all threads have terminated
            if (terminating && receiveTerminated) {
                finishDisconnect();
            }
        }


        /**
         * Not reported while terminating, because a closing connection must not receive the
         * flushed queue.
         */
        void onSendThreadReady() {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(4, "Send thread is ready for %s", describeSocket(socket));
            }
            sendReady = true;

            if (!terminating) {
                handler.sendMessage(handler.obtainMessage(MSG_SEND_THREAD_READY, this));
            }
        }

        /**
         * Returns false before the send thread is ready or once closing has begun; callers then
         * re-post or keep the data. True means the data was posted to the send thread's queue.
         */
        public boolean trySend(byte[] data) {
            if (terminating || !sendReady) return false;
            Handler handler = sendThread.handler;
            // The send queue can handle this even if the other threads were canceled
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_SEND_DATA, data));
            }
            return true;
        }

        /**
         * Both threads are skipped for a connection that failed to obtain its streams.
         */
        public void startThreads() {
            if (!terminating) {
                receiveThread = new ReceiveThread(this);
                receiveThread.start();
                sendThread = new SendThread(this);
                sendThread.start();
            }
        }

        /**
         * close(false) is graceful: input is shut down at once, and the send thread writes what is
         * already queued before ending. A repeated close(false) does nothing. close(true) discards
         * pending writes and tears down now, even on a connection that is already closing.
         */
        public void close(boolean immediate) {
            if (terminating && !immediate) return;
            terminating = true;
            // The receive loop exits at its next check of the stream. shutdownInput also makes a
            // blocked read return -1.
            inputStream = null;
            try {
                socket.shutdownInput();
            }
            catch (IOException err) {
                // not important
                if (DebugUtils.DEBUG) DebugUtils.logger.logException(err);
            }
            // MSG_FINISH_SENDING is queued behind every pending MSG_SEND_DATA, so all of them are
            // written first. If the send thread is not ready yet, nothing can drain, so the
            // immediate path is taken.
            if (!immediate && sendReady) {
                sendThread.handler.sendEmptyMessage(MSG_FINISH_SENDING);

                // if Send thread will have nothing more to write, it will close the socket once all pending messages have been processed
            } else {
                if (sendReady) {
                    // Even if the sending thread will be closed anyway, we need to cancel any
                    // pending sends so it won't freeze (for long periods anyway)
                    sendThread.handler.removeCallbacksAndMessages(null);
                }
                outputStream = null;
                finishDisconnect();
            }
        }
    }


    /**
     * A listener is forced to AlwaysOn with no timeouts. For clients, ALWAYSON 0/1/2 selects
     * Transitory/AlwaysOn/Dialog, and any other value falls back to 1. Timeouts are in
     * milliseconds, and 0 disables them.
     */
    public TcpTransport(NetRemoteSystem system, PooledMap configNode) {
        super(system, configNode);
        // Callbacks from all helper threads are funnelled onto the host's main looper.
        handler = new MessageHandler(system.getSystemHost().getHandler().getLooper());
        listener = configNode.getIntOrDefault("ACCEPT", 0) != 0;
        secure = configNode.getBooleanOrDefault("SSL", false);
        if (listener) {
            alwaysOn = true;
            mode = Mode.AlwaysOn;
            idleTimeout = 0;
            dialogTimeout = 0;
        }
        else {
            int alwaysOn = configNode.getIntOrDefault("ALWAYSON", 1);
            if (alwaysOn < 0 || alwaysOn > 2) {
                alwaysOn = 1;
            }

            switch (alwaysOn) {
                case 0:
                    mode = Mode.Transitory;
                    break;
                case 1:
                    mode = Mode.AlwaysOn;
                    break;
                default:
                    mode = Mode.Dialog;
                    break;
            }

            // The field is only true for AlwaysOn. Dialog and Transitory both connect on demand.
            this.alwaysOn = mode == Mode.AlwaysOn;
            idleTimeout = configNode.getIntOrDefault("IDLETIMEOUT", 0);
            dialogTimeout = configNode.getIntOrDefault("DIALOGTIMEOUT", 0);
        }

        maxConnections = configNode.getIntOrDefault("MAXCONNECTIONS", 0);
    }

    /**
     * Callback invoked from asynchronous threads when data write is complete
     *
     * @param moreDataPending whether more data is waiting in the send queue, in which case we avoid attempting to disconnect
     */
    private void onWriteFinished(boolean moreDataPending) {
        // Only on-demand clients react to writes. AlwaysOn clients and listeners never schedule
        // disconnects.
        if (alwaysOn || listener) return;
        if (state != TransportState.CONNECTED) return;

        if (mode == Mode.Dialog) {
            ++expectedDialogReplies;
            if (DebugUtils.DEBUG) DebugUtils.logger.log(1, "transport %s in dialog mode, expectedDialogReplies=%d", getSystemName(), expectedDialogReplies);
            // A non-zero dialogTimeout takes precedence over idleTimeout. With dialogTimeout 5000,
            // each write restarts a 5000 ms timer; after two writes expectedDialogReplies is 2.
            if (dialogTimeout != 0) {
                scheduleIdleTimeout(dialogTimeout);
                return;
            }
        }

        // Dialog mode without dialogTimeout falls through to here. If idleTimeout is also 0, it
        // neither schedules nor closes.
        if (idleTimeout != 0) {
            scheduleIdleTimeout(idleTimeout);
        } else if (mode == Mode.Transitory && !moreDataPending) {
            // Close connection now that we sent the packet
            if (DebugUtils.DEBUG) DebugUtils.logger.log(1, "transport %s transitory connection: will disconnect after writing", getSystemName());
            // Transitory without idle timeout closes only after the last queued chunk is written
            // (moreDataPending false), and the close is graceful.
            if (!connections.isEmpty()) {
                connections.get(0).close(false);
            }
        }
    }

    /**
     * Called once a connection's send thread is ready, in order to send any data that is present in the queue.
     *
     * @param connection connection that is ready to send.
     */
    private void flushPendingData(TcpConnection connection) {
        if (DebugUtils.DEBUG) DebugUtils.logger.log(4, "Looking at flushing the resend queue for %s", getSystemName());
        if (connection.terminating) {
            if (DebugUtils.DEBUG) DebugUtils.logger.log(4, "-> connection context is terminating, aborting.");
            return;
        }
        if (connections.isEmpty()) {
            if (DebugUtils.DEBUG) DebugUtils.logger.log(4, "-> no current connection, aborting.");
            return;
        }

        // Move all pending data onto the main send queue
        if (!queuedData.isEmpty()) {
            // Chunks whose write failed go ahead of newer data, so they are retried first.
            queue.addAll(0, queuedData);
            queuedData.clear();
        }

        // Cancel any pending idle timeout while there is data to send
        if (!queue.isEmpty()) handler.removeMessages(MSG_ACTION_TIMEOUT);

        // And send data over
        while (!queue.isEmpty()) {
            // The return value of trySend is not checked here; connection.terminating was tested
            // above on this same thread.
            byte[] data = queue.remove(0);
            counter++;
            sentBytes += data.length;
            connection.trySend(data);
        }
    }

    /**
     * Replaces any pending timeout rather than adding another. A delay of 0 posts the timeout for
     * immediate handling. Nothing is scheduled unless CONNECTED.
     */
    private void scheduleIdleTimeout(int idleTimeout) {
        handler.removeMessages(MSG_ACTION_TIMEOUT);
        if (state == TransportState.CONNECTED) {
            handler.sendEmptyMessageDelayed(MSG_ACTION_TIMEOUT, idleTimeout);
        }
    }

    /**
     * Used once cancelled connect or accept operations have reported back, and after the last
     * connection closes during stop.
     */
    private void resetState() {
        connectThread = null; // Canceled operations are finished
        acceptThread = null; // Canceled operations are finished
        state = TransportState.NOT_INITIALIZED;
    }

    /**
     * Start threads for an accepted client connection once a socket is successfully created.
     */
    private void onIncomingConnection(Socket socket) {
        if(DebugUtils.DEBUG) DebugUtils.logger.log(0, "Transport did accept new client system=%s socket=%s", getSystemName(), socket);

        // A client is refused while the system is gone, while a stop is in progress, or once
        // maxConnections clients are open. The refused socket is closed here.
        if (system == null || (maxConnections > 0 && connections.size() == maxConnections)
                || state == TransportState.DISCONNECTING) {
            if (DebugUtils.DEBUG) {
                if (system == null) DebugUtils.logger.log(0, "-> system in teardown, refusing new connection");
                else DebugUtils.logger.log(0, "-> maximum number of clients reached, refusing new connection");
            }
            try {
                socket.close();
            }
            catch (IOException err) {
                if(DebugUtils.DEBUG) DebugUtils.logger.logException(err);
            }
            return;
        }
        // The connection is registered and its threads started before the system is told, so
        // status queries already see it.
        TcpConnection connection = new TcpConnection(handler, getSystemName(), socket);
        connections.add(connection);
        connection.startThreads();
        state = TransportState.CONNECTED;

        system.onTransportConnected();

        if (DebugUtils.verbose) {
            system.notifySystemUpdate("connect", PooledMap.ofPairs(
                    getSystemName(), "system",
                    connection.getRemoteAddress(), "remote",
                    "in", "direction"));
        }

        system.publishSystemJs();
        notifyConnectionStatus(connection, true);
    }


    /**
     * Start threads to handle sending and receiving of data to the socket.
     */
    private void onOutgoingConnected(Socket socket) {
        // Reset before the state check, so a connection that is thrown away still leaves the
        // counter at zero.
        expectedDialogReplies = 0;
        connectThread = null;
        // A success that arrives after stop or cancel is discarded and its socket closed.
        if (system == null || state == TransportState.DISCONNECTING || state == TransportState.NOT_INITIALIZED) {
            // connect was already cancelled, so we're throwing the result away.
            if (DebugUtils.DEBUG){
                DebugUtils.logger.log(0, "Socket did connect, but we are in state==" + state + ", so not using the socket");
            }
            try {
                socket.close();
            } catch (Exception e) {
            }

            return;
        }

        state = TransportState.CONNECTED;

        // The send thread reports MSG_SEND_THREAD_READY later. Data queued while connecting is
        // flushed then, not here.
        TcpConnection connection = new TcpConnection(handler, getSystemName(), socket);
        connections.add(connection);
        connection.startThreads();

        if (DebugUtils.verbose) {
            system.notifySystemUpdate("connect", PooledMap.ofPairs(
                    getSystemName(), "system",
                    connection.getRemoteAddress(), "remote",
                    "out", "direction"));
        }
        system.publishSystemJs();
        notifyConnectionStatus(connection, true);
        system.onTransportConnected();
    }

    /**
     * Callback invoked from the Send and Receive threads when we must close the socket
     */
    private void onConnectionClosed(TcpConnection connection) {
        if(DebugUtils.DEBUG) DebugUtils.logger.log(4, "Socket did disconnect system=%s remote=%s", getSystemName(), connection.getRemoteAddress());

        // Removal happens only here on the main thread, so stop() can iterate the list while
        // closing without it changing underneath.
        connections.remove(connection);
        if (DebugUtils.verbose && system != null) {
            if (listener) {
                system.notifySystemUpdate("disconnect", PooledMap.ofPairs(
                        getSystemName(), "system",
                        connection.getRemoteAddress(), "remote",
                        "in", "direction"));
            }
            else {
                system.notifySystemUpdate("disconnect", PooledMap.ofPairs(
                        getSystemName(), "system",
                        connection.getRemoteAddress(), "remote",
                        "out", "direction"));
            }
        }
        if (system != null) {
            system.publishSystemJs();
            notifyConnectionStatus(connection, false);
        }

        // A client whose last connection went away runs stop(). With no connections left, that
        // ends in NOT_INITIALIZED. A listener keeps accepting and its state is left as is. During
        // a stop, the last close completes the reset.
        if (connections.isEmpty()) {
            if (!listener && state == TransportState.CONNECTED) {
                // The last connection went away while still connected, so stop the transport
                stop();
            } else if (state == TransportState.DISCONNECTING) {
                resetState();
            }

            if (system != null) {
                system.onTransportDisconnected();
            }
        }
    }

    /**
     * Callback invoked in case of failure to connect, either reactively or actively as the AcceptThread is terminating.
     */
    private void onAcceptFailed() {
        // Shutdown thread to avoid accept failed callbacks to repeat
        if (acceptThread != null) acceptThread.closeServerSocket();
        // closeServerSocket also clears the accept thread's handler, so its final report is not
        // delivered.
        acceptThread = null;

        if (system != null && DebugUtils.verbose) {
            system.notifySystemUpdate("failaccept", PooledMap.ofPairs(
                    getSystemName(), "system",
                    system.getEndpoint().getHost(), "remote",
                    "in", "direction"));
        }

        // Only a listener still waiting for its first client is stopped and reported as failed.
        // Clients already accepted stay open, but no new ones are accepted.
        if (state == TransportState.WAITING_FOR_CONNECTION) {
            stop();
            if (system != null) {
                system.onTransportListenFailed();
            }
        }
    }

    private void onConnectFailed() {
        connectThread = null; // Canceled operations are finished
        if (system != null && DebugUtils.verbose) {
            system.notifySystemUpdate("failconnect", PooledMap.ofPairs(
                    getSystemName(), "system",
                    system.getEndpoint().getHost(), "remote",
                    "out", "direction"));
        }
        // A failure reported after stop completes that stop. Any other state means a real connect
        // failure, which stops the transport and lets the system decide on retrying.
        if (state == TransportState.DISCONNECTING) {
            state = TransportState.NOT_INITIALIZED;
        } else if (state == TransportState.NOT_INITIALIZED) {
            // Nothing left to do
        } else {
            stop();
            if (system != null) {
                system.onTransportConnectFailed();
            }
        }
    }

    private void onTimeout() {
        if(DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "Transport %s timeout fired, disconnecting", getSystemName());

            DebugUtils.checkAssertion(mode != Mode.AlwaysOn);
            DebugUtils.checkAssertion(!connections.isEmpty() || state == TransportState.DISCONNECTING);
        }

        // this should only be reached for TCP always off (or waiting for data from dialog)
        if(!connections.isEmpty()) {
            // Graceful close of the first connection; the actual teardown is reported through
            // MSG_CONNECTION_CLOSED.
            connections.get(0).close(false);
        }
    }

    /**
     * Called once per received chunk, not per logical reply.
     */
    private void onResponseReceived() {
        if(state != TransportState.CONNECTED) return;

        if(mode == Mode.Dialog) {
            if(expectedDialogReplies > 0) {
                // With expectedDialogReplies at 1, the next chunk brings it to 0. With idleTimeout
                // 0, the connection then closes now.
                if(--expectedDialogReplies == 0) {
                    // We received the last expected response, restart the idle timer
                    scheduleIdleTimeout(idleTimeout);
                    if(idleTimeout == 0 && !connections.isEmpty()) {
                        // No idle timeout, so disconnect right away
                        connections.get(0).close(false);
                    }
                }
            } else if(idleTimeout != 0) {
                // No reply was expected, just restart the idle timeout
                scheduleIdleTimeout(idleTimeout);
            }
        } else if(mode == Mode.Transitory) {
            // Restart the idle timeout now that data came in
            scheduleIdleTimeout(idleTimeout);
        }
    }

    /**
     * A null connection reports every open connection. Nothing is fired unless a script watches
     * ConnectionStatusChanged for this system.
     */
    public void notifyConnectionStatus(TcpConnection connection, boolean isConnected) {
        if (system.getSystemHost() == null) return; // In teardown?
        JsBridge bridge = system.getSystemHost().getJsBridge();
        if (bridge == null) return;
        String sysAlias = getSystemName();
        if(!bridge.isEventWatched(EventTypes.EventType.ConnectionStatusChanged, sysAlias)) return;
        if (connection == null && !connections.isEmpty()) {
            for (TcpTransport.TcpConnection client : connections) {
                bridge.fireEvent(EventTypes.EventType.ConnectionStatusChanged, sysAlias, sysAlias, isConnected, client == null ? null : client.getRemoteAddress());
            }
        } else {
            bridge.fireEvent(EventTypes.EventType.ConnectionStatusChanged, sysAlias, sysAlias, isConnected, connection != null ? connection.getRemoteAddress() : null);
        }
    }

    /** True when this transport accepts connections (ACCEPT) instead of connecting out. */
    public boolean isServer() {
        return listener;
    }

    public boolean isEnqueueDataWhenOffline() {
        return offlineQueue;
    }

    @Override
    public void collectStatus(PooledMap state) {
        super.collectStatus(state);
        state.put("type", "TCP");
        if (listener) {
            state.remove("port");
            int port = system.getEndpoint().getSourcePort();
            // The same port choice as start: the source port, or the destination port when the
            // source port is 0.
            state.put("localPort", port == 0 ? system.getEndpoint().getDestinationPort() : port);
            state.remove("host");
            state.put("maxClients", maxConnections);
            List<String> addresses = new ArrayList<>(connections.size());
            for (TcpConnection con : connections) {
                addresses.add(con.getRemoteAddress());
            }
            state.put("clients", addresses);
            // Reported with the same 0/1/2 numbering as the ALWAYSON setting.
            state.put("mode", mode == Mode.Transitory ? 0 : mode == Mode.AlwaysOn ? 1 : 2);
        } else {
            state.put("cnxAttempts", connectionAttempts);
        }
    }

    @Override
    public List<String> getAddresses() {
        List<String> addresses = new ArrayList<>(connections.size());
        for (TcpConnection con : connections) {
            addresses.add(con.getRemoteAddress());
        }
        return addresses;
    }

    @Override
    public boolean hasQueuedData() {
        return !queuedData.isEmpty() || super.hasQueuedData();
    }

    /**
     * Sends data to remote system if we are connected, otherwise enqueues it for sending once a connection is established.
     *
     * @param data chunk of data to be sent.
     */
    @Override
    public void send(byte[] data) {
        // early exit, this can just never be sent.
        if(system == null)
            return;

        // Calls from other threads come back through MSG_SEND_DATA, and handling that message
        // calls send() again on the main thread.
        if(!system.getSystemHost().isEnabled()) {
            // Ensure everything is done on the main thread (all interfacing has to be done on the main thread anyway)
            handler.sendMessage(handler.obtainMessage(TcpTransport.MSG_SEND_DATA, data));
            return;
        }


        counter++;
        if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "Send data %d bytes to %s (state=%s)", data.length, getSystemName(), state.toString());

        // A listener sends every chunk to all clients; sentBytes counts it once, not once per
        // client. With no client connected it is kept only when offline queueing is on.
        if (listener) {
            if (connections.isEmpty()) {
                if (offlineQueue) {
                    if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "-> enqueuing until connection comes in");
                    queue.add(data);
                }
            } else {
                sentBytes += data.length;
                for (TcpConnection connection : connections) {
                    connection.trySend(data);
                }
            }
            return;
        }

        if(state == TransportState.CONNECTED) {
            // Inhibit any waiting disconnect, since the MSG_WRITE_FINISHED_WITHOUT_ERR will restart it after sending this data
            handler.removeMessages(MSG_ACTION_TIMEOUT);

            // Until the send thread is ready, the chunk keeps being re-posted through the main
            // handler. When state leaves CONNECTED, the re-posted chunk takes the queueing branch
            // below.
            if (connections.isEmpty() || !connections.get(0).trySend(data)) {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "-> waiting a bit, using MSG_SEND_DATA");
                handler.sendMessage(handler.obtainMessage(MSG_SEND_DATA, data));
            } else {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "-> delivered to sendThread");
                sentBytes += data.length;
            }
        } else {
            // On-demand modes always queue, since the queue is what triggers their connection.
            // AlwaysOn keeps data only with offline queueing.
            if(alwaysOn && !offlineQueue) {
                // always-on without offline queueing: the data is dropped
            } else {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "-> enqueuing until connection is established");
                queue.add(data);
            }
            // start reconnect etc.
            if(state == TransportState.NOT_INITIALIZED) {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(3, "-> starting system on demand");
                if(!system.isStarted()) {
                    system.start();
                } else {
                    system.scheduleTransportStart();
                }
            }
        }
    }

    @Override
    public void start() {
        if(DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(system.getSystemHost().isEnabled());
            DebugUtils.logger.log(0, "Start %s system=%s current state=%s", TcpTransport.class.getName(), getSystemName(), state.toString());
        }
        // Repeated starts are ignored while a start is in progress or the transport is up.
        if(state == TransportState.WAITING_FOR_CONNECTION ||
                state == TransportState.CONNECTING ||
                state == TransportState.CONNECTED) {
            if(DebugUtils.DEBUG) DebugUtils.logger.log(1, "-> no start is necessary (state says we're already starting or started)");
            return;
        }
        // A stop is still waiting for a helper thread to report. The system is told the start
        // failed instead of overlapping two sockets.
        if(state == TransportState.DISCONNECTING) {
            if(DebugUtils.DEBUG) DebugUtils.logger.log(1, "-> transport is currently still disconnecting, let network stack know");
            if(system != null) {
                // abort!
                if(listener) {
                    system.onTransportListenFailed();
                } else {
                    system.onTransportConnectFailed();
                }
            }
            return;
        }

        if(DebugUtils.DEBUG) DebugUtils.checkAssertion(connectThread == null);
        // Release builds recover from a leftover connect thread by cancelling it.
        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if(!listener) {
            // On-demand clients only connect when there is something to send.
            if(!alwaysOn && !hasQueuedData()) {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(1, "-> no start is necessary (no awaiting output data)");
                return;
            }
        }

        RemoteAddress endpoint = system.getEndpoint();
        int sourcePort = endpoint.getSourcePort();
        if(!listener) {
            /* client mode */
            ++connectionAttempts;
            state = TransportState.CONNECTING;
            // Uses the next already resolved address. Otherwise the host name is resolved on the
            // connect thread, not on the main thread.
            if(endpoint.hasAddresses()) {
                connectThread = new ConnectThread(endpoint.nextAddress(),
                        endpoint.getDestinationPort(), sourcePort, getSystemName(), secure, handler);
            } else {
                // If address is not resolved yet, attempt to resolve it in thread
                connectThread = new ConnectThread(endpoint.getHost(),
                        endpoint.getDestinationPort(), sourcePort, getSystemName(), secure, handler);
            }
            connectThread.start();

            if(DebugUtils.verbose) {
                system.notifySystemUpdate("tryconnect", PooledMap.ofPairs(
                        getSystemName(), "system",
                        "out", "direction"));
            }
        } else {
            /* server mode */
            if (sourcePort == 0) {
                sourcePort = endpoint.getDestinationPort();
            }

            // Listening needs a concrete port; neither a source nor a destination port was
            // configured.
            if(sourcePort == 0) {
                if(DebugUtils.DEBUG) DebugUtils.logger.log(2, "-> can't accept TCP connections on port 0");
                system.onTransportListenFailed();
                return;
            }
            if(sourcePort < 1024) {
                warnLowPort();
            } else {
                warned = false;
            }
            acceptThread = new AcceptThread(handler, getSystemName(), sourcePort);
            acceptThread.start();
            // A bind failure in the AcceptThread constructor has already posted MSG_ACCEPT_FAILED.
            // It is handled only after this method returns, when the state is
            // WAITING_FOR_CONNECTION, so onAcceptFailed stops the transport and reports the
            // failure.
            state = TransportState.WAITING_FOR_CONNECTION;
        }
    }

    @Override
    public void stop() {
        if(DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "Stop  system='%s' state=%s", getSystemName(), state.toString());
        }
        // if not_initialized;
        if (state == TransportState.DISCONNECTING
                || state == TransportState.NOT_INITIALIZED) {
            return;
        }

        // stopIssued records that a helper thread or connection will still report back. Until that
        // happens the state stays DISCONNECTING, and the report finishes the reset.
        state = TransportState.DISCONNECTING;
        expectedDialogReplies = 0;

        boolean stopIssued = false;
        if (listener) {
            if (acceptThread != null) {
                // True means this call stopped the thread. Its final MSG_ACTION_CANCEL_ACCEPT is
                // suppressed by closeServerSocket, so the reset happens here. In server mode,
                // clients already accepted are not closed by stop.
                if (acceptThread.cancelAccept()) {
                    acceptThread.closeServerSocket();
                    acceptThread = null;
                } else {
                    // Accept thread was already stopped; it notifies when it has terminated
                    stopIssued = true;
                }
            }
        } else {
            /* client mode: cancel connectThread and currentConnection */
            if(DebugUtils.DEBUG) DebugUtils.logger.log(1, "-> client mode disconnect, connectThread=%s currentConnections.size=%d", Strings.describe(connectThread), connections.size());

            if (connectThread != null) {
                // cancel() returns true only when the thread had already finished, so nothing more
                // will come from it.
                if (connectThread.cancel()) {
                    // Thread terminated
                    connectThread = null;
                } else {
                    // Thread is still running and will report when it is done.
                    stopIssued = true;
                }
            }
            // Drop any pending connect success notification.
            handler.removeMessages(MSG_CONNECT_SUCCEEDED);
            for (TcpConnection connection : connections) {
                // We close the socket anyway, no need to be nice.
                connection.close(true);
                stopIssued = true;
                // We do not remove the connection here, we wait for onConnectionClosed
            }
        }
        handler.removeMessages(MSG_ACTION_TIMEOUT);

        if (!stopIssued) {
            state = TransportState.NOT_INITIALIZED;
        }
    }

    @Override
    public String toString() {
        return super.toString() + String.format(Locale.US, " maxClients=%d enqueueDataWhenOffline=%b connectionAttempts=%d>", maxConnections, offlineQueue, connectionAttempts);
    }

    @Override
    public String getType() {
        return "tcp";
    }

    // region Thread management

    /**
     * Accept connections from clients and pass each accepted socket to the transport handler.
     */
    private class AcceptThread extends Thread {
        private volatile ServerSocket serverSocket;
        private Handler handler;
        private volatile boolean stopped;
        private final int port;

        /**
         * The server socket is bound here on the caller's thread, so a bad port fails before run()
         * starts. run() then sees stopped already set and skips accepting.
         */
        public AcceptThread(Handler handler, String systemName, int port) {
            setName("TCPAT-" + systemName);

            this.handler = handler;
            this.port = port;

            // Prepare the server socket and start listening on it.
            try {
                ServerSocketFactory factory = secure ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
                serverSocket = factory.createServerSocket(port);
            } catch (IOException e) {
                if (DebugUtils.DEBUG) DebugUtils.logger.logException(e);
                serverSocket = null;
                stopped = true;
                handler.sendEmptyMessage(MSG_ACCEPT_FAILED);
                return;
            }
        }

        /**
         * Clearing the handler suppresses the thread's final report as well as any further
         * accepted sockets.
         */
        public void closeServerSocket() {
            handler = null;
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                } // already closed or not initialized.
                serverSocket = null;
            }
        }

        /**
         * Must be called before closeServerSocket. Closing the server socket is what unblocks
         * accept(); the interrupt alone would not.
         */
        public boolean cancelAccept() {
            if(DebugUtils.DEBUG) DebugUtils.logger.log(0, "Canceling Accept Thread for system %s", getSystemName());
            synchronized (this) {
                // If thread is already stopped, we don't have to do anything
                if (stopped) {
                    return false;
                }

                stopped = true;
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                    } // already closed or not initialized.
                    serverSocket = null;

                    // Closing makes the blocking accept call throw.
                    interrupt();
                }

                if (handler != null) handler.removeMessages(MSG_ACCEPT_CLIENT_CONNECTION);

                // True means that this call stopped the thread, false that it had already been stopped.
                return true;
            }
        }

        @Override
        public void run() {
            if(DebugUtils.DEBUG) DebugUtils.logger.log(4, "Accepting connections on port %d%s", port, secure ? " (SSL)" : "");

            while (!stopped) {
                try {
                    // This is a blocking operation:
                    // it raises either an exception after cancelAccept was called,
                    // or creates a socket which we're interested in.
                    Socket socket = serverSocket.accept();

                    if(DebugUtils.DEBUG) DebugUtils.logger.log(4, "Incoming connection from %s", describeSocket(socket));

                    // Sockets accepted after cancellation are closed rather than handed over.
                    if(stopped) {
                        socket.close();
                        break;
                    }

                    if(handler != null) handler.sendMessage(TcpTransport.this.handler.obtainMessage(MSG_ACCEPT_CLIENT_CONNECTION, socket));
                } catch (Exception e) {
                    if(DebugUtils.DEBUG) {
                        if(stopped) DebugUtils.logger.log(2, "AcceptThread terminating, current accept just threw an exception");
                        else DebugUtils.logger.logException(e);
                    }
                    break;
                }
            }

            // Synchronized with cancelAccept. MSG_ACTION_CANCEL_ACCEPT resets the transport state
            // after a cancel, and MSG_ACCEPT_FAILED reports an unexpected accept error. Client
            // sockets posted but not yet handled are dropped first.
            synchronized (this) {
                if(handler != null) {
                    handler.removeMessages(MSG_ACCEPT_CLIENT_CONNECTION);
                    if(stopped) {
                        handler.sendEmptyMessage(MSG_ACTION_CANCEL_ACCEPT);
                    } else {
                        handler.sendEmptyMessage(MSG_ACCEPT_FAILED);
                    }
                }
                this.handler = null;
            }
        }
    }

    /**
     * Open an outgoing Socket connection to the destination address and port.
     */
    private static class ConnectThread extends Thread {
        private final InetAddress inetAddress;
        private boolean finished;
        private final String hostName;
        private final int port, localPort;
        private boolean useSSL;
        /**
         * Cleared under the lock once the result is reported, so cancel() and the report never
         * both use it.
         */
        private Handler handler; // nullified after the handler cannot use the returned port anymore
        private volatile Socket socket;
        private volatile boolean cancelled;

        /**
         * Use an already resolved InetAddress
         */
        public ConnectThread(InetAddress address, int port, int src_port, String systemName, boolean useSSL, Handler handler) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(3, "Instantiating new TCP ConnectThread system=%s InetAddress=%s dstPort=%d srcPort=%d useSSL=%b", Strings.describe(systemName), address.toString(), port, src_port, useSSL);
            }
            setName("TCPConnect " + systemName);

            this.inetAddress = address;
            this.hostName = null;
            this.port = port;
            this.localPort = src_port;
            this.useSSL = useSSL;
            this.handler = handler;
        }

        /**
         * Use the host name, for resolving at a later time.
         */
        public ConnectThread(String hostName, int port, int src_port, String systemName, boolean useSSL, Handler handler) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(3, "Instantiating new TCP ConnectThread system=%s addr=%s dstPort=%d srcPort=%d useSSL=%b", Strings.describe(systemName), hostName, port, src_port, useSSL);
            }
            setName("TCPConnect " + systemName);

            this.inetAddress = null;
            this.hostName = hostName;
            this.port = port;
            this.localPort = src_port;
            this.useSSL = useSSL;
            this.handler = handler;
        }

        /**
         * Returns true if the thread had already finished
         */
        public boolean cancel() {
            // Shares the lock with the reporting block in run(). Either cancel comes first and the
            // thread reports only a cancellation, or the thread has finished and this returns
            // true. Closing the socket makes a blocking connect throw.
            synchronized (this) {
                if(!finished) {
                    cancelled = true;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch(IOException e) {
                        }
                    }
                    handler.removeMessages(MSG_CONNECT_FAILED);
                    handler.removeMessages(MSG_CONNECT_SUCCEEDED);
                    interrupt();
                }
                return finished;
            }
        }

        @Override
        public void run() {
            if(DebugUtils.DEBUG) {
                DebugUtils.logger.log(4, "Connect thread to %s:%d starting up", inetAddress != null ? inetAddress.getHostAddress() : hostName, port);
            }

            // Open a new Socket
            Socket localSocket = null;
            try {
                SocketFactory socketFactory = useSSL ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
                // The local address matters only when binding to a fixed source port. It is the
                // address reported by NetworkStatusMonitor, falling back to
                // InetAddress.getLocalHost().
                InetAddress localAddress = (InetAddress) NetworkStatusMonitor.getInstance().getStatusCopy().get("localAddress");
                if(localAddress == null) {
                    localAddress = InetAddress.getLocalHost();
                }

                localSocket = socketFactory.createSocket();
                localSocket.setKeepAlive(true);
                // close() may block up to 2 seconds while unsent data is flushed.
                localSocket.setSoLinger(true, 2); // linger up to 2 seconds on close
                localSocket.setTcpNoDelay(true); // low latency
                // Allows rebinding a fixed source port that a recently closed connection still
                // holds.
                localSocket.setReuseAddress(true);

                // Published before connect() so cancel() can close the socket and abort the
                // blocking connect.
                socket = localSocket; // In case it's canceled later
                if (this.localPort != 0) {
                    localSocket.bind(new InetSocketAddress(localAddress, this.localPort));
                }
                if (this.inetAddress != null) {
                    localSocket.connect(new InetSocketAddress(this.inetAddress, this.port));
                } else {
                    // If address is not resolved yet, attempt to resolve it in thread
                    localSocket.connect(new InetSocketAddress(this.hostName, this.port));
                }

                // A system given by host name is held to its certificate; one given by address is not
                if (useSSL && this.hostName != null && localSocket instanceof SSLSocket && localSocket.isConnected()) {
                    SSLSocket sslSocket = (SSLSocket) localSocket;
                    sslSocket.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.hostName, sslSocket.getSession())) {
                        localSocket.close();
                        throw new SSLPeerUnverifiedException("Certificate does not match host " + this.hostName);
                    }
                }

                // A connect that completes after cancel is discarded.
                if (!localSocket.isConnected() || cancelled) {
                    localSocket.close();
                    localSocket = null;
                }
            } catch (Exception e) {
                if(DebugUtils.DEBUG) DebugUtils.logger.logException(e);
                localSocket = null;
            }

            if(DebugUtils.DEBUG) {
                DebugUtils.logger.log(4, "Connect thread to %s connection sequence %s", (localSocket == null ? String.format("%s:%d", inetAddress != null ? inetAddress.getHostAddress() : hostName, port) : describeSocket(localSocket)), localSocket == null ? "failed" : "succeeded");
            }
            synchronized (this) {
                if(handler.getLooper() != null) {    // Only report while the handler's thread is alive
                    if (cancelled) {
                        finished = true;
                        // connect was canceled, so let's just terminate straight away
                        handler.removeMessages(MSG_CONNECT_SUCCEEDED);
                        handler.removeMessages(MSG_CONNECT_FAILED);
                        // Handled on the main handler by resetState, which clears connectThread
                        // and returns to NOT_INITIALIZED.
                        handler.sendEmptyMessage(MSG_ACTION_CANCEL_ACCEPT); // resets the transport state
                    } else {
                        if (localSocket == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAILED));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCEEDED, localSocket));
                        }
                    }
                }
                finished = true;
                handler = null;
                socket = null;
            }
        }
    }


    /**
     * Handle the raw I/O of reading data received from the socket and passing it to the rest of the application.
     * Started by {@link TcpConnection#startThreads()}.
     */
    private static class ReceiveThread extends Thread {
        /**
         * Volatile because finishDisconnect detaches it from other threads. A null connection
         * stops the loop and suppresses the end callback.
         */
        private volatile TcpConnection connection;

        ReceiveThread(TcpConnection ctx) {
            setName("TCPRT-" + ctx.systemName);
            connection = ctx;
        }

        public void detach() { connection = null; }

        @Override
        public void run() {
            if(connection == null) return; // pre-empted

            if(DebugUtils.DEBUG) DebugUtils.logger.log(0, "ReceiveThread started for %s", Strings.describe(connection.systemName));

            byte[] buffer = new byte[TcpTransport.MAX_PACKET_SIZE]; // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream while connected
            while (true) {
                TcpConnection current = connection;
                if (current == null || current.terminating) break;
                InputStream inputStream = current.inputStream;
                if(inputStream == null) break;
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);
                    if (bytes < 0) {
                        // Stream was closed, abort
                        break;
                    }
                    if(bytes > 0 && !current.terminating) {
                        // The buffer is reused by the next read, so each chunk is copied before
                        // being posted.
                        byte[] tmpData = new byte[bytes];
                        System.arraycopy(buffer, 0, tmpData, 0, bytes);

                        // Passes message onto the event connection handlers in the main thread
                        Handler handler = current.handler;
                        if (handler != null)
                            handler.sendMessage(handler.obtainMessage(MSG_RECEIVED_DATA, tmpData));
                        else if (DebugUtils.DEBUG)
                            DebugUtils.logger.log(6, "Socket receive thread would pass " + bytes + " received bytes, but Handler is NULL");
                    }
                } catch (Exception e) {
                    if (DebugUtils.DEBUG) DebugUtils.logger.logException(e);
                    break;
                }
            }

            // Re-read because a detached thread must not report the end a second time.
            TcpConnection current = connection;
            if (current != null) current.onReceiveThreadEnded();
        }
    }

    /**
     * Handle the raw I/O of sending data to the socket. Started by {@link TcpConnection#startThreads()}.
     */
    private static class SendThread extends HandlerThread {
        public SendHandler handler;
        private TcpConnection connection;

        SendThread(TcpConnection connection) {
            super("TCPST-" + connection.systemName);
            this.connection = connection;
        }

        public void detach() {
            connection = null;
            if(handler != null) {
                handler.connection = null;
            }
        }

        @Override
        protected void onLooperPrepared() {
            if(connection == null) return; // was already canceled
            Handler managerHandler = connection.handler;

            OutputStream outputStream = connection.outputStream;
            if (!connection.terminating && managerHandler != null && outputStream != null) {
                // Messages for this handler are processed in order, so writes keep the order in
                // which chunks were posted.
                handler = new SendHandler(connection);
                connection.onSendThreadReady();
            } else {
                // Quit right away, no need to block anything.
                connection.onSendThreadEnded();
                connection = null;
            }
        }

        private static class SendHandler extends Handler {
            private TcpConnection connection;

            public SendHandler(TcpConnection connection) {
                this.connection = connection;
            }

            @Override
            public void handleMessage(Message msg) {
                TcpConnection connection = this.connection;
                if (connection == null) return;

                if (msg.what == TcpTransport.MSG_SEND_DATA) {
                    // A single thread should handle all writing operations
                    Handler handler = connection.handler;
                    if (handler != null) {
                        try {
                            OutputStream os = connection.outputStream;
                            if (os != null) {
                                os.write((byte[]) msg.obj);

                                // Inform the main thread so the transport knows if more data is coming,
                                // in which case the connection will not be closed
                                if (!connection.terminating) {
                                    // arg1 is 1 while more chunks wait on this thread. This keeps
                                    // a Transitory connection from closing between chunks of one
                                    // burst.
                                    handler.sendMessage(handler.obtainMessage(MSG_WRITE_FINISHED_WITHOUT_ERR, hasMessages(MSG_SEND_DATA) ? 1 : 0, 0));
                                }
                            }
                        } catch (IOException e) {
                            if (DebugUtils.DEBUG) DebugUtils.logger.logException(e);
                            // The failed chunk goes back to the main thread. It is kept only with
                            // offline queueing and is flushed first when a send thread next
                            // becomes ready.
                            if (!connection.terminating) {
                                // restore message to the queue up front.
                                handler.sendMessage(handler.obtainMessage(MSG_REQUEUE_DATA, msg.obj));
                            }
                        }
                    }
                }

                // Checked after every message, including MSG_FINISH_SENDING, which has no case of
                // its own. The thread quits right after the last queued chunk of a closing
                // connection is written. sendTerminated guards against reporting the end twice.
                if (connection.terminating && !hasMessages(TcpTransport.MSG_SEND_DATA)) {
                    // terminating and nothing left to write: stop the thread
                    Looper looper = getLooper();
                    if(looper != null) looper.quit();
                    if (!connection.sendTerminated) {
                        connection.onSendThreadEnded();
                    }
                }
            }
        }
    }

    // endregion

    /**
     * Main-thread interface between the specialized send/receive threads and the transport logic.
     */
    private class MessageHandler extends Handler {
        /**
         * Every helper-thread result is applied here, so transport state is only changed on the
         * main looper.
         */
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_SUCCEEDED:
                    onOutgoingConnected((Socket) msg.obj);
                    break;
                case MSG_CONNECTION_CLOSED:
                    onConnectionClosed((TcpConnection) msg.obj);
                    break;
                case MSG_CONNECT_FAILED:
                    onConnectFailed();
                    break;
                case MSG_ACCEPT_FAILED:
                    onAcceptFailed();
                    break;
                case MSG_ACCEPT_CLIENT_CONNECTION:
                    onIncomingConnection((Socket) msg.obj);
                    break;
                case MSG_RECEIVED_DATA:
                    // close(false) from onResponseReceived leaves the state CONNECTED, so the
                    // chunk that completed a dialog is still delivered.
                    onResponseReceived();
                    if (system != null && state == TransportState.CONNECTED) {
                        system.getChannel().receiveData((byte[]) msg.obj);
                    }
                    break;
                case MSG_WRITE_FINISHED_WITHOUT_ERR:
                    onWriteFinished(msg.arg1 != 0);
                    break;
                case MSG_SEND_DATA:
                    send((byte[]) msg.obj);
                    break;
                case MSG_REQUEUE_DATA:
                    // put the failed data back at the head of the resend queue when offline queueing is enabled
                    if (offlineQueue)
                        queuedData.add(0, (byte[]) msg.obj);
                    break;
                case MSG_ACTION_TIMEOUT:
                    onTimeout();
                    break;
                case MSG_ACTION_CANCEL_ACCEPT:
                    // Posted by a cancelled connect thread as well as by a cancelled accept
                    // thread.
                    resetState();
                    break;
                case MSG_SEND_THREAD_READY:
                    // msg.obj is the connection whose send thread is ready
                    flushPendingData((TcpConnection) msg.obj);
                    break;
            }
        }
    }
}
