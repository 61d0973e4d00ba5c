/*
 * Echoes everything sent back to the same remote system. send() counts the bytes as both sent and
 * received and posts them to a Handler, whose handleMessage() later passes them to the system's
 * channel as incoming data. start() and stop() only switch state between NOT_INITIALIZED and
 * CONNECTED and notify the system.
 */
package com.braririx.iviewercore.transport;

import android.os.Handler;
import android.os.Message;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.util.PooledMap;

public class LoopbackTransport
        extends Transport
        implements Handler.Callback
{

    private final Handler handler;

    public LoopbackTransport(NetRemoteSystem system, PooledMap systemRecord) {
        super(system, systemRecord);

        // Handler(Callback) binds to the Looper of the constructing thread, so each send() is
        // delivered on that thread as one message, after send() has returned.
        this.handler = new Handler(this);
    }

    @Override
    public void collectStatus(PooledMap statusRecord) {
        // Replaces the base status without calling it: the transport always reports connected, and
        // any host entry already in the map is removed.
        statusRecord.put("type", getType());
        statusRecord.put("connected", Boolean.TRUE);
        statusRecord.put("received", receivedBytes);
        statusRecord.remove("host");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 is the only code this class posts, and returning false leaves any other
        // message to the Handler's default handling.
        if (msg.what == 1) {
            NetRemoteSystem system = this.system;
            if (system != null) {
                MessageProtocol iport = system.getChannel();
                if (iport != null) {
                    iport.receiveData((byte[]) msg.obj);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void send(byte[] data) {
        sentBytes += data.length;
        receivedBytes += data.length;

        Handler handler = this.handler;
        // The array itself is posted, and delivery does not depend on state.
        handler.sendMessage(handler.obtainMessage(1, data));
    }

    @Override
    public void start() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Starting transport %s for %s",
                    LoopbackTransport.class.getName(), system.getName());
            DebugUtils.checkAssertion(state == TransportState.NOT_INITIALIZED);
        }

        state = TransportState.CONNECTED;
        system.onTransportConnected();
    }

    @Override
    public void stop() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Stopping transport %s for %s",
                    LoopbackTransport.class.getName(), system.getName());
        }

        // Only a started transport notifies the system, so a second stop() does nothing.
        if (state == TransportState.CONNECTED) {
            state = TransportState.NOT_INITIALIZED;
            system.onTransportDisconnected();
        }
    }

    @Override
    public String getType() {
        return "loopback";
    }

}
