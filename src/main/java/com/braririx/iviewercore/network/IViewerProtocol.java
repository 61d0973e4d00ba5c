package com.braririx.iviewercore.network;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.TextRange;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of MessageProtocol which processes iViewer-PRO key-value pairs
 */

public class IViewerProtocol extends MessageProtocol {

    public static String protocolName = "iviewer-protocol";
    @Override
    public String getProtocolName() {

        return protocolName;
    }
    
    private String password;
    private boolean identSent;
    private boolean connected;
    
    /**
     * Extracts the password, if any, out of the settings, and sets up the
     * heartbeat mode.
     */

    public IViewerProtocol(final NetRemoteSystem system, final PooledMap settings) {
        super(system, settings);

        password = settings.getStringOrDefault("PASSWORD", "");

        setHeartbeatMode(HeartbeatMode.SendAndExpectReply);
        applyDefaultHeartbeat();
    }

    @Override
    public boolean isPasswordProtected() {
        return true;
    }

    /**
     * If the connection is up, the "p" message with password is sent to the
     * server as a key-value pair.
     */

    @Override
    public void onConnectionState(boolean local) {
        if (!local) {
            connected = false;
            identSent = false;
        } else {
            // The password is sent on every connection, even when empty, since it defaults to "".
            sendKeyValue("p", password);
        }
    }
    
    @Override
    protected void matchFeedback(final String line) {
        // Feedback matching runs before the key-value parse, so both see every segment.
        super.matchFeedback(line);
        // process with parser
        parseKeyValue(line);

    }

    @Override
    public void sendKeyValue(final String key, final String value) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(6, "system='%s' key='%s' value='%s'", system.getName(), key, value);
        }
        sendMessage(String.format(null, "%s=%s", new Object[] {key, value}));
    }

    @Override
    public void setIdentSent(boolean _identSent) {
        identSent = _identSent;
    }

    private final TextRange keySpan = new TextRange();
    private final TextRange valueSpan = new TextRange();

    protected void parseKeyValue(final String data) {
        int pos;
        int terminatorLength = messageTerminator.length();
        int dataLength = data.length() - terminatorLength;

        // Skip anything before the first key character
        for (pos = 0; pos < dataLength; ++pos) {
            char c = data.charAt(pos);
            if (Strings.isKeyChar(c)) {
                break;
            }
        }

        // If we have reached the end of the buffer, there is nothing to parse.
        if (pos == dataLength) {
            return;
        }

        boolean keyIsString = false;
        // the position of the first character of the key
        keySpan.start = pos;

        /**
         * Iterate over the message until we have either run out of data or
         * we've stopped finding the expected characters.
         **/

        for (; pos < dataLength; ++pos) {
            char c = data.charAt(pos);

            if ((c == ':') || Strings.isKeyChar(c)) {
                /*
                 * Get the number of characters read so far to get the length of
                 * the key. It is not important at this point to dismiss the
                 * colon char. Only the length counts.
                 */

                // Special: Here we check for a STRING prefix, and when we do,
                // we set the flag.
                if (c == 's') {
                    // An 's' marks a string key only as the first key character or right after a
                    // colon; an 's' anywhere else is an ordinary key character.
                    if ((pos == keySpan.start) || (data.charAt(pos - 1) == ':')) {
                        keyIsString = true;
                    }
                }
                continue;
            }
            break;
        }

        // A key running up to the end of the data has no '=' after it, so no update is made.
        if (pos == dataLength) {
            return;
        }

        keySpan.length = pos - keySpan.start;

        for (; pos < dataLength; ++pos) {
            char c = data.charAt(pos);
            if (!Strings.isWhitespace(c)) {
                break;
            }
        }

        if (pos == dataLength) {
            return;
        }

        int start = pos + 1;

        // Only an '=' after the key (and optional whitespace) yields an update; any other
        // character drops the whole line.
        if (data.charAt(pos) == '=') {
            // We got an equal sign. It seems that the line may contain a
            // value.
            valueSpan.start = start;
            valueSpan.length = dataLength - start;

            // Only string keys lose leading whitespace; other values keep it.
            if (keyIsString) {
                // swallow whitespaces until we get a non-space, or we reach the
                // end
                // of the string.
                while ((valueSpan.length != 0)
                       && Strings.isWhitespace(data.charAt(valueSpan.start))) {
                    // skip white space string values
                    valueSpan.start++;
                    valueSpan.length--;
                }
            }

            start = keySpan.start;
            String key = data.substring(start, start + keySpan.length);

            start = valueSpan.start;
            String value = data.substring(start, start + valueSpan.length);

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(2, "received '%s' = '%s' from processor", key, value);
            }

            List<PooledMap> element = new ArrayList<PooledMap>(1);
            // add key-value pair to a list
            element.add(PooledMap.ofPairs(key, "key", value, "value", system, "system"));

            updateJoins(element);
        }
    }

    public void sendIdentity() {
        // Identity goes out at most once per connection; onConnectionState(false) clears identSent
        // so it is sent again after a reconnect.
        if (this.connected && !this.identSent) {
            sendKeyValue("i", "1");
            identSent = true;
        }
    }
    
    public void setConnected(boolean state) {
        this.connected = state;
    }
    
}
