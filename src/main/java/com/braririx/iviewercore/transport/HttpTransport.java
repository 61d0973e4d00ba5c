/*
 * Turns each payload given to send() into an HTTP GET. The bytes are decoded as text and joined to
 * the endpoint host, then given an http: or https: scheme and, for ports other than 0 and 80, an
 * explicit port, and the request is enqueued on the app-wide OkHttpClient. ResponseCallback hands
 * the body text of successful replies to the remote system's channel. Each enqueued call is kept
 * in pendingCalls so that stop() can cancel it. start() does nothing, so sending needs no prior
 * start.
 */
package com.braririx.iviewercore.transport;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.braririx.iviewercore.AppCore;
import com.braririx.iviewercore.AppInfo;
import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.network.MessageProtocol;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class HttpTransport extends Transport {

    /**
     * Every access is synchronized on the set itself, and entries leave it only when stop() clears
     * it.
     */
    private final Set<Call> pendingCalls = new HashSet<>();
    private final ResponseCallback callback =  new ResponseCallback();
    
    private final OkHttpClient client;

    public HttpTransport(NetRemoteSystem system, PooledMap systemRecord) {
        super(system, systemRecord);

        client = AppCore.getInstance().httpClient;
        // https comes from the endpoint scheme, compared without case, or from an SSL flag in the
        // record that defaults to false.
        secure = "https".equalsIgnoreCase(system.getEndpoint().getScheme()) || systemRecord.getBooleanOrDefault("SSL", false);
    }

    @Override
    public void send(byte[] data) {
        final NetRemoteSystem system = this.system;
        if (system == null) {
            return;
        }

        try {
            final int port = system.getEndpoint().getDestinationPort();

            String host = system.getEndpoint().getHost();
            if (host == null) {
                host = "";
            }

            String requestFragment = new String(data, Strings.CHARSET);
            String url;
            // A slash is added only when neither side has one: "h" and "cmd" give "h/cmd", while
            // "h/" and "/cmd" give "h//cmd".
            if (host.endsWith("/") || requestFragment.startsWith("/")) {
                url = host + requestFragment;
            } else {
                url = host + '/' + requestFragment;
            }

            boolean hasHttpPrefix = Strings.startsWith(url, "http:");
            boolean hasHttpsPrefix = Strings.startsWith(url, "https:");
            boolean hasPrefixAlready = hasHttpPrefix || hasHttpsPrefix;
            // prefixLen is the scheme length with its colon: 5 for "http:", 6 for "https:" and 0
            // when there is no scheme.
            int prefixLen = (hasPrefixAlready ?
                (hasHttpPrefix ? 5 : 6) : 0);

            if (secure && hasHttpPrefix) {
                // Drop the leading prefixLen characters
                if (url.length() == prefixLen) {
                    return; // nothing left after the prefix
                }
                url = url.substring(prefixLen);
                // The scheme is put back below, the one that secure asks for.
                hasPrefixAlready = false;
            }
            if (!hasPrefixAlready) {
                String prefix = (secure) ? "https:" : "http:";
                if (url.startsWith("//")) {
                    url = prefix + url;
                    prefixLen = prefix.length()+2;
                } else if (url.indexOf('/') == 0) {
                    url = prefix + '/' + url;
                    prefixLen = prefix.length() + 2;
                } else {
                    url = prefix + "//" + url;
                    prefixLen = prefix.length()+2;
                }
            }

            if (port != 0 && port != 80) {
                final int hostLen = url.length();
                while (prefixLen < hostLen && url.charAt(prefixLen) == '/') {
                    prefixLen++;
                }
                if (prefixLen < hostLen) {
                    int colon = url.indexOf(':', prefixLen);
                    int slash = url.indexOf('/', prefixLen);
                    if (slash != -1 && (colon == -1 || colon > slash)) {
                        url = String.format(Locale.US, "%s:%d%s", url.substring(0, slash), port, url.substring(slash));
                    }
                }
            }

            if (!url.isEmpty()) {
                Request.Builder builder = new Request.Builder();
                builder.addHeader("User-Agent", AppInfo.getAppId());
                builder.url(url);
                builder.get();
                Request request = builder.build();
                Call call = client.newCall(request);
                // Recorded before call.enqueue(callback) so that stop() can reach every call this method
                // makes.
                synchronized (pendingCalls) {
                    pendingCalls.add(call);
                }
                call.enqueue(callback);
            }
        } catch (Exception e) {
            // Errors while building or enqueuing, such as a URL that OkHttp rejects, are
            // swallowed: nothing is sent and the caller is not told.
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e);
            }
        }
    }

    @Override
    public void stop() {
        // Cancels every call enqueued since the last stop(), finished or not, then empties the
        // set. send() keeps working afterwards.
        synchronized (pendingCalls) {
            for (Call call : pendingCalls) {
                call.cancel();
            }
            pendingCalls.clear();
        }
    }

    @Override
    public void start() { }

    @Override
    public String getType() {
        return "http";
    }

    private class ResponseCallback
        implements Callback
    {
        @Override
        public void onFailure(Call call, IOException e) {
            // Failures, including calls cancelled by stop(), are only logged, and nothing reaches
            // the channel.
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "NetHTTPTransport connection failure for %s: %s", call.request().toString(), e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response)
                throws IOException
        {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "NetHTTPTransport got response for %s: %d", call.request().toString(), response.code());
            }
            // The body is read only when response.isSuccessful() is true, and a null body text is passed on
            // as "". System and channel are read again here because either may be gone by the time
            // the response arrives.
            try {
                if (response.isSuccessful()) {
                    NetRemoteSystem system = HttpTransport.this.system;
                    if (system == null) {
                        return;
                    }
                    MessageProtocol iport = system.getChannel();
                    if (iport == null) {
                        return;
                    }
                    String messageText = response.body().string();
                    iport.receiveText((messageText == null) ?
                        "" : messageText);
                }
            } finally {
                // Closing in finally releases the response on every path, including the early
                // returns and a body read that throws.
                response.close();
            }
        }
    }

}
