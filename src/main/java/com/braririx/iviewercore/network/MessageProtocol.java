package com.braririx.iviewercore.network;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.feedback.Feedback;
import com.braririx.iviewercore.transport.LoopbackTransport;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This is the "base class" for all protocol processors. It is used by
 * NetRemoteSystem instances to determine how to communicate with devices on
 * network systems.
 * 
 * The generic MessageProtocol type is used by systems which have no specific
 * associations with standard-based protocols, and just uses some simple
 * handshaking mechanisms to communicate with systems.
 * 
 * Note that this class is written so that input data is accumulated into a
 * buffer during processing, so that feedback recognition upon data received via
 * a data or text messages are handled the same way. When the system has a text
 * encoding, received bytes are decoded with it before being buffered.
 * 
 */

public class MessageProtocol implements PropertyChangeListener {
    protected NetRemoteSystem system;
    
    // ======================================================================== PRIVATE FIELDS

    protected String messageTerminator;

    private long lastSendTime;
    private long lastResponseTime;
    private long lastAlertTime; // Last time a connection warning was raised
    private String heartbeatRequest;
    private String heartbeatReply;
    private HeartbeatMode heartbeatMode;

    /**
     * Buffer into which received 'raw' data is accumulated for later
     * processing.
     **/
    private final StringBuilder inputBuffer;

    private int matchCount;

    protected String javaScript;


    /**
     * If true, the termination used in terminator strings will be interpreted
     * as a null byte
     **/
    private boolean nullTerminated;

    private class HeartbeatHandler extends Handler {
        public HeartbeatHandler() { }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                checkHeartbeat();
            }
        }
    };

    // ======================================================================== PUBLIC CONSTANTS

    /**
     * This enumeration designates a specific way to send and/or respond to
     * heartbeats
     */

    public static enum HeartbeatMode {
        /** No heartbeat management **/
        None,
        /** Wait for heartbeat from server and reply to it. **/
        WaitAndReply,
        /** Send heartbeat to server and expect a reply **/
        SendAndExpectReply;
    };


    private HeartbeatHandler heartbeatHandler = new HeartbeatHandler();
    
    // ======================================================================== CONSTRUCTOR

    /**
     * Creates a MessageProtocol instance, customized with the information given
     * in the dictionary.
     * 
     * @param system
     * @param settings
     */

    public MessageProtocol(final NetRemoteSystem system, final PooledMap settings) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Instantiating new protocol %s with settings %s", this.getClass().toString(), settings.toString());
        }

        this.system = system;

        heartbeatReply = Strings.unescape(settings.getStringOrDefault("HEARTBEATRX", ""));
        heartbeatRequest = Strings.unescape(settings.getStringOrDefault("HEARTBEATTX", ""));
        switch (settings.getIntOrDefault("HEARTBEATMODE", -1)) {
            case 0:
                heartbeatMode = heartbeatReply.isEmpty() ? HeartbeatMode.None : HeartbeatMode.WaitAndReply;
                break;
            case 1:
                heartbeatMode = heartbeatRequest.isEmpty() ? HeartbeatMode.None : HeartbeatMode.SendAndExpectReply;
                break;
            default:
                heartbeatMode = HeartbeatMode.None;
                break;
        }

        // get EOM string from dictionary and convert it into a regular string
        String s = settings.getStringOrDefault("EOM", null);

        // if EOM string is absent from props, use a default value
        if (s != null) {
            setMessageTerminator(Strings.unescape(s));
        } else {
            setMessageTerminator("\u0003");
        }

        s = settings.getStringOrDefault("JS", null);
        this.javaScript = (s == null || s.isEmpty()) ? null : s; 

        // Build the space in which received and matched data is buffered
        inputBuffer = new StringBuilder(512);
        
        if (heartbeatMode != HeartbeatMode.None) {
            // Listen to the system's property changes
            system.getNotifier().addListener(this);
        }
    }
    
    /**
     * Extracts 'size' bytes from 'code' starting at 'offset' and pushes the
     * chunk into the input buffer. Nothing is done if 'size' is not positive.
     * 
     * @param code
     * @param offset
     * @param size
     */

    private void appendBytes(final byte[] code, int offset, int size) {
        if (size <= 0) {
            return;
        }
        String str;
        if (system.hasTextEncoding()) {
            str = Strings.decode(code, offset, size, system.getEncoding());
            if (str != null) {
                inputBuffer.append(str);
            }
        } else {
            int start = inputBuffer.length();
            inputBuffer.setLength(start + size);
            while (size-- > 0) {
                inputBuffer.setCharAt(start++, (char) (0xff & code[offset++]));
            }
        }
    }

    /**
     * Adds the given byte code into the buffer in which received characters are
     * collected before they are processed. Note that if 'nullTerminated' is
     * true, each null char will yield a separate chunk of raw data, which in
     * effect will be de-interleaved after being extracted.
     * 
     * @param code
     */

    private void appendReceived(final byte[] code) {
        int codeSize = code.length, offset = 0, size = 0;
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(codeSize != 0);
        }
        if (nullTerminated) {
            int i;
            for (i = 0; i < codeSize; ++i) {
                if (code[i] == 0) {
                    appendBytes(code, i - size, size);
                    size = 0;
                } else {
                    size++;
                }
            }
            codeSize = i;
        } else {
            size = codeSize;
        }
        offset = codeSize - size;
        appendBytes(code, offset, size);
    }

    /**
     * This method is called periodically to check if we haven't received a
     * heartbeat response in a while (currently 15 seconds), and to force a
     * disconnection if needed. It's also used to schedule the next heartbeat
     * check in 3 seconds.
     */
    private void checkHeartbeat() {
        long now = System.currentTimeMillis();
        long delaySinceLastResponse = lastResponseTime != 0 ? now - lastResponseTime : 0;
        long delaySinceLastSend = lastSendTime != 0 ? now - lastSendTime : 0;

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(4, "system=%s delaySinceLastSend=%d delaySinceLastResponse=%d",
                system.getName(), delaySinceLastSend, delaySinceLastResponse);
        }
        
        if(delaySinceLastSend > 6000) {
            // Nothing was sent for a while: reset the response tracking
            lastResponseTime = 0;
            delaySinceLastResponse = 0;
        }
        
        if ((lastSendTime != 0) && (lastResponseTime != 0)) {
            /**
             * We're sending heartbeats somewhat regularly, so if we haven't
             * been getting any response, something may be wrong.
             **/

            if ((delaySinceLastResponse > 7000) && (now - lastAlertTime > 120000)
                && system.getConnectionErrorMessage().isEmpty()) {
                // Warn the user, but only if no connection error is already
                // set, and no alert was raised in the last 2 minutes.
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Raising intermittent connection loss alert");
                }
                lastAlertTime = now;
                system.setConnectionError("Experiencing intermittent connection loss.", true);
            }
            if (delaySinceLastResponse > 15000) {
                if (system.isConnected()) {
                    /**
                     * If the delay is over 15 seconds, and we're still
                     * connected, we force a disconnection.
                     **/

                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(0,
                            "More than 15 seconds since last heartbeat response, forcing disconnection");
                    }
                    system.getTransport().stop();

                    lastResponseTime = 0;
                    return; // DO NOT schedule another check
                }
            }
        }

        // Check if it's time to send another heartbeat request.
        if (((now - lastSendTime) > 3000) && (heartbeatMode == HeartbeatMode.SendAndExpectReply)) {
            sendHeartbeat();
            if (lastResponseTime == 0) {
                // Start measuring from now until the first response is received
                lastResponseTime = now;
            }
        }

        // Finally, schedule the next run of the heartbeat checker.
        if (heartbeatHandler != null) {
            heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), 3000);
        }
    }

    /**
     * Issues the appropriate heartbeat-request message to the remote system.
     * 
     * Called internally by checkHeartbeat(), and when a heartbeat is received
     * in WaitAndReply mode.
     */

    private void sendHeartbeat() {
        if (!system.isConnected()) {
            return;
        }
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(4, "Send heartbeat system=%s", system.getName());
        }

        if (!heartbeatRequest.isEmpty()) {
            /**
             * if we have a specified heartbeat message to send, we must do so
             * now
             **/
            sendMessage(heartbeatRequest);
        } else {
            /**
             * Otherwise, send the generic heartbeat message, h=0
             **/
            sendKeyValue("h", "0");
        }

        // be sure to register the last "send" time.
        lastSendTime = System.currentTimeMillis();
    }

    public int getMatchCount() {
        return matchCount;
    }

    public String getJavaScript() {
        return javaScript;
    }

    /**
     * Tries to match the given message against the feedback elements of the
     * system, updating joins and firing script events for each match.
     * 
     * @param str
     */
    @SuppressWarnings("unused")
    protected void matchFeedback(final String str) {
        
        // Figure out all the attached system.
        List<Feedback> queue = system.getFeedbackElements();
        
        if ((queue == null) || queue.isEmpty()) {
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(2, "Attempting match of message from system %s: %s",
                system.getName(), str);
        }

        JsBridge scriptContext = system.getSystemHost().getJsBridge();
        List<PooledMap> updates = null;
        List<Pair<String, Object[]>> scriptEvents = null;
        for (Feedback fb : queue) {
            List<PooledMap> langUpdates = fb.match(str);
            if (langUpdates == null) {
                continue;
            }
            if (!langUpdates.isEmpty()) {
                ++matchCount;
                if (updates == null) {
                    updates = langUpdates;
                } else {
                    updates.addAll(langUpdates);
                }
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(3, "-> matches " + fb.getName());
            }
            // Post a notification that this system has matched one of its feedbacks.
            system.notifySystemUpdate("fbmatch", PooledMap.ofPairs(system.getName(), "system", fb.getName(), "fb"));

            if (scriptContext == null) {
                continue;
            }
            String fbName = fb.getName();
            String id = system.getName() + "." + fbName;
            if (scriptContext.isEventWatched(EventTypes.EventType.FeedbackMatched, id)) {
                if (scriptEvents == null) {
                    scriptEvents = new ArrayList<Pair<String, Object[]>>(1);
                }
                Object[] args = {fbName, str};
                scriptEvents.add(new Pair<String, Object[]>(id, args));
            }
        }

        if (updates != null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(2, "-> updating joins from %s feedback: %s",
                    system.getName(), updates.toString());
            }
            updateJoins(updates);
        } else if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(2, "-> no join update");
        }
        if (scriptEvents != null) {
            for (Pair<String, Object[]> event : scriptEvents) {
                scriptContext.fireEvent(EventTypes.EventType.FeedbackMatched, event.first,
                    event.second);
            }
        }
    }

    /**
     * @param updates
     */
    protected void updateJoins(final List<PooledMap> updates) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Update joins system=%s updates=%s", system.getName(), updates.toString());
        }
        // Tag each update with this system; updates coming through a
        // LoopbackTransport are also flagged with "sendupdate".

        boolean fromSimulator = (system.getTransport() instanceof LoopbackTransport);

        for (PooledMap u : updates) {
            u.put("system", system);
            if (fromSimulator) {
                u.put("sendupdate", true);
            }
        }

        Project host = system.getSystemHost();
        host.applyJoinUpdates(updates);
        
        // Last but not least, we're now going to check for any page flips
        for (PooledMap a : updates) {
            String key = a.getString("key");

            if (!key.isEmpty() && (key.charAt(0) == 'd')) {
                if (a.getIntOrDefault("value", 0) == 1) {
                    host.flipToPage(key);
                }
            }
        }
    }

    /**
     * Processes a segment of the input buffer designated by (start, size),
     * passing it to matchFeedback.
     * 
     * @param start
     * @param size
     */
    protected void processSegment(final int start, final int size) {
        String str = inputBuffer.substring(start, start + size);
        
        matchFeedback(str);
    }

    public void receiveText(final String str) {
        // Append the items in ths buffer.
        inputBuffer.append(str);

        int size = inputBuffer.length();
        int terminatorLength = messageTerminator.length();
        int nextStart = 0;

        // process the data in increment; without a terminator found, the rest
        // of the buffer is processed as one segment.
        for (int i = 0; i < size; i = nextStart) {

            int segmentSize = size - i;

            if (terminatorLength != 0) {
                int eom = inputBuffer.indexOf(messageTerminator, i);
                if (eom != -1) {
                    segmentSize = (eom - i) + terminatorLength;
                }
            }

            if (segmentSize > 0) {
                processSegment(i, segmentSize);
            }
            nextStart = i + segmentSize; // calculate new start position
        }

        if (nextStart != 0) { // if not "no match" condition
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion((nextStart > 0) && (nextStart <= size));
            }

            // Purge the input buffer of all "matched" feedback, i.e. any data
            // before position 'nextStart' is deemed as handled.

            inputBuffer.delete(0, nextStart);
        }
    }

    /**
     * Handles data received from the underlying transport system. This is used
     * to internally manage and buffer the received data whether it is ASCII or
     * binary.
     * 
     * After this processing, the code will have been transferred into a
     * sensible buffer for processing either as UTF-16 string, or as binary
     * data.
     */
    public void receiveData(final byte[] data) {

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(3, "Received " + data.length + " bytes for system "
                            + system.getName() + ", inputBuffer.length=" + inputBuffer.length());
        }

        // Are we receiving data for a system that has been yanked?..
        if ((data == null) || (system == null)) {
            return;
        }

        if (data.length == 0) {
            return;
        }

        appendReceived(data);
        if (this.heartbeatReply.length() != 0) {
            if (inputBuffer.length() >= this.heartbeatReply.length()) {
                int heartbeatPos = inputBuffer.indexOf(this.heartbeatReply);
                if (heartbeatPos != -1) {

                    /**
                     * Got a heartbeat reply. Put a note of it so that we can
                     * eventually see if the connection is still valid.
                     **/

                    /*
                     * Using replace: will keep any other message in the buffer.
                     */

                    inputBuffer.replace(heartbeatPos, heartbeatPos
                        + this.heartbeatReply.length(), "");
                    lastResponseTime = System.currentTimeMillis();

                    if ((!system.getConnectionErrorMessage().isEmpty()) && system.hasConnectionError()) {

                        /**
                         * Remove any connection warning that was issued.
                         **/

                        system.setConnectionError("", false);
                    }

                    /**
                     * In WaitAndReply mode, answer the received heartbeat.
                     **/

                    if (this.heartbeatMode == HeartbeatMode.WaitAndReply)
                        sendHeartbeat();
                }
            }
        }

        int size = inputBuffer.length();

        int terminatorLength = messageTerminator.length();
        int nextStart;

        if (DebugUtils.DEBUG) {
            byte[] newData = null;
            String ibStr = inputBuffer.toString();
            newData = new byte[ibStr.length()];
            for (int i = 0; i < newData.length; ++i) {
                newData[i] = (byte) ibStr.charAt(i);
            }

            DebugUtils.logger.log(4, "Checking inputBuffer: ");
            DebugUtils.logger.logData(4, "protocol", newData);
        }

        // process the data in increment.
        for (nextStart = 0; nextStart < size;) {
            int segmentSize = size - nextStart;
            int eom = 0;
            if (terminatorLength != 0) {
                // Get the position of the EOM; if this yields -1, it means that
                // the
                // EOM string hasn't been received yet, let's exit.
                eom = inputBuffer.indexOf(messageTerminator, nextStart);
                if (eom == -1) {
                    break;
                }
                segmentSize = (eom - nextStart) + terminatorLength;
            }
            if (segmentSize > 0) {
                processSegment(nextStart, segmentSize);
            }
            nextStart += segmentSize; // calculate new start position

        }

        if (nextStart != 0) {
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion((nextStart > 0) && (nextStart <= size));
            }

            // Purge the input buffer of all "matched" feedback, i.e. up to
            // nextStart
            inputBuffer.delete(0, nextStart);
        }
    }

    public void sendMessage(final String code) {
        if (system == null) {
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(6, "system=%s string='%s'", system.getName(), code);
        }

        if (javaScript != null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(6, "-> going through JS handler");
            }
            final ObjectMapper mapper = system.getSystemHost().getJsonMapper();
            
            String script = String.format(null, "var system=%s,data=%s; %s", new Object[] {
                    Strings.toJson(system.getName(), mapper),
                    Strings.toJson(code, mapper),
                    this.javaScript });
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(6, "-> js=%s", script);
            }
            system.getSystemHost().getJsBridge().evaluateScript(script);
        } else if (!messageTerminator.isEmpty()) {
            system.getTransport().send(Strings.encode(code + messageTerminator, system.getEncoding()));
        } else {
            system.getTransport().send(Strings.encode(code, system.getEncoding()));
        }
    }

    public void sendKeyValue(final String key, final String value) {
        // Do Nothing
    }

    public void setIdentSent(boolean _identSent) {
        // Do Nothing
    }

    /**
     * Protocols may react to connection changes in order to handle appropriate
     * behaviors (such as sending the password in the case of the "iViewer"
     * protocol).
     * 
     * @param local
     */
    @SuppressWarnings("unused")
    public void onConnectionState(boolean local) {
        // Do nothing.
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "KVO: system %s, '%s' property changed to '%s'",
                system.getName(), propertyName, e.getNewValue());
        }

        if (propertyName.equals("connected")) {
            // The "connected" status was set.
            if (system.isConnected()) {
                /**
                 * When a connection is established, we should start checking
                 * for times when heartbeat messages are received. We will
                 * disconnect if we haven't received any response from the
                 * system after a certain period of time.
                 **/

                if (heartbeatHandler != null) {
                    // Remove any current (obsolete) timout
                    heartbeatHandler.removeMessages(1);

                    if (heartbeatMode != HeartbeatMode.None) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.log(2, "-> starting heartbeat timer");
                        }

                        heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), 3000);
                    }
                }
            } else {
                // If connection has ended and the system won't restart, we
                // stop the heartbeat timer

                if (system.isDontRestartOnDisconnect() || (!system.isEnabled())) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2, "-> stopping heartbeat timer");
                    }

                    heartbeatHandler.removeMessages(1);
                }

                // We don't monitor heartbeat while disconnected
                lastSendTime = 0;
                lastResponseTime = 0;

            }
        } else if (propertyName.equals("started")) {
            // The "started" status was changed
            if (!((Boolean) e.getNewValue()).booleanValue()) {
                // The system has been stopped, stop the timer if the
                // dontRestart flag is set, or system is disabled.
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(2, "-> system has been stopped");
                }

                if (system.isDontRestartOnDisconnect() || (!system.isEnabled())) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2,
                            "-> dontRestart flag is set or system is disabled, stopping heartbeat timer");
                    }
                    if (heartbeatHandler != null) {
                        heartbeatHandler.removeMessages(1);
                    }
                }
            }
        }
    }

    /**
     * If a heartbeat mode is set, ensures that a suitable heartbeat rx-string
     * is in place in order to monitor connection quality
     */

    public void applyDefaultHeartbeat() {
        if (heartbeatReply.isEmpty() && heartbeatMode != HeartbeatMode.None) {
            /**
             * If a heartbeat mode is set but there is no heartbeat rx-string,
             * we set a default one.
             **/

            heartbeatReply = "h=1\u0003";
        }
    }

    public void setMessageTerminator(final String terminator) {
        this.messageTerminator = (terminator == null) ? "" : terminator;
    }

    /**
     * Sets the heartbeat/keepalive mechanism for this protocol handler to the
     * given mode.
     * 
     * @param mode
     */
    public void setHeartbeatMode(final HeartbeatMode mode) {
        if (this.heartbeatMode != HeartbeatMode.None) {
            if (heartbeatHandler != null) {
                heartbeatHandler.removeMessages(1);
            }
            system.getNotifier().removeListener(this);
        }
        this.heartbeatMode = mode;
        if (mode != HeartbeatMode.None) {
            system.getNotifier().addListener(this);
            if (system.isConnected()) {
                // Continue scheduling heartbeat checks
                if (heartbeatHandler != null) {
                    heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(1), 3000);
                }
            }
        }
    }

    /**
     * Used to identify whether this protocol requires a Password. Normal
     * string-matched protocols do not.
     */

    public boolean isPasswordProtected() {
        return false;
    }

    /**
     * Used to gather the protocol name.
     */

    public String getProtocolName() {
        return "generic";
    }
    
    

}
