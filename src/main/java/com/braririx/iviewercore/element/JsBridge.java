/*
 * Connects a WebView-hosted JavaScript runtime to the native GUI project. Scripts send batches of
 * calls through JsInterface.execute, which decodes them into FunctionCall objects and dispatches
 * each by name through commandCodes and executeCall. Results, errors and events return to
 * JavaScript as snippets that evaluateScript appends to pendingScripts. flushScripts then drains
 * that queue one snippet at a time into the WebView, over the remote debugger socket, or to an RPC
 * consumer waiting in waitForScripts and pulling through fetchNextCommand. setupWebView must run
 * first on the handler's thread, and queued scripts are only flushed after injectStartupScript has
 * run once the page finishes loading. watch() fills joinEvents and joinWatchers, which fireEvent
 * and the broadcast methods read; destroy() cancels HTTP calls, drops the WebView and nulls gui,
 * after which most entry points return early.
 */
package com.braririx.iviewercore.element;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.braririx.iviewercore.AppInfo;
import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.MenuRes;
import com.braririx.iviewercore.animation.AnimationManager;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.assets.AssetsCache;
import com.braririx.iviewercore.assets.CacheManager;
import com.braririx.iviewercore.config.DeveloperMode;
import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.element.EventTypes.ListMatcher;
import com.braririx.iviewercore.element.EventTypes.Matcher2;
import com.braririx.iviewercore.element.EventTypes.ObjectMatcher;
import com.braririx.iviewercore.monitor.CommandSocket;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.nativecode.Bonjour;
import com.braririx.iviewercore.nativecode.Hash;
import com.braririx.iviewercore.nativecode.NsdServiceManager;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.transport.TcpTransport;
import com.braririx.iviewercore.transport.Transport;
import com.braririx.iviewercore.transport.UdpTransport;
import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.NullToSpaceCipherInputStream;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.ParsedSpec;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.UrlUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds all bridge state for one Project. The gui field becomes null after destroy(), so the entry
 * points that can run late (executeCall, flushScripts, waitForScripts, dropFunctionWrapper) check
 * it before doing any work.
 */
public class JsBridge {
    /**
     * Shared by every bridge because it holds no state of its own. It takes the bridge from the
     * notification's sender and the changed property number from the "property" user-info entry,
     * then forwards both to onDevicePropertyChanged. setupWebView registers it.
     */
    private static final NotificationRunnable propertyListener = new NotificationRunnable() {
        @Override
        public void run() {
            // getNotification() gives the notification that is being delivered; the sender is cast
            // to JsBridge, so this runnable must only be registered with a bridge as its sender.
            Notification notification = getNotification();
            ((JsBridge) notification.getSender()).onDevicePropertyChanged((Integer) notification.getUserInfo().get("property"));
        }
    };

    // Maps CF.* function names to the command codes dispatched in executeCall()
    private static final Map<String, Integer> commandCodes = new HashMap<>(37);

    // System properties that must be numbers in CF.setSystemProperties()
    private static final String[] numericSystemProperties;

    static {
        // Each code here must equal the matching ID_ constant in executeCall(). A function name
        // missing from this map makes executeCall log a warning and return null without touching
        // the arguments. A code with no case in the switch falls into the default branch, which
        // returns a null result.
        commandCodes.put("getJoin", 3);
        commandCodes.put("getJoins", 4);
        commandCodes.put("setJoin", 20);
        commandCodes.put("setJoins", 21);
        commandCodes.put("setToken", 24);
        commandCodes.put("getProperties", 5);
        commandCodes.put("setProperties", 22);
        commandCodes.put("watch", 31);
        commandCodes.put("unwatch", 30);
        commandCodes.put("listAdd", 7);
        commandCodes.put("listContents", 8);
        commandCodes.put("listInfo", 9);
        commandCodes.put("listRemove", 10);
        commandCodes.put("listScroll", 11);
        commandCodes.put("listUpdate", 12);
        commandCodes.put("runMacro", 18);
        commandCodes.put("stopMacro", 28);
        commandCodes.put("runCommand", 17);
        commandCodes.put("send", 19);
        commandCodes.put("request", 16);
        commandCodes.put("setSystemProperties", 23);
        commandCodes.put("log", 14);
        commandCodes.put("crc", 1);
        commandCodes.put("hash", 6);
        commandCodes.put("openURL", 15);
        commandCodes.put("loadGUI", 33);
        commandCodes.put("getGuiDescription", 2);
        commandCodes.put("loadAsset", 13);
        commandCodes.put("setDeviceProperty", 32);
        commandCodes.put("startLookup", 25);
        commandCodes.put("stopLookup", 27);
        commandCodes.put("startPublishing", 26);
        commandCodes.put("stopPublishing", 29);
        commandCodes.put("flipToPage", 34);
        commandCodes.put("connectToSystems", 0);
        commandCodes.put("addTag", 35);
        commandCodes.put("removeTag", 36);
        commandCodes.put("launch", 37);
        commandCodes.put("interceptHardwareKey", 38);
        commandCodes.put("localSocketWrite", 39);
        // setSystemProperties checks each of these keys: when the key is present it must hold a
        // Number. Absent keys are accepted, so a caller can change only "address", for example.
        numericSystemProperties = new String[] {
                "port", "localPort", "connect", "disconnect"
        };
    }

    /**
     * Becomes null in destroy(). Methods reached from queued messages or late callbacks test it
     * first, because nearly every other method dereferences it without a check.
     */
    private Project gui;
    /**
     * When set and the GUI is not scrambled, setupWebView writes a debugger HTML page instead of
     * creating a WebView. Scripts then reach the remote debugger socket through flushScripts
     * rather than the WebView.
     */
    private final boolean remoteDebug;
    /**
     * Derived from rpcPort != -1. In RPC mode scripts are never pushed anywhere: evaluateScript
     * and flushScripts only notify, and an external consumer pulls each script through
     * waitForScripts and fetchNextCommand.
     */
    private final boolean rpcEnabled;
    /**
     * Set through setRemoteDebugger. While it is non-null, injectStartupScript queues the startup
     * script at the head of pendingScripts instead of loading it into a WebView.
     */
    private CommandSocket remoteDebugger;
    private MonitorSocket debugListener;
    /**
     * Created lazily by getHttpClient and shared by CF.request and CF.loadAsset.
     * HttpCallback.isActive also reads it, so a callback stays quiet while it is null.
     */
    private OkHttpClient httpClient;
    /**
     * Copied into the startup script as CF.rpc.port; -1 means RPC is disabled.
     */
    private final int rpcPort;
    /**
     * Empty when RPC is off, otherwise the project's cache identifier. It is JSON-encoded into the
     * startup script as CF.rpc.token.
     */
    private final String rpcToken;
    /**
     * Created on first use by startLookup or startPublishing, and only when the project exposes an
     * nsdManager. The stop methods skip the call while it is still null.
     */
    private NsdServiceManager dnsSdHelper;
    /**
     * Defines the "JS thread" tested by isOnJsThread. On API 21 and above it is bound to the
     * context's main looper; below that it is the same object as fallbackHandler. destroy() sets
     * it to null.
     */
    private MessageHandler handler;
    /**
     * Bound to the looper of the thread that built the bridge, because the no-argument Handler
     * constructor uses the current thread's looper. Deferred calls, setProperties retries and
     * immediate calls are posted here.
     */
    private MessageHandler fallbackHandler;
    /**
     * Holds the concatenated script file written for a scrambled GUI. injectStartupScript deletes
     * it and clears the field once the page has been loaded.
     */
    private File tempDir;
    private WebView webView;
    /**
     * Set exactly once by injectStartupScript. Until then evaluateScript only queues scripts and
     * triggers no flush, so user callbacks cannot run before CF is initialised.
     */
    private boolean startupDone;
    private final JsInterface jsInterface;
    /**
     * FIFO queue of JavaScript snippets, also used as the monitor for wait/notify between
     * producers and an RPC consumer. Code in this class that reads or changes it takes its lock.
     */
    private final Vector<String> pendingScripts = new Vector<>(16);
    /**
     * Bindings added by CF.interceptHardwareKey and read by dispatchKeyEvent and hasKeyBinding.
     * Adding the same key and duration twice stores two separate bindings.
     */
    private final ArrayList<KeyBinding> keyBindings = new ArrayList<>(2);
    /**
     * Callback names for events with no target object (global events), grouped by event type. The
     * lists do not remove duplicates, so a callback watched twice runs twice.
     */
    private final Map<EventType, List<String>> joinEvents = new EnumMap<EventType, List<String>>(EventType.class);
    /**
     * Matchers for events tied to a target: a join, a list of joins, a system id, a
     * "system.feedback" pair or a device property number. Each matcher carries the callback name
     * it invokes.
     */
    private final EnumMap<EventType, List<Matcher2>> joinWatchers = new EnumMap<EventType, List<Matcher2>>(EventType.class);
    /**
     * HTTP calls in flight. A callback reports to JavaScript only while its call is still listed
     * here, so clearing the list in destroy() silences any response that arrives late.
     */
    private final List<Call> activeCalls = new ArrayList<Call>(4);

    /**
     * An rpcPort of -1 disables RPC. The remoteDebug flag only chooses the setup and flush routes;
     * the debugger socket itself arrives later through setRemoteDebugger.
     */
    public JsBridge(Project gui, boolean remoteDebug, int rpcPort) {
        fallbackHandler = new MessageHandler();
        jsInterface = new JsInterface();

        this.gui = gui;
        this.remoteDebug = remoteDebug;
        this.rpcEnabled = rpcPort != -1;

        // Below API 21 both handler fields refer to one MessageHandler bound to the constructing
        // thread, so the "JS thread" is whichever thread built the bridge.
        if (Build.VERSION.SDK_INT < 21) {
            handler = fallbackHandler;
        } else {
            handler = new MessageHandler(gui.getContext().getMainLooper());
        }

        this.rpcPort = rpcPort;
        if (rpcPort == -1) {
            this.rpcToken = "";
        } else {
            // The RPC token reuses the project's cache identifier, so it is fixed for the life of
            // the bridge.
            this.rpcToken = gui.getCacheIdentifier();
        }
    }

    // /////////////////////////////// JavaScript command execution ///////////

    private ListComponent resolveListJoin(FunctionCall call, List args) {
        // Returns the list element named by args[0], or null. Each failure path reports an error
        // only when call is non-null, so passing null checks a join silently. Callers that pass
        // validated arguments still get null back for an unknown join or a join that is not a
        // list.
        if (args == null || args.isEmpty()) {
            if (call != null) {
                reportError(call, "Invalid parameters: parameters can't be empty");
            }
            return null;
        }

        Object joinObj = args.get(0);
        if (joinObj == null || !(joinObj instanceof String)) {
            if (call != null) {
                reportError(call, "Invalid parameters: list join is not a string");
            }
            return null;
        }

        String join = (String) joinObj;
        // findElement yields a single element even when several share the join. listAdd and
        // listUpdate use this one only as a check and then write to every instance through
        // findElements.
        Element2 element = gui.findElement(join);
        if (element == null) {
            if (call != null) {
                reportError(call, String.format(
                        "Invalid parameters: list join '%s' does not exist in GUI", join));
            }
            return null;
        }

        if (!(element instanceof ListComponent)) {
            if (call != null) {
                reportError(call, String.format("Invalid parameters: object '%s' is not a list", join));
            }
            return null;
        }

        return ((ListComponent) element);
    }

    /**
     * Implements CF.request(url, [method], [headers], [body], [timeout], callback). The callback
     * is always the last argument, so the argument count decides which optional slots are present.
     * The request is queued asynchronously and its response reaches JavaScript through
     * HttpCallback. The method always returns null, so executeCall never calls fn.target with a
     * result.
     */
    private final List performRequest(FunctionCall call, List args) {
        int argc = args.size();
        if (argc < 2 || argc > 6) {
            reportError(call, "Invalid number of parameters for CF.request()");
            return null;
        }

        if (!(args.get(0) instanceof String) || ((String) args.get(0)).isEmpty()) {
            reportError(call, "URL parameter to CF.request() should be a non-empty string");
            return null;
        }

        String url = (String) args.get(0);
        String callback = (String) args.get(argc - 1);
        String contentType = null;

        if (!Strings.startsWithIgnoreCase(url, "http://") && !Strings.startsWithIgnoreCase(url, "https://")) {
            // Add http protocol at least, for scheme-less URIs
            if (url.startsWith("//")) {
                url = "http:" + url;
            } else if (url.startsWith("/")) {
                url = "http:/" + url;
            } else {
                url = "http://" + url;
            }
        }

        String method = "GET";
        Map<String, Object> headers = null;
        String strBody = null;
        Map<String, Object> postBody = null;
        // Default timeout in milliseconds. It is applied to both the connect timeout and the read
        // timeout of the per-request client.
        long timeout = 30000; // 30 seconds

        switch (argc) {
            // Six arguments: url, method, headers object or null, body (object, string or null),
            // timeout in seconds or null, and callback. The method is upper-cased, so "post" is
            // sent as "POST".
            case 6: {
                if (!validateArgs(call, args, "S:S:dz:dsz:n:S")) {
                    return null;
                }
                method = ((String) args.get(1)).toUpperCase();
                headers = (Map<String, Object>) args.get(2);

                Object body = args.get(3);
                if (body != null) {
                    if (body instanceof Map) {
                        postBody = (Map) body;
                    } else {
                        strBody = (String) body;
                    }
                }

                Object to = args.get(4);
                if (to != null) {
                    // The timeout arrives in seconds and may be fractional; for example 2.5
                    // becomes 2500 ms. A null timeout keeps the 30 s default.
                    timeout = (long) (NumberUtil.toDouble(to) * 1000.0);
                }
            }
            break;

            // Five arguments: the same as six without a timeout, so the 30 s default applies.
            case 5: {
                if (!validateArgs(call, args, "S:S:dz:dsz:S")) {
                    return null;
                }
                method = ((String) args.get(1)).toUpperCase();
                headers = (Map<String, Object>) args.get(2);

                Object body = args.get(3);
                if (body != null) {
                    if (body instanceof Map) {
                        postBody = (Map) body;
                    } else {
                        strBody = (String) body;
                    }
                }
            }
            break;

            // Four arguments: url, method, headers or null, callback. No body is sent.
            case 4: {
                if (!validateArgs(call, args, "S:S:dz:S")) {
                    return null;
                }
                method = ((String) args.get(1)).toUpperCase();
                headers = (Map<String, Object>) args.get(2);
            }
            break;

            // Three arguments: url, headers or null, callback. The method stays GET.
            case 3: {
                if (!validateArgs(call, args, "S:dz:S")) {
                    return null;
                }
                headers = (Map<String, Object>) args.get(1);
            }
            break;

            // Two arguments: url and callback, sent as a plain GET with no extra headers.
            case 2: {
                if (!validateArgs(call, args, "S:S")) {
                    return null;
                }
            }
            break;
        }

        // Checked after validation, so argument errors are still reported in Lite and demo modes.
        // setError is called directly here, which skips the debug warning that reportError logs.
        if (gui.isLiteVersion() || gui.isDemoMode()) {
            call.setError("Can't make HTTP requests in Lite mode");
            return null;
        }

        try {
            // UrlUtils supplies a client and a request builder already aimed at the URL. A client
            // derived with newBuilder() carries this call's timeouts, so the shared client keeps
            // its own settings.
            Pair<OkHttpClient, Request.Builder> clientReq = getHttpClient(url);

            OkHttpClient client = clientReq.first;
            OkHttpClient.Builder clientBuilder = client.newBuilder();
            clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            client = clientBuilder.build();

            Request.Builder req = clientReq.second;

            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    String headerValue = entry.getValue() == null ? "" : entry.getValue().toString();
                    if (headerValue == null) {
                        headerValue = "";
                    }

                    String headerName = entry.getKey();
                    // A Content-Type header is remembered only to type a string body. Form bodies
                    // built from an object keep the form type that FormBody sets itself.
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        contentType = headerValue;
                    }

                    req.header(headerName, headerValue);
                }
            }

            RequestBody body = null;
            // A string body and an object body are mutually exclusive, since the argument is one
            // or the other. An object becomes a url-encoded form in which null values are sent as
            // empty strings, e.g. {a:1,b:null} is sent as a=1&b=.
            if (strBody != null) {
                body = RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, strBody);
            } else if (postBody != null) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, Object> entry : postBody.entrySet()) {
                    String entryValue = entry.getValue() == null ? "" : entry.getValue().toString();
                    if (entryValue == null) {
                        entryValue = "";
                    }
                    formBuilder.add(entry.getKey(), entryValue);
                }
                body = formBuilder.build();
            }
            // When the method and body do not fit OkHttp's rules (for example a body with GET, or
            // no body with POST), OkHttp throws here and the catch below reports the message
            // through setError.
            req.method(method, body);

            Call reqCall = client.newCall(req.build());
            // Building the HttpCallback adds reqCall to activeCalls, which is what lets destroy()
            // cancel it and lets the callback know whether it may still report.
            reqCall.enqueue(new HttpCallback(callback, reqCall));
        } catch (Exception e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e);
            }
            call.setError(String.format("Failed preparing an HTTP request, error: %s", e.getMessage()));
        }

        return null;
    }

    /**
     * Validates the parameters against a spec made of ':'-separated groups, one per parameter.
     * S: non-empty string, s: string, n: number, d: object, a: array, z: null, o: optional.
     */
    private final boolean validateArgs(FunctionCall call, List params, String log) {
        // Walks the spec groups and the parameters together: group k checks params[k]. Example:
        // spec "S:n" with ["", 5] sets allowString and requireNonEmpty for the first group, and
        // the empty string fails with "Invalid parameter 1: empty String is not allowed".
        // Parameters beyond the last group are never checked.
        int paramc = params.size();
        int logc = log.length();
        int i = 0;
        int j = 0;
        String error = null;

        while (i < logc) {
            // A group that contains only 'o', or only unknown letters, stays untyped and accepts
            // any value in that position, null included.
            boolean untyped = true;
            boolean allowOptional = false;
            boolean allowArray = false;
            boolean allowObject = false;
            boolean allowNumber = false;
            boolean allowNull = false;
            boolean allowString = false;
            boolean requireNonEmpty = false;

            // Reads the letters of one group until the next ':' or the end of the spec. Letters
            // combine by union, e.g. "sz" accepts a string or null and "Sa" accepts a non-empty
            // string or an array.
            for (; i < logc; i++) {
                char valueSpecifier = log.charAt(i);
                if (valueSpecifier == ':') {
                    break;
                } else if (valueSpecifier == 'S') {
                    untyped = false;
                    allowString = true;
                    requireNonEmpty = true;
                } else if (valueSpecifier == 'a') {
                    untyped = false;
                    allowArray = true;
                } else if (valueSpecifier == 'd') {
                    untyped = false;
                    allowObject = true;
                } else if (valueSpecifier == 's') {
                    untyped = false;
                    allowString = true;
                } else if (valueSpecifier == 'z') {
                    untyped = false;
                    allowNull = true;
                } else if (valueSpecifier == 'n') {
                    untyped = false;
                    allowNumber = true;
                } else if (valueSpecifier == 'o') {
                    allowOptional = true;
                } else {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2, "Error in validation string '%s': unrecognized char '%c'", log, valueSpecifier);
                    }
                }
            }
            // Steps past the separator so the next round starts on the first letter of the
            // following group.
            if (i < logc && log.charAt(i) == ':') {
                i++;
            }

            // Validate one element in params
            if (j < paramc) {
                if (untyped) {
                    j++;
                    continue;
                }

                // j is advanced before any check, so error messages quote 1-based positions.
                Object element = params.get(j);
                j++;
                boolean isArray = element instanceof List;
                // Only the classes listed here are rejected when their letter is missing. A value
                // of any other class (a Boolean, for example) passes every group that has not
                // rejected it, and strings are handled below.
                if ((isArray && !allowArray) || (element instanceof Map && !allowObject)
                        || (element instanceof Number && !allowNumber) || (element == null && !allowNull)) {
                    String expected;
                    if (element == null) {
                        expected = "null";
                    } else if (isArray) {
                        expected = "Array";
                    } else if (element instanceof Map) {
                        expected = "Object";
                    } else {
                        expected = "Number";
                    }

                    // Example: spec "n" with [null] reports "Invalid parameter 1: null is not
                    // allowed" because the group has no 'z'.
                    error = String.format("Invalid parameter %d: %s is not allowed", j, expected);
                    break;
                }

                if (element instanceof String) {
                    if (!allowString) {
                        error = String.format("Invalid parameter %d: String is not allowed", j);
                        break;
                    }
                    if (((String) element).isEmpty() && requireNonEmpty) {
                        error = String.format("Invalid parameter %d: empty String is not allowed", j);
                        break;
                    }
                }
                continue;
            }

            // Reached when the parameters run out before the groups do. An 'o' in the current
            // group ends validation successfully, e.g. "a:on" with one argument passes. Later
            // groups are not examined. The count shown is j + 1, the position of the first missing
            // parameter.
            if (!allowOptional) {
                // too few arguments!
                error = String.format("too few arguments (%d expected, %d provided)", j + 1, paramc);
            }
            break;
        }

        if (error != null) {
            reportError(call, error);
            return false;
        }

        return true;
    }

    /**
     * Fires an event at once with the current state. watch() calls it when callbackImmediately is
     * set, so the new callback gets a first value without waiting for a change. The event goes
     * through fireEvent or the broadcast methods, so every callback already watching it runs too,
     * not only the new one.
     */
    void armEvent(EventType eventType, List args) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "arm JS event %s", eventType);
        }

        switch (eventType) {
            // PageFlip is fired with a null target and the arguments [null, currentPage,
            // orientation], so callbacks receive null first. Nothing fires before a display
            // controller exists.
            case PageFlip: {
                DisplayController dc = gui.getDisplayController();
                if (dc != null) {
                    fireEvent(EventType.PageFlip, null, null, dc.getCurrentPage(), dc.isPortrait() ? "Portrait" : "Landscape");
                }
            }
            break;

            // Without a display controller the start page and "Portrait" are reported, so a
            // watcher always gets an answer.
            case OrientationChanged: {
                DisplayController dc = gui.getDisplayController();
                if (dc != null) {
                    String page = dc.getCurrentPage();
                    String op = dc.isPortrait() ? "Portrait" : "Landscape";
                    fireEvent(EventType.OrientationChanged, null, page, op);
                } else {
                    fireEvent(EventType.OrientationChanged, null, gui.getStartPage(), "Portrait");
                }
            }
            break;

            case NetworkStatusChanged: {
                // The network property map must hold the bracketed address keys. The isEmpty calls
                // below depend on both address entries being present strings.
                Map netInfo = gui.getSystemInfo().getNetworkProperties();
                String hasIPv4 = (String) netInfo.get("[ipv4address]");
                String hasIPv6 = (String) netInfo.get("[ipv6address]");

                Map<String, Object> hashInfo = new HashMap<String, Object>(3);
                // hasNetwork is true when either address is non-empty; an IPv6-only network still
                // counts as connected.
                hashInfo.put("hasNetwork", (!hasIPv4.isEmpty() || !hasIPv6.isEmpty()));
                hashInfo.put("ipv4address", hasIPv4);
                hashInfo.put("ipv4netmask", (String) netInfo.get("[ipv4netmask]"));
                hashInfo.put("ipv6address", hasIPv6);
                hashInfo.put("ipv6netmask", (String) netInfo.get("[ipv6netmask]"));
                hashInfo.put("networkType", netInfo.get("[networkType]"));
                hashInfo.put("networkSSID", netInfo.get("[networkSSID]"));

                fireEvent(EventType.NetworkStatusChanged, null, hashInfo);
            }
            break;

            // args[0] is one join or an array of joins. A join that contains ':' must read
            // list:index:item; for example "l5:2:s3" fires for item 2's s3 join of list l5. A join
            // with no second colon, or with nothing after it, is skipped silently.
            case JoinChanged: {
                Object joinObj = args.get(0);
                List<String> joinList;
                if (args.get(0) instanceof String) {
                    joinList = new ArrayList<String>(1);
                    joinList.add((String) args.get(0));
                } else {
                    joinList = (List<String>) joinObj;
                }

                for (String join : joinList) {
                    // The first colon separates the list join from the item index.
                    int sepColon = join.indexOf(':');
                    if (sepColon != -1) {
                        // List join formatted as listJoin:index:itemJoin
                        String listJoin = join.substring(0, sepColon);
                        sepColon++;
                        int sepColon2 = join.indexOf(':', sepColon);
                        // The second colon must exist and must not be the last character, so the
                        // item join is never empty.
                        if (sepColon2 != -1 && sepColon2 < join.length() - 1) {
                            String itemIndex = join.substring(sepColon, sepColon2);
                            sepColon2++;
                            String itemJoin = join.substring(sepColon2);

                            ListComponent list = (ListComponent) gui.findElement(listJoin);
                            if (list != null) {
                                int idx = Strings.toInt(itemIndex);
                                broadcastListJoinChange(EventType.JoinChanged, list, idx, itemJoin);
                            }
                        }
                        continue;
                    }

                    Element2 el = gui.findElement(join);
                    if (el != null) {
                        broadcastJoinChange(el, eventType);
                    }
                }
            }
            break;

            // Asks a TCP transport to announce its current connection state again. Systems on
            // other transports fire nothing.
            case ConnectionStatusChanged: {
                NetRemoteSystem sys = gui.getSystem((String) args.get(0));
                if (sys != null) {
                    Transport transport = sys.getTransport();
                    if (transport instanceof TcpTransport) {
                        ((TcpTransport) transport).notifyConnectionStatus(null, sys.isConnected());
                    }
                }
            }
            break;

            // Property 1 reports brightness, 2 volume, 3 battery level, and any other number
            // battery status. The property number serves as both the match target and the first
            // callback argument.
            case DevicePropertyChanged: {
                Object param = args.get(0);
                int property = NumberUtil.toInt(param);
                DevicePropertiesMonitor monitor = gui.getDevicePropertiesMonitor();

                if (property == 1) {
                    fireEvent(EventType.DevicePropertyChanged, property, property, monitor.getBrightness());
                } else if (property == 2) {
                    fireEvent(EventType.DevicePropertyChanged, property, property, monitor.getVolume());
                } else if (property == 3) {
                    fireEvent(EventType.DevicePropertyChanged, property, property, monitor.getBatteryLevel());
                } else {
                    fireEvent(EventType.DevicePropertyChanged, property, property, monitor.getBatteryStatus());
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Creates the shared OkHttpClient on first use and keeps it afterwards. UrlUtils derives the
     * client and request builder for the given URL from it.
     */
    private Pair<OkHttpClient, Request.Builder> getHttpClient(String url) {
        if (this.httpClient == null) {
            this.httpClient = new OkHttpClient();
        }

        return UrlUtils.createRequestFromUrl(this.httpClient, url);
    }

    /**
     * Serves CF.getJoin and each entry of CF.getJoins. With dest null it returns [join, value,
     * tokens, tags]. With dest set it stores {value, tokens, tags} under the original join string
     * and returns null, so the caller assembles one map for many joins.
     */
    private List getJoin(FunctionCall call, List args, Map<String, PooledMap> dest) {
        // An invalid argument yields ["", null, null] so the callback still receives a well-formed
        // triple.
        if (!validateArgs(call, args, "S")) {
            return NumberUtil.listOf("", null, null);
        }

        String join = (String) args.get(0);
        ParsedSpec spec = new ParsedSpec(join);
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS Get Join %s", spec.toString());
        }

        // Join "e0" is answered with the network properties in the tokens slot, an empty value and
        // a null join name.
        if (spec.name.equals("e0")) {
            // System info
            return NumberUtil.listOf(null, "", gui.getSystemInfo().getNetworkProperties());
        }

        Element2 el = gui.findElement(spec.name);
        if (el == null) {
            // An unknown join is not an error: the parsed name comes back with a null value and
            // empty tokens.
            return NumberUtil.listOf(spec.name, null, new HashMap<String, String>(0));
        }

        Object value = null;
        Map<String, String> tokens = null;

        // A non-null spec.value means the join was list:index:item. An index out of range leaves
        // both value and tokens null instead of failing.
        if (spec.value == null) {
            value = el.getValue();
            tokens = el.getAllTokens();
        } else { // this is a list join
            ListComponent list = (ListComponent) el;

            if (spec.index >= 0 && spec.index < list.getItems().size()) {
                ListItem item = list.getItem(spec.index);
                value = item.getValueOrEmpty(spec.value);
                tokens = item.getTokenMap(spec.value);
            }
        }

        // Types 'd' and 'a' carry numeric values and are sent as ints, e.g. "42" becomes 42. The
        // type is read from the element found for spec.name.
        char type = el.getType();
        if (type == 'd' || type == 'a') {
            // Send integers when possible
            value = NumberUtil.toInt(value);
        }

        // Batch mode stores the entry under the join string the caller passed, so "l1:0:s2" is the
        // key rather than the parsed name.
        if (dest != null) {
            dest.put(join, PooledMap.ofPairs(value, "value", tokens, "tokens", el.getTags(), "tags"));
            return null;
        }

        return NumberUtil.listOf(join, value, tokens, el.getTags());
    }

    /**
     * Join values are strings, so booleans become "1" or "0". Examples: toJsString(true, false)
     * gives "1", toJsString(null, false) gives "" and toJsString(null, true) gives null.
     */
    public static String toJsString(Object param, boolean returnNull) {
        String str = null;
        if (param == null) {
            str = returnNull ? null : "";
        } else if (param instanceof Boolean) {
            str = ((Boolean) param).booleanValue() ? "1" : "0";
        } else {
            str = param.toString();
        }

        return str;
    }

    /**
     * Copies one CF.loadGUI option under the key the loader expects. A missing or null option is
     * skipped and counts as success. A value of the wrong type reports an error and returns false,
     * which stops the && chain in loadGUI at the first bad option.
     */
    private boolean copyOption(FunctionCall call, Map<String, Object> source, PooledMap dest, String key, String translatedKey,
            Class<?> valClass, String valClassName) {
        Object val = source.get(key);
        if (val == null) {
            // nothing to do
            return true;
        }

        if (!valClass.isInstance(val)) {
            reportError(call, String.format("Invalid %s option for CF.loadGUI(): should be a %s", key, valClassName));
            return false;
        }

        dest.put(translatedKey, val);
        return true;
    }

    /**
     * Runs one FunctionCall on the calling thread: look the name up, dispatch to the handler
     * method, then follow up in JavaScript. Any error is sent to CF.log, and a non-null result is
     * passed to the callback named by fn.target unless the call failed. The return value is the
     * raw result list.
     */
    private Object executeCall(FunctionCall fn, boolean immediate) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Execute JS call %s", fn.name);
        }

        // Local compile-time constants so they can label switch cases. Their values must mirror
        // commandCodes.
        final int ID_connectToSystems = 0;
        final int ID_crc = 1;
        final int ID_getGuiDescription = 2;
        final int ID_getJoin = 3;
        final int ID_getJoins = 4;
        final int ID_getProperties = 5;
        final int ID_hash = 6;
        final int ID_listAdd = 7;
        final int ID_listContents = 8;
        final int ID_listInfo = 9;
        final int ID_listRemove = 10;
        final int ID_listScroll = 11;
        final int ID_listUpdate = 12;
        final int ID_loadAsset = 13;
        final int ID_log = 14;
        final int ID_openURL = 15;
        final int ID_request = 16;
        final int ID_runCommand = 17;
        final int ID_runMacro = 18;
        final int ID_send = 19;
        final int ID_setJoin = 20;
        final int ID_setJoins = 21;
        final int ID_setProperties = 22;
        final int ID_setSystemProperties = 23;
        final int ID_setToken = 24;
        final int ID_startLookup = 25;
        final int ID_startPublishing = 26;
        final int ID_stopLookup = 27;
        final int ID_stopMacro = 28;
        final int ID_stopPublishing = 29;
        final int ID_unwatch = 30;
        final int ID_watch = 31;
        final int ID_setDeviceProperty = 32;
        final int ID_loadGUI = 33;
        final int ID_flipToPage = 34;
        final int ID_addTag = 35;
        final int ID_removeTag = 36;
        final int ID_launch = 37;
        final int ID_interceptHardwareKey = 38;
        final int ID_localSocketWrite = 39;

        // Unknown names only log a warning in debug builds. No error reaches JavaScript and no
        // callback runs.
        Integer cmdId = commandCodes.get(fn.getName());
        if (cmdId == null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.warn(0, "WARNING: no executor for JS command %s", fn.name);
            }
            return null;
        }

        // Returns null after destroy() has cleared the project, before any handler method can
        // dereference it.
        Project gui = this.gui;
        if (gui == null) {
            return null;
        }

        List args = fn.getArguments();
        List r;
        switch (cmdId) {
            case ID_connectToSystems:
                r = connectToSystems(fn, args);
                break;

            case ID_crc:
                r = crc(fn, args);
                break;

            case ID_getGuiDescription:
                r = getGuiDescription(fn, args);
                break;

            case ID_getJoin:
                r = getSingleJoin(fn, args);
                break;

            case ID_getJoins:
                r = getJoins(fn, args);
                break;

            case ID_getProperties:
                r = getProperties(fn, args);
                break;

            case ID_hash:
                r = hash(fn, args);
                break;

            case ID_listAdd:
                r = listAdd(fn, args);
                break;

            case ID_listContents:
                r = listContents(fn, args);
                break;

            case ID_listInfo:
                r = listInfo(fn, args);
                break;

            case ID_listRemove:
                r = listRemove(fn, args);
                break;

            case ID_listScroll:
                r = listScroll(fn, args);
                break;

            case ID_listUpdate:
                r = listUpdate(fn, args);
                break;

            case ID_loadAsset:
                r = loadAsset(fn, args);
                break;

            case ID_log:
                r = log(fn, args);
                break;

            case ID_openURL:
                r = openURL(fn, args);
                break;

            case ID_request:
                r = performRequest(fn, args);
                break;

            case ID_runCommand:
                r = runCommand(fn, args);
                break;

            case ID_runMacro:
                r = runMacro(fn, args);
                break;

            case ID_send:
                r = send(fn, args);
                break;

            case ID_setJoin:
                r = setJoin(fn, args);
                break;

            case ID_setJoins:
                r = setJoins(fn, args);
                break;

            case ID_setProperties:
                r = setProperties(fn, args);
                break;

            case ID_setSystemProperties:
                r = setSystemProperties(fn, args);
                break;

            case ID_setToken:
                r = setToken(fn, args);
                break;

            case ID_startLookup:
                r = startLookup(fn, args);
                break;

            case ID_startPublishing:
                r = startPublishing(fn, args);
                break;

            case ID_stopLookup:
                r = stopLookup(fn, args);
                break;

            case ID_stopMacro:
                r = stopMacro(fn, args);
                break;

            case ID_stopPublishing:
                r = stopPublishing(fn, args);
                break;

            case ID_unwatch:
                r = unwatch(fn, args);
                break;

            case ID_watch:
                r = watch(fn, args);
                break;

            case ID_setDeviceProperty:
                r = setDeviceProperty(fn, args);
                break;

            case ID_loadGUI:
                r = loadGUI(fn, args);
                break;

            case ID_flipToPage:
                r = flipToPage(fn, args);
                break;

            case ID_addTag:
                r = addTag(fn, args);
                break;

            case ID_removeTag:
                r = removeTag(fn, args);
                break;

            case ID_launch:
                r = launch(fn, args);
                break;

            case ID_interceptHardwareKey:
                r = interceptHardwareKey(fn, args);
                break;

            case ID_localSocketWrite:
                r = localSocketWrite(fn, args);
                break;

            default:
                r = null;
                break;
        }

        // The project's shared mapper is used for every JSON fragment built below.
        ObjectMapper jsonMapper = gui.getJsonMapper();

        // The error text is JSON-encoded, so quotes or newlines in it cannot break the generated
        // CF.log call. Warnings set through setError, such as the ones in send(), follow this path
        // too.
        if (fn.hasError()) {
            String script = String.format(null, "CF.log(%s)", new Object[] {
                    Strings.toJson(fn.getError(), jsonMapper)
            });
            evaluateScript(script);
        }

        // The result list is spread as arguments: for example r = ["s1", "5", {...}, []] becomes
        // callback.apply(null, ["s1","5",{...},[]]). An exception inside the callback is caught in
        // JavaScript and logged together with the CF function name.
        if (r != null && !fn.isFailed()) {
            String callback = fn.target;
            if (callback != null && !callback.isEmpty()) {
                String argl = Strings.toJson(r, jsonMapper);
                String tidy = String.format(null, "(function(){try{%s.apply(null,%s)}"
                        + "catch(e){CF.log(\"Exception caught while running callback for CF.%s:\");"
                        + "CF.log(e)}})()", new Object[] {
                        callback, argl, fn.name
                });
                evaluateScript(tidy);
            }
        }

        return r;
    }

    /**
     * Drains pendingScripts by the first route that applies: RPC wakes the waiting consumer;
     * remote debugging sends text over the socket; otherwise one snippet goes to the WebView for
     * each handler message.
     */
    private void flushScripts() {
        if (gui == null) {
            return;
        }

        // In RPC mode nothing is executed here. The consumer blocked in waitForScripts is woken
        // and removes scripts itself through fetchNextCommand.
        if (rpcEnabled) {
            synchronized (pendingScripts) {
                if (!pendingScripts.isEmpty()) {
                    pendingScripts.notify();
                }
            }
            return;
        }

        // With remote debugging enabled but no socket connected yet, scripts stay queued until
        // setRemoteDebugger triggers startup injection.
        if (remoteDebug) {
            if (remoteDebugger == null) {
                return;
            }

            try {
                synchronized (pendingScripts) {
                    // Before startup completes only the head script is sent on each flush,
                    // matching the pacing of the WebView route. Any exception, including one from
                    // an empty queue, is caught and logged below.
                    if (!gui.isStartupComplete()) {
                        // Only send one script at a time until startup is complete
                        remoteDebugger.sendText(pendingScripts.remove(0));
                    } else {
                        while (!pendingScripts.isEmpty()) {
                            remoteDebugger.sendText(pendingScripts.remove(0));
                        }
                    }
                }
            } catch (Exception ex) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Error while flushing scripts to remote debugger: %s", ex.toString());
                }
            }

            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(isOnJsThread());
        }

        // Only one snippet is loaded per flush because each javascript: URL is handed to the
        // WebView separately. Sending several at once could let later ones run before earlier ones
        // finish.
        synchronized (pendingScripts) {
            if (webView != null && !pendingScripts.isEmpty()) {
                // Only one snippet is sent to the webview at a time
                String js = pendingScripts.remove(0);
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Executing next JS statement: %s", js);
                }

                // Each snippet is wrapped in try/catch so an exception in one script is logged to
                // the console instead of stopping the javascript: URL.
                webView.loadUrl("javascript:(function(){try{" + js + "}catch(e){console.log(e)}})()");
            }

            // Once startup is complete the flush reschedules itself until the queue is empty.
            // Before that, each evaluateScript posts its own MSG_EXEC_JS, so scripts still drain
            // one message at a time.
            if (!pendingScripts.isEmpty() && gui.isStartupComplete()) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_EXEC_JS));
            }
        }
    }

    /**
     * Plain joins use the first visible element with that name; if none is visible, the last
     * element iterated is used. A list item join (list:index:item) is matched among the children
     * of the item's subpage, and the item's own properties are merged in. Any lookup miss returns
     * null, which CF.getProperties hands back unchanged.
     */
    private Map<String, Object> getJoinProperties(FunctionCall call, String join) {
        if (join.indexOf(':') == -1) {
            Set<Element2> results = gui.findElements(join);
            if (results == null || results.isEmpty()) {
                return null;
            }

            // Prefer a visible instance of the object
            Iterator<Element2> it = results.iterator();
            // el is always set because an empty result set has already returned.
            Element2 el = null;
            while (it.hasNext()) {
                el = it.next();
                if (el.isVisible()) {
                    break;
                }
            }
            // toPropertyMap(null) means no per-item overrides apply. The join key is added so each
            // result names the join it came from.
            Map<String, Object> r = el.toPropertyMap(null);
            r.put("join", join);
            return r;
        }

        // Joins with a colon that ParsedSpec does not read as a list form yield null.
        ParsedSpec parsed = new ParsedSpec(join);
        if (!parsed.isListType()) {
            return null;
        }

        ListComponent list = (ListComponent) gui.findElement(parsed.name);
        if (list == null) {
            return null;
        }

        if (parsed.index < 0 || parsed.index >= list.getItems().size()) {
            return null;
        }

        ListItem item = list.getItem(parsed.index);

        Subpage subpage = item.getPage();
        if (subpage == null) {
            return null;
        }

        // Child elements are matched by join name against the item part of the spec, e.g. "s2" in
        // "l1:0:s2".
        for (Element2 element : subpage.getChildren()) {
            if (element.getJoinName().equals(parsed.value)) {
                Map<String, Object> r = element.toPropertyMap(item.getPropertyMap(parsed.value));
                r.put("join", join);
                return r;
            }
        }

        return null;
    }

    /**
     * Returns the content at once when a file is available from the cache or from disk. Otherwise
     * it starts an HTTP download, returns null, and leaves AssetLoadCallback to call fn.target. A
     * single-element [null] list tells the callback that loading failed.
     */
    private List loadAsset(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:n:n")) {
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }

        String filename = (String) args.get(0);
        filename = Strings.unescape(filename);

        // The return type and cache mode are cast to Integer, so they must arrive as whole JSON
        // numbers.
        int returnType = (Integer) args.get(1);
        int cacheLevel = (Integer) args.get(2);

        // Cache modes used below: 0 and 2 read the cache, while 1, 3 and 4 skip it. 3 and 4 first
        // remove the cached entry, and 4 does nothing else. AssetLoadCallback stores downloads for
        // modes 2 and 3.
        if (cacheLevel > 4) {
            reportError(fn, "Invalid cache mode for CF.loadAsset()");
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }

        String filePath;
        // Only http and https names count as remote. Every other name is resolved as a project
        // asset.
        boolean isHttp = Strings.startsWithIgnoreCase(filename, "http://") || Strings.startsWithIgnoreCase(filename, "https://");

        // Constructing a URL only checks that it is well-formed; the object itself is discarded.
        if (isHttp) {
            try {
                // check it
                new URL(filename);
                filePath = filename;
            } catch (Exception ex) {
                reportError(fn, String.format("Malformed URL for CF.loadAsset(): %s", filename));
                return NumberUtil.listOf(new Object[] {
                        null
                });
            }
        } else if (Strings.startsWithIgnoreCase(filename, "file://")) {
            filePath = gui.resolveAssetUrl(filename.substring(7));
        } else {
            filePath = gui.resolveAssetUrl(filename);
        }

        if (filePath == null) {
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.logAsset(0, "CF.loadAsset: mode=%d filename=%s sourcePath=%s", cacheLevel, filename, filePath);
        }

        AssetsCache ac = gui.getAssetsCache();
        File source;

        // Cache keys are the unescaped names the script passed, not the resolved paths.
        if (cacheLevel != 0 && cacheLevel != 2) {
            if (cacheLevel == 3 || cacheLevel == 4) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logAsset(1, "-> removing from cache");
                }
                ac.removeEntry(filename);

                if (cacheLevel == 4) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.logAsset(1, "-> decache only, we're done");
                    }
                    return null;
                }
            }
            source = null;
        } else {
            // Modes 0 and 2 try the cache first. A miss falls through to the disk or network paths
            // below.
            source = ac.getCachedFile(filename);

            if (source != null && DebugUtils.DEBUG) {
                DebugUtils.logger.logAsset(1, "-> found in cache at %s", source.getAbsolutePath());
            }
        }

        if (source == null && filePath.startsWith("file://")) {
            source = new File(filePath.substring(7));
        }

        // Local reads finish synchronously, so the list returned here goes to the callback through
        // executeCall.
        if (source != null && source.exists()) {
            try {
                FileInputStream in = new FileInputStream(source);
                int length = in.available();
                byte[] buf = new byte[length];
                in.read(buf);
                in.close();

                // Return type 2 decodes the bytes as UTF-8 text. Any other type turns the raw
                // bytes into a string through Strings.toBinaryString.
                return NumberUtil.listOf(returnType == 2 ? new String(buf, "utf-8") : Strings.toBinaryString(buf, 0, length));
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
                return NumberUtil.listOf(new Object[] {
                        null
                });
            }
        }

        // Network path, used when nothing was found locally. The outcome arrives later through
        // AssetLoadCallback.
        try {
            getHttpClient(filePath);

            if (httpClient == null) {
                httpClient = new OkHttpClient();
            }

            String url = UrlUtils.normalizeUrlPath(filePath);
            // Credentials embedded in the URL are split out. When present, the request goes to the
            // URL without them, and a derived client answers authentication challenges with Basic
            // credentials.
            Map<String, String> auth = UrlUtils.parseUrlCredentials(url);
            OkHttpClient client;

            if (auth != null) {
                final String username = auth.get("auth_username");
                final String password = auth.get("auth_password");

                OkHttpClient.Builder builder = httpClient.newBuilder();
                builder.authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(username, password);
                        Request.Builder authRequest = response.request().newBuilder();
                        authRequest.header("Authorization", credential);
                        return authRequest.build();
                    }
                });

                client = builder.build();
                url = auth.get("url");
            } else {
                client = httpClient;
            }

            // A fresh builder is used here, and every request carries the app identifier as
            // User-Agent.
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("User-Agent", AppInfo.getAppId());

            Call reqCall = client.newCall(requestBuilder.build());
            // Return type 1 selects binary decoding of base64 bodies. The mode and original file
            // name tell the callback whether and under which key to cache the download.
            AssetLoadCallback callback = new AssetLoadCallback(fn.target, reqCall, returnType == 1, cacheLevel, filename);
            reqCall.enqueue(callback);
            return null;
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ex);
            }
            reportError(fn, String.format("The URL for CF.loadAsset() is invalid: '%s'", (String) args.get(0)));
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }
    }

    /**
     * Accepts a null call so helpers such as resolveListJoin and parseWatchJoin can check
     * arguments silently. The error then reaches JavaScript through executeCall's CF.log
     * follow-up.
     */
    private void reportError(FunctionCall call, String error) {
        if (call != null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.warn(0, "Invalid parameters for %s() call: %s", call.name, error);
            }

            call.setError(error);
        }
    }

    /**
     * Updates the CF.device mirror before firing the event. Both scripts go through the same FIFO
     * queue, so the assignment runs before any watcher callback. Property numbers other than 1 to
     * 4 are ignored.
     */
    private void onDevicePropertyChanged(int property) {
        DevicePropertiesMonitor monitor = gui.getDevicePropertiesMonitor();
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "onDevicePropertyChanged property=%d", property);
        }

        // %f with a null locale formats with a '.' decimal separator, so the assignment stays
        // valid JavaScript on every device locale.
        if (property == 1) {
            float value = monitor.getBrightness();
            evaluateScript(String.format(null, "CF.device.screenBrightness=%f", new Object[] {
                    Float.valueOf(value)
            }));
            fireEvent(EventType.DevicePropertyChanged, property, property, value);
        } else if (property == 2) {
            float value = monitor.getVolume();
            evaluateScript(String.format(null, "CF.device.soundOutputVolume=%f", new Object[] {
                    Float.valueOf(value)
            }));
            fireEvent(EventType.DevicePropertyChanged, property, property, value);
        } else if (property == 3) {
            float value = monitor.getBatteryLevel();
            evaluateScript(String.format(null, "CF.device.batteryLevel=%f", new Object[] {
                    Float.valueOf(value)
            }));
            fireEvent(EventType.DevicePropertyChanged, property, property, value);
        } else if (property == 4) {
            int value = monitor.getBatteryStatus();
            evaluateScript(String.format(null, "CF.device.batteryChargeStatus=%d", new Object[] {
                    Integer.valueOf(value)
            }));
            fireEvent(EventType.DevicePropertyChanged, property, property, value);
        }
    }

    /**
     * Removes the tag value from every element that has the join key; removeTag uses it. It
     * returns false after reporting when no element has that join, which makes removeTag stop
     * working through an array.
     */
    private boolean setJoinRaw(FunctionCall call, String key, String value) {
        Set<Element2> dest = gui.findElements(key);
        if (dest == null || dest.isEmpty()) {
            reportError(call, String.format(null, "no object found for '%s'", new Object[] {
                    key
            }));
            return false;
        }

        Iterator<Element2> it = dest.iterator();
        while (it.hasNext()) {
            Element2 el = it.next();
            el.removeTag(value);
        }

        return true;
    }

    /**
     * Adds the tag value to every element that has the join key; addTag uses it. It returns false
     * after reporting when the join matches nothing.
     */
    private boolean setJoinValue(FunctionCall call, String key, String value) {
        Set<Element2> dest = gui.findElements(key);
        if (dest == null || dest.isEmpty()) {
            reportError(call, String.format(null, "no object found for '%s'", new Object[] {
                    key
            }));
            return false;
        }

        Iterator<Element2> it = dest.iterator();
        while (it.hasNext()) {
            Element2 el = it.next();
            el.addTag(value);
        }

        return true;
    }

    /**
     * Accepts only a non-empty string. With a null call it reports nothing, which watch() uses to
     * check array entries and write its own message.
     */
    private String parseWatchJoin(FunctionCall call, Object join) {
        if (join == null || !(join instanceof String)) {
            if (call != null) {
                reportError(call, "join to watch must be a string");
            }
            return null;
        }

        String joinString = (String) join;
        if (joinString.isEmpty()) {
            if (call != null) {
                reportError(call, "join to watch must be a non-empty string");
            }
            return null;
        }

        return joinString;
    }

    /**
     * Accepts types that start with '_', end with '.', and have a dot before the last character.
     * Example: "_ftp._tcp." passes, while "_ftp." fails because its only dot is the last
     * character. Callers validate with 'S' first, so type is never empty here.
     */
    private boolean validateDnsServiceType(FunctionCall fn, String type) {
        int length = type.length();
        int dotIdx = type.indexOf('.');

        if (!(type.charAt(0) == '_' && (dotIdx != -1 && dotIdx != length - 1) && type.charAt(length - 1) == '.')) {
            reportError(fn, "DNS-SD service type in should be formatted as _service._protocol., for example _ftp._tcp.");
            return false;
        }

        return true;
    }

    /**
     * Runs once. It builds the script that fills CF with device, version, system and network
     * information and then starts user code, delivers it, and finally triggers a flush of anything
     * already queued.
     */
    private void injectStartupScript() {
        if (startupDone) {
            return;
        }

        // Set before any work so a second MSG_INJECT_STARTUP_SCRIPT, from onProgressChanged or
        // setRemoteDebugger, returns at once. It also lets evaluateScript start triggering
        // flushes.
        startupDone = true;

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Starting up JS code");
            DebugUtils.checkAssertion(isOnJsThread());
        }

        DevicePropertiesMonitor devProps = gui.getDevicePropertiesMonitor();
        // Pairs are given as value then key, e.g. "Android" is stored under "platform".
        // displayDensity is always "1.0" and sensors is always an empty array.
        Map<String, Object> deviceInfo = PooledMap.ofPairs("Android", "platform",
                Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL, "version", Build.BRAND + " " + Build.MODEL, "model",
                gui.getSystemInfo().getProperties().get("[deviceUID]"), "uuid", Build.MANUFACTURER + " " + Build.MODEL, "name",
                devProps.getBrightness(), "screenBrightness", devProps.getVolume(), "soundOutputVolume",
                devProps.getBatteryLevel(), "batteryLevel", devProps.getBatteryStatus(), "batteryChargeStatus",
                "1.0", "displayDensity", new ArrayList<Object>(), "sensors");

        List<NetRemoteSystem> systems = gui.getSystems();
        Map<String, Object> conns = new PooledMap(systems.size());
        for (NetRemoteSystem sys : systems) {
            conns.put(sys.getName(), sys.buildStatusMap());
        }

        Context ctx = gui.getContext();
        // The system properties are copied into a new map so the lookups below read a fixed set.
        Map<String, Object> sysInfo = new PooledMap(gui.getSystemInfo().getProperties());
        String version = null;
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e);
            }
            version = "(unknown version)";
        }

        ObjectMapper jsonMapper = gui.getJsonMapper();
        DisplayController dc = gui.getDisplayController();
        String page = null;
        String or = null;
        if (dc == null) {
            or = "Portrait";
        } else {
            or = dc.isPortrait() ? "Portrait" : "Landscape";
            page = dc.getCurrentPage();
        }
        if (page == null) {
            page = gui.getStartPage();
        }
        // page is inserted as JSON, so a missing page becomes the literal null and a present one a
        // quoted string.
        if (page == null) {
            page = "null";
        } else {
            page = Strings.toJson(page, jsonMapper);
        }

        String networkInterfaces = "";
        // Network interface details are included only in debug builds or developer mode. Otherwise
        // the placeholder expands to nothing.
        if (DebugUtils.DEBUG || DeveloperMode.isEnabled()) {
            PooledMap currentNetworkStatus = NetworkStatusMonitor.getInstance().getStatusCopy();
            if (currentNetworkStatus != null) {
                networkInterfaces = String.format(null, "CF.networkInterfaces=%s;", new Object[] {
                        Strings.toJson(currentNetworkStatus.getString("networkInterfaces"), jsonMapper)
                });
            }
        }

        // The generated code polls every 10 ms until document.readyState is "complete". It then
        // assigns everything, stops the timer, calls CF.startUserCode() and deletes itself, so
        // injecting it before the document has finished is harmless. CF.rpc is filled in only when
        // the page defines it.
        String json = String.format(
                null,
                "(function(){try{window.CF_INIT=function(){if(document.readyState=='complete'){CF.device=%s;"
                        + "CF.version=%s;CF.systems=%s;CF.available=true;CF.ipv4address=%s;CF.ipv4netmask=%s;"
                        + "CF.ipv6address=%s;CF.ipv6netmask=%s;CF.MACaddress=%s;CF.networkType=%s;CF.networkSSID=%s;"
                        + "%sCF.currentPage=%s;CF.currentOrientation=\"%s\";CF.guiURL=%s;CF.broadcastAdress=%s;"
                        + "if(CF.rpc!==undefined){CF.rpc.port=%d;CF.rpc.token=%s}clearInterval(window.CF_INIT_TIMER);"
                        + "delete(window.CF_INIT_TIMER);CF.startUserCode();console.log('all inits complete');delete(window.CF_INIT)}};"
                        + "window.CF_INIT_TIMER=setInterval(window.CF_INIT,10)}catch(e){console.log(e)}})()",
                new Object[] {
                        Strings.toJson(deviceInfo, jsonMapper), Strings.toJson(version, jsonMapper), Strings.toJson(conns, jsonMapper),
                        Strings.toJson(sysInfo.get("[ipv4address]"), jsonMapper), Strings.toJson(sysInfo.get("[ipv4netmask]"), jsonMapper),
                        Strings.toJson(sysInfo.get("[ipv6address]"), jsonMapper), Strings.toJson(sysInfo.get("[ipv6netmask]"), jsonMapper),
                        Strings.toJson(sysInfo.get("[MACaddress]"), jsonMapper), Strings.toJson(sysInfo.get("[networkType]"), jsonMapper),
                        Strings.toJson(sysInfo.get("[networkSSID]"), jsonMapper), networkInterfaces, page, or,
                        Strings.toJson(gui.getGuiUrl(), jsonMapper),
                        Strings.toJson(sysInfo.get("[ipv4broadcast]"), jsonMapper),
                        Integer.valueOf(rpcPort), Strings.toJson(rpcToken, jsonMapper)
                });

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(1, "-> startup JS string=%s", json);
        }

        // With a remote debugger, the startup script must run before anything already queued
        if (remoteDebugger != null) {
            synchronized (pendingScripts) {
                pendingScripts.insertElementAt(json, 0);
            }
        } else {
            // Loaded directly rather than queued, so it does not wait behind scripts already in
            // pendingScripts.
            webView.loadUrl("javascript:" + json);

            // The concatenated script of a scrambled GUI is deleted once the page that references
            // it has been loaded, and the field is cleared so this happens only once.
            if (tempDir != null) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(2, "-> removing temporary folder %s", tempDir.getAbsolutePath());
                }

                if (!DeviceUtils.deleteRecursively(tempDir)) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(2, "-> FAILED");
                    }
                }
                tempDir = null;
            }
        }

        // We might already have pending JS code there that must be run after this startup step.
        handler.sendEmptyMessage(MessageHandler.MSG_EXEC_JS);
    }

    /**
     * Adds the project's injected script (a raw resource id plus a file name) unless a project
     * script with the same file name exists. With unzip null the resource is copied next to the
     * cached scripts and its name is put first in the script list. With unzip given, the resource
     * is written into that stream ahead of the project scripts.
     */
    private void injectScriptFiles(String dest, OutputStream unzip) {
        Pair<Integer, String> source = gui.getInjectedScript();
        if (source == null) {
            return;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Need to inject script %s into webview", source.second);
        }

        // Don't add the script twice if the project already has it
        boolean isAlreadyThere = false;
        // File names are compared without regard to case, so "Lib.js" in the project blocks
        // injecting "lib.js".
        for (String filename : gui.getScriptFiles()) {
            if (Strings.fileName(filename).equalsIgnoreCase(source.second)) {
                isAlreadyThere = true;
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "-> script already exists, not injecting");
                }
                break;
            }
        }

        if (!isAlreadyThere) {
            try {
                // Copy file resource to the resource path
                File filePath = new File(Strings.joinPath(dest, source.second));
                // A file already at the destination path skips the copy in both modes. In the
                // unzip case nothing is then written into the stream.
                if (filePath.exists()) {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(1, "-> file already copied to cache");
                    }
                } else {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.logger.log(1, "-> file does not exist, copying it over from resources");
                    }
                    Resources res = gui.getContext().getResources();
                    InputStream in = res.openRawResource(source.first);

                    // In the unzip case the raw resource becomes the first part of the
                    // concatenated file, because setupWebView calls this before copying any
                    // project script.
                    if (unzip != null) {
                        DeviceUtils.copyStream(in, unzip, 16384);
                    } else {
                        FileOutputStream out = new FileOutputStream(filePath, false);
                        DeviceUtils.copyStream(in, out, 16384);
                        out.close();
                    }

                    in.close();
                }
            } catch (Exception ex) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(ex);
                }
                // A failed copy clears source so the name is not added to the script list.
                source = null;
            }
        } else {
            source = null;
        }

        // Only the file-per-script layout needs the name in the list; the concatenated file
        // already contains the code.
        if (source != null && unzip == null) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "-> injecting in list of scripts to load");
            }
            // Inject at the beginning of the list of scripts
            ((List) gui.getScriptFiles()).add(0, source.second);
        }
    }

    public void setDebugListener(MonitorSocket debugListener) {
        this.debugListener = debugListener;
    }

    /**
     * Only args[1], the command name, is passed on. The system argument (a string or null) appears
     * only in the debug log.
     */
    public final List runCommand(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "sz:S")) {
            return null;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS run command %s on system %s", (String) args.get(1), Strings.describe(args.get(0)));
        }

        gui.executeCommand((String) args.get(1), null);
        return null;
    }

    /**
     * Connecting a debugger triggers startup injection through the handler. Because remoteDebugger
     * is then set, the startup script goes to the head of pendingScripts.
     */
    public void setRemoteDebugger(CommandSocket remoteDebugger) {
        this.remoteDebugger = remoteDebugger;
        if (remoteDebugger != null) {
            NotificationCenter.postNotification("remoteDebuggerConnected", this, null);
            if (handler != null) {
                handler.sendEmptyMessage(MessageHandler.MSG_INJECT_STARTUP_SCRIPT);
            }
        }
    }

    /**
     * The macro runs with a null second argument; the call returns no result.
     */
    public final List runMacro(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S")) {
            return null;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS perform macro %s", (String) args.get(0));
        }

        gui.performMacro((String) args.get(0), null);
        return null;
    }

    /**
     * Takes the keyBindings lock while scanning; only the key code is compared.
     */
    public final boolean hasKeyBinding(int keyCode) {
        synchronized (keyBindings) {
            for (KeyBinding kb : keyBindings) {
                if (kb.keyCode == keyCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Implements CF.send(system, data, format). Format 2 encodes the string with the system's
     * configured encoding; any other value converts characters to bytes through Strings.toBytes.
     */
    public final List send(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "s:s:n")) {
            return null;
        }

        String systemId = (String) args.get(0);
        NetRemoteSystem sys = gui.getSystem(systemId);
        if (sys == null) {
            reportError(fn, String.format("Unknown system '%s'", systemId));
            return null;
        }

        Transport transport = sys.getTransport();
        if (transport == null) {
            reportError(fn, String.format("System '%s' is incorrectly configured - can't send data to it", systemId));
            return null;
        }

        // Before startup completes, data may be lost depending on the transport. These are
        // warnings set with setError, and the data is still sent afterwards.
        if (!gui.isStartupComplete()) {
            if (transport instanceof UdpTransport) {
                fn.setError(String.format("Warning: CF.send() called before the end of CF.userMain() execution to UDP system %s. Systems have not been started yet, your data will be lost.",
                        sys.getName()));
            } else if (transport instanceof TcpTransport) {
                TcpTransport tcp = (TcpTransport) transport;
                if (tcp.isServer()) {
                    fn.setError(String.format("Warning: CF.send() called before the end of CF.userMain() execution to TCP server system %s before system is started. No client could ever be connected at this time.",
                            sys.getName()));
                } else if (!tcp.isEnqueueDataWhenOffline()) {
                    fn.setError(String.format("Warning: CF.send() called before the end of CF.userMain() execution to TCP system %s before system starts. This system is not configured to enqueue offline data, your data will be lost.",
                            sys.getName()));
                }
            }
        }

        String data = (String) args.get(1);
        byte[] bytes;
        // Only format 2 can fail here, when the system's encoding cannot represent the string.
        if (NumberUtil.toInt(args.get(2)) == 2) {
            bytes = Strings.encode(data, sys.getEncoding());
            if (bytes == null) {
                reportError(fn, String.format("Failed converting string to encoding %s for system %s", sys.getEncoding(), systemId));
                return null;
            }
        } else {
            bytes = Strings.toBytes(data);
        }
        // Transport.send receives the whole payload in one call.
        transport.send(bytes);
        return null;
    }

    /**
     * Supports 1 (screen brightness, applied to the monitor and to the display), 5 (status bar
     * style) and 6 (navigation bar visibility). Any other property number is ignored without
     * error. The 'o' group lets the value be omitted, so each branch checks for it itself.
     */
    public final List setDeviceProperty(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "n:o")) {
            return null;
        }

        int property = NumberUtil.toInt(args.get(0));
        if (property == 1) {
            if (args.size() < 2) {
                reportError(fn, "CF.setDeviceProperty: missing screen brightness value");
            } else {
                float brightness = NumberUtil.toFloat(args.get(1));
                gui.getDevicePropertiesMonitor().setScreenBrightness(brightness);
                gui.getDisplayController().setBrightness(brightness);
            }
        } else if (property == 5) {
            if (args.size() < 2) {
                reportError(fn, "CF.setDeviceProperty: missing status bar style value");
            } else {
                Object value = args.get(1);
                gui.setStatusBarStyle(NumberUtil.toBoolean(value));
            }
        } else if (property == 6) {
            if (args.size() < 2) {
                reportError(fn, "CF.setDeviceProperty: missing navigation bar visible value");
            } else {
                gui.setNavigationBarVisible(NumberUtil.toBoolean(args.get(1)));
            }
        }
        return null;
    }

    /**
     * Must run on the JS thread and reposts itself from any other thread. It writes the HTML page
     * and script files into the project's cache folder and then either prepares a remote debugger
     * page or creates and loads the WebView. Any failure posts a PUSH_ALERT instead of throwing.
     * The device property observer is registered in every case.
     */
    public void setupWebView() {
        if (!isOnJsThread()) {
            if (handler != null) {
                handler.sendEmptyMessage(MessageHandler.MSG_SETUP_WEBVIEW);
            }
            return;
        }

        // The cache identifier selects the per-project folder that holds the HTML and script
        // files.
        String cacheIdentifier = gui.getCacheIdentifier();
        CacheManager mgr = CacheManager.getInstance();
        boolean zipGUI = gui.isZipped();
        boolean scrambleZip = gui.isScrambled();

        try {
            // A null path means the folder could not be created; the user is alerted and no
            // JavaScript engine starts.
            String fullWebPath = mgr.ensureScriptsFolder(cacheIdentifier);
            if (fullWebPath == null) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "ERROR: failed creating HTML cache folder");
                }
                NotificationCenter.postNotification("PUSH_ALERT", this, PooledMap.ofPairs(1, "type",
                        "JavaScript Setup Failure",
                        "title",
                        "The internal JavaScript engine could not be set up. JavaScript code won't be running in your GUI.\n\nReason: "
                                + "the internal cache folder could not be created. Please report this issue to support@vendor.example", "msg"));
                return;
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "HTML cache path: %s", fullWebPath);
            }

            String path;
            // Scrambled GUIs never use the debugger page, so their scripts are only ever decrypted
            // into the local WebView setup.
            if (remoteDebug && !scrambleZip) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Setting up remote HTML file");
                }

                // Page used by the remote debugger, scripts are served from /scripts/
                path = mgr.getCacheRoot().getAbsolutePath();
                // The template lives under the cache root. Its $SCRIPTS$ placeholder is replaced
                // with one script tag per project file, each pointing at /scripts/<name>.
                path = Strings.joinPath(Strings.joinPath(path, "debugger"), "remotescriptview.html");

                StringBuilder sb = new StringBuilder(256);
                // Only the file name of each script is used, and double quotes in it are escaped
                // so they cannot close the src attribute.
                for (String script : gui.getScriptFiles()) {
                    sb.append("<script type=\"text/javascript\" charset=\"utf-8\" src=\"/scripts/");
                    sb.append(Strings.fileName(script).replace("\"", "\\\""));
                    sb.append("\"></script>");
                }

                // available() is used as the size of the whole template before it is read.
                InputStream scriptHolder = new FileInputStream(path);
                byte[] data = new byte[scriptHolder.available()];
                scriptHolder.read(data);
                scriptHolder.close();
                String html = new String(data, "utf-8");
                // The filled-in page is written into the project's cache folder, where the
                // debugger can load it.
                html = html.replace("$SCRIPTS$", sb.toString());

                path = Strings.joinPath(fullWebPath, "remotescriptview.html");
                FileOutputStream out = new FileOutputStream(path, false);
                out.write(html.getBytes("utf-8"));
                out.close();

                NotificationCenter.postNotification("readyForRemoteDebugger", this, null);
            } else {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Setting up webview for current project scripting");
                }

                // Generate necessary files locally (html and JS lib)
                Resources res = gui.getContext().getResources();
                // The core library is copied from a raw resource on every setup, so the cached
                // copy always matches the resource.
                path = Strings.joinPath(fullWebPath, "___iviewer_core.js");
                File file = new File(path);
                InputStream in = res.openRawResource(MenuRes.iviewer);
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                FileOutputStream out = new FileOutputStream(file, false);
                out.write(data);
                out.close();

                // Scripts are loaded through this custom scheme, see ResourceClient
                String cacheUrl = "cache" + Long.toString(System.currentTimeMillis()) + "://";

                // Generate HTML to load libraries and scripts
                StringBuilder sb = new StringBuilder(256);
                sb.append("<script type=\"text/javascript\" charset=\"utf-8\" src=\"___iviewer_core.js\"></script>");
                // For unpacked GUIs each script is referenced by absolute path through the custom
                // scheme. Scripts whose file is missing are skipped with a warning instead of
                // producing a broken tag.
                if (!zipGUI) {
                    injectScriptFiles(fullWebPath, null);
                    for (String script : gui.getScriptFiles()) {
                        String scriptName = Strings.fileName(script);
                        File scriptFile = new File(Strings.joinPath(fullWebPath, scriptName));
                        // Existence is checked in the cache folder by file name, so scripts must
                        // already have been placed there.
                        if (!scriptFile.exists()) {
                            if (DebugUtils.DEBUG) {
                                DebugUtils.logger.logAsset(0, "Warning: JS file %s is missing, not trying to load it", scriptName);
                            }
                        } else if (cacheUrl != null) {
                            sb.append("<script type=\"text/javascript\" charset=\"utf-8\" src=\"");
                            sb.append(cacheUrl);
                            sb.append(scriptFile.getAbsolutePath().replace("\"", "\\\""));
                            sb.append("\"></script>");
                        } else {
                            sb.append("<script type=\"text/javascript\" charset=\"utf-8\" src=\"");
                            sb.append(scriptName.replace("\"", "\\\""));
                            sb.append("\"></script>");
                        }
                    }
                } else {
                    // We only have one file with the concatenated JS to load
                    file = new File(fullWebPath, "__unzipped.js");
                    // A scrambled GUI records the concatenated file for deletion after startup, so
                    // the decrypted code stays on disk only until the page has loaded it.
                    if (scrambleZip) {
                        this.tempDir = file;
                    }

                    // The file is built only if it is missing, so an earlier concatenation in the
                    // same folder is reused without decrypting again.
                    if (!file.exists()) {
                        OutputStream zipOut = new FileOutputStream(file, false);

                        injectScriptFiles(fullWebPath, zipOut);
                        for (String script : gui.getScriptFiles()) {
                            // Every script is resolved through the project's asset lookup, and
                            // scripts that do not resolve to local files are left out of the
                            // concatenation.
                            String filename = gui.resolveAssetUrl(script);
                            if (!filename.startsWith("file://")) {
                                continue;
                            }

                            in = new FileInputStream(filename.substring(7));
                            // Scrambled scripts are decrypted with the project's AES/CBC key and
                            // IV while they are copied. NullToSpaceCipherInputStream wraps the
                            // file stream with the decoder.
                            if (scrambleZip) {
                                SecretKeySpec key = new SecretKeySpec(Project.SCRIPT_KEY, "AES");
                                IvParameterSpec iv = new IvParameterSpec(Project.SCRIPT_IV);
                                Cipher decoder = Cipher.getInstance("AES/CBC/NoPadding");
                                decoder.init(Cipher.DECRYPT_MODE, key, iv);
                                in = new NullToSpaceCipherInputStream(in, decoder);
                            }

                            // Scripts are appended one after another into the same file in
                            // script-list order, after any injected script.
                            DeviceUtils.copyStream(in, zipOut, 16384);
                            in.close();
                        }
                        zipOut.flush();
                        zipOut.close();
                    }
                    // The concatenated file is loaded through the custom scheme like the separate
                    // files above.
                    sb.append("<script type=\"text/javascript\" charset=\"utf-8\" src=\"" + cacheUrl + file.getAbsolutePath()
                            + "\"></script>");
                }

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "Scripts added to HTML view:\n%s", sb);
                }

                // The page template comes from a raw resource. Its $SCRIPTS$ placeholder receives
                // the tags built above, starting with the core library.
                InputStream viewIn = gui.getContext().getResources().openRawResource(MenuRes.scriptview);
                byte[] viewData = new byte[viewIn.available()];
                viewIn.read(viewData);
                viewIn.close();
                String html = new String(viewData, "utf-8");
                html = html.replace("$SCRIPTS$", sb.toString());

                path = Strings.joinPath(fullWebPath, "___iviewer_run.html");
                FileOutputStream htmlOut = new FileOutputStream(path, false);
                htmlOut.write(html.getBytes("utf-8"));
                htmlOut.close();

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.warn(0, "Instantiating new WebView");
                }

                // A new WebView is created on every setup. Earlier instances are released only in
                // destroy().
                webView = new WebView(gui.getContext());
                WebSettings settings = webView.getSettings();

                // Enable javascript and localStorage
                settings.setJavaScriptEnabled(true);
                // DOM storage gives scripts localStorage. Caching is disabled below, so script
                // files are re-read from disk on every load.
                settings.setDomStorageEnabled(true);
                settings.setNeedInitialFocus(false);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setBlockNetworkLoads(false);
                settings.setBlockNetworkImage(false);
                settings.setDefaultTextEncodingName("utf-8");
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setAppCacheEnabled(false);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setUseWideViewPort(true);

                // Mixed content is allowed so pages loaded from file and custom-scheme URLs can
                // still reach http resources.
                if (Build.VERSION.SDK_INT >= 21) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                if (cacheUrl != null) {
                    webView.setWebViewClient(new ResourceClient(cacheUrl, fullWebPath));
                }

                // Add interface for javascript calls to this class instance
                webView.addJavascriptInterface(jsInterface, "iViewer");

                // Add a webChromeClient to override alerts and logs
                webView.setWebChromeClient(new ChromeClient());

                // Load the page; the startup script is injected once loading completes (see ChromeClient)
                webView.loadUrl("file://" + path);

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(0, "Started loading HTML into webview");
                }
            }
        } catch (Exception e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e);
            }
            // Any exception during setup posts the same kind of alert with a different reason, and
            // the method still goes on to register the property observer.
            NotificationCenter.postNotification("PUSH_ALERT", this, PooledMap.ofPairs(1, "type",
                    "JavaScript Setup Failure",
                    "title",
                    "The internal JavaScript engine could not be set up. JavaScript code won't be running in your GUI.\n\nReason: "
                            + "the internal JS engine threw an exception. Please report this issue to support@vendor.example", "msg"));
        }

        // Listen to device property changes
        NotificationCenter.addObserver("devicePropertyChanged", gui.getDevicePropertiesMonitor(), this, propertyListener);
    }

    /**
     * Implements CF.setJoin(join, value, fireEvent). The value may be a string or a number and is
     * converted with toJsString. The join action always asks for an update to be sent, and the
     * third argument becomes its fireEvent flag, e.g. 0 applies the value with fireEvent false.
     */
    public final List setJoin(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:sn:n")) {
            return null;
        }

        boolean fireEvent = true;
        // fireEvent defaults to true and is read through NumberUtil.toBoolean, so 1, true and
        // similar values all count.
        if (args.size() >= 3) {
            fireEvent = NumberUtil.toBoolean(args.get(2));
        }

        String sValue = toJsString(args.get(1), false);
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS Set Join %s -> %s", args.get(0).toString(), sValue);
        }
        // ofPairs takes value then key, producing {key, value, fireEvent, sendupdate}.
        gui.applyJoinAction(PooledMap.ofPairs(args.get(0), "key", sValue, "value", fireEvent,
                "fireEvent", Boolean.TRUE, "sendupdate"));

        return null;
    }

    /**
     * Tears the bridge down in order: observers and HTTP calls first, so no callback queues new
     * work; then the WebView and the watch tables; then the script queue. Clearing and notifying
     * the queue wakes a consumer blocked in waitForScripts, which then returns false. The handlers
     * and gui are cleared last, after which isOnJsThread returns true from every thread.
     */
    public void destroy() {
        NotificationCenter.removeObservers(this);

        // Canceling under the lock, then clearing, makes every pending HttpCallback.isActive
        // return false.
        synchronized (activeCalls) {
            for (Call call : activeCalls) {
                call.cancel();
            }
            activeCalls.clear();
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        joinEvents.clear();
        joinWatchers.clear();

        // notify() wakes a waiting RPC consumer; it finds the queue empty and returns false.
        synchronized (pendingScripts) {
            pendingScripts.clear();
            pendingScripts.notify();
        }

        // Pending MSG_EXEC_CALL and retry messages are dropped, so nothing runs against the
        // project after teardown.
        fallbackHandler.removeCallbacksAndMessages(null);
        fallbackHandler = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        gui = null;
    }

    /**
     * Each array entry is {join, value?, tokens?}. Every non-empty token key produces a token
     * action, and a value produces a value action. For example {join:"s1", value:true,
     * tokens:{a:1}} yields a token action a = "1" and then a value action "1". All actions are
     * applied in one applyJoinActions call, and only after the whole array has been checked.
     */
    public final List setJoins(FunctionCall fn, List args) {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(gui.isEnabled());
        }

        // "a:on" lets the fireEvent flag be omitted. It then defaults to true.
        if (!validateArgs(fn, args, "a:on")) {
            return null;
        }

        boolean fireEvent = true;
        if (args.size() >= 2) {
            fireEvent = NumberUtil.toBoolean(args.get(1));
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Set Joins %s", args.get(0).toString());
        }

        // Collecting actions first means an invalid entry anywhere rejects the whole batch, and no
        // join is changed.
        List actions = (List) args.get(0);
        List<PooledMap> originalActions = new ArrayList<PooledMap>(actions.size());

        String newValue;
        int i = 0;
        // i counts entries for error messages and starts at 0.
        for (Object join : actions) {
            if (!(join instanceof Map)) {
                reportError(fn, String.format("Invalid content in joins array at index %d", i));
                return null;
            }

            Map actionMap = (Map) join;
            Object joinObj = actionMap.get("join");
            if (joinObj == null || !(joinObj instanceof String) || ((String) joinObj).isEmpty()) {
                reportError(fn, String.format("Error in item at index %d: `join' property missing, empty or not a string", i));
                return null;
            }

            String joinName = (String) joinObj;
            // Tokens are checked before the value, so for one entry its token actions come first
            // in the batch.
            Object value = actionMap.get("tokens");
            if (value != null) {
                if (!(value instanceof Map)) {
                    reportError(fn, String.format("Error in item at index %d: provided tokens is not an object", i));
                    return null;
                }

                Map t = (Map) value;
                // Null and empty keys are skipped rather than rejected.
                for (Object rawToken : t.keySet()) {
                    if (rawToken == null) {
                        continue;
                    }

                    newValue = rawToken.toString();
                    if (newValue == null || newValue.isEmpty()) {
                        continue;
                    }

                    // Token values go through toJsString, so true becomes "1" and a null value
                    // becomes "".
                    originalActions.add(PooledMap.ofPairs(joinName, "key", newValue, "token", toJsString(t.get(newValue), false),
                            "value"));
                }
            }

            // Booleans become "1" or "0" and numbers their toString() form, e.g. 3 becomes "3" and
            // 2.5 becomes "2.5".
            value = actionMap.get("value");
            if (value != null) {
                if (value instanceof Boolean) {
                    value = ((Boolean) value).booleanValue() ? "1" : "0";
                } else if (value instanceof Number) {
                    value = value.toString();
                } else if (!(value instanceof String)) {
                    reportError(fn, String.format("Error in item at index %d: value is not a string, boolean or number", i, value));
                    return null;
                }

                // Value actions carry the shared fireEvent flag and always request an update;
                // token actions carry neither.
                originalActions.add(PooledMap.ofPairs(joinName, "key", (String) value, "value", Boolean.valueOf(fireEvent), "fireEvent",
                        Boolean.TRUE, "sendupdate"));
            }
            i++;
        }

        // One batched call applies every collected action in array order.
        gui.applyJoinActions(originalActions);

        return null;
    }

    /**
     * Implements CF.setProperties(props, [duration], [delay], [curve], [callback],
     * ...callbackArgs). If another animation is pending, the call is reposted to fallbackHandler
     * with the same arguments before any validation and is retried on each message until the
     * manager is free.
     */
    public final List setProperties(FunctionCall fn, List args) {
        AnimationManager animations = gui.getAnimationManager();

        // Only one animation may be built at a time, because properties are added to whichever
        // animation beginAnimation opened.
        if (animations.hasPendingAnimation()) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logAnimation(0, "JS_setProperties: another animation is pending, rescheduling.");
            }

            // If the bridge has been destroyed, fallbackHandler is null and the retry is dropped.
            Handler retryHandler = fallbackHandler;
            if (retryHandler != null) {
                retryHandler.sendMessage(retryHandler.obtainMessage(MessageHandler.MSG_SET_PROPERTIES_AFTER,
                        new Pair(fn, args)));
            }
            return null;
        }

        // Group one accepts one property object or an array of them. Duration, delay, curve and
        // callback are optional, and any arguments after the fifth become the callback's
        // arguments.
        if (!validateArgs(fn, args, "da:on:on:on:oS")) {
            return null;
        }

        int paramCount = args.size();
        float duration = 0.0f;
        float delay = 0.0f;

        if (paramCount > 1) {
            duration = NumberUtil.toFloat(args.get(1));
        }
        if (paramCount > 2) {
            delay = NumberUtil.toFloat(args.get(2));
        }
        // Animation is used when either timing value is non-zero, e.g. duration 0 with delay 1
        // still animates after one second.
        boolean animate = duration != 0.0f || delay != 0.0f;

        // The timing curve defaults to 3 when it is not given.
        int timingCurve = paramCount > 3 ? NumberUtil.toInt(args.get(3)) : 3;

        String callback = null;
        if (paramCount > 4) {
            callback = (String) args.get(4);
        }

        // subList returns a view over args, so the callback arguments stay tied to the original
        // list.
        List callbackArgs = null;
        if (paramCount > 5) {
            callbackArgs = args.subList(5, paramCount);
        }

        try {
            Object element = args.get(0);
            // implicit wrap if the array is missing
            List foos = element instanceof List ? (List) element : NumberUtil.listOf(element);

            // Seconds become milliseconds, e.g. duration 0.5 becomes 500.
            if (animate) {
                animations.beginAnimation((long) (delay * 1000.0f), (long) (duration * 1000.0f), timingCurve, callback, callbackArgs);
            }

            // The values are declared once for all entries, but their flags are reset for each
            // entry, so a value only applies to the entry that set it.
            float component_alpha = 0.0f;
            float component_rotationX = 0.0f;
            float component_rotationY = 0.0f;
            float component_rotationZ = 0.0f;
            Map<String, List> listIndexes = null;
            int component_x = 0;
            int component_y = 0;
            int component_w = 0;
            float component_scale = 0.0f;
            int component_h = 0;
            String component_theme = null;

            // Entries that are not objects, or that have no join, are skipped silently.
            for (Object part : foos) {
                if (!(part instanceof Map)) {
                    continue;
                }

                Map props = (Map) part;
                String join = (String) props.get("join");
                if (join == null || join.isEmpty()) {
                    continue;
                }

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.log(1, "JS_setProperties: %s", props.toString());
                }

                // A join without a colon targets every element with that name directly; list item
                // joins are collected further down.
                if (join.indexOf(':') == -1) {
                    boolean xset = false, yset = false, wset = false, hset = false;
                    boolean alphaSet = false, rotationZset = false, rotationXset = false, rotationYset = false, scaleSet = false,
                            themeSet = false;

                    // Keys other than those listed are ignored here; "join" itself is read
                    // separately.
                    for (Map.Entry prop : (Set<Map.Entry>) props.entrySet()) {
                        String propName = (String) prop.getKey();

                        if (propName.equals("x")) {
                            component_x = NumberUtil.toInt(prop.getValue());
                            xset = true;
                        } else if (propName.equals("y")) {
                            component_y = NumberUtil.toInt(prop.getValue());
                            yset = true;
                        } else if (propName.equals("w")) {
                            component_w = NumberUtil.toInt(prop.getValue());
                            wset = true;
                        } else if (propName.equals("h")) {
                            component_h = NumberUtil.toInt(prop.getValue());
                            hset = true;
                        } else if (propName.equals("scale")) {
                            component_scale = NumberUtil.toFloat(prop.getValue());
                            scaleSet = true;
                        } else if (propName.equals("opacity")) {
                            component_alpha = NumberUtil.toFloat(prop.getValue());
                            alphaSet = true;
                        } else if (propName.equals("theme")) {
                            component_theme = (String) prop.getValue();
                            themeSet = true;
                        } else if (propName.equals("xrotation")) {
                            component_rotationX = NumberUtil.toFloat(prop.getValue());
                            rotationXset = true;
                        } else if (propName.equals("yrotation")) {
                            component_rotationY = NumberUtil.toFloat(prop.getValue());
                            rotationYset = true;
                        } else if (propName.equals("zrotation")) {
                            component_rotationZ = NumberUtil.toFloat(prop.getValue());
                            rotationZset = true;
                        }
                    }

                    if (gui.findElements(join) != null) {
                        for (Element2 el : gui.findElements(join)) {
                            // Frame changes are combined into one setFrame call, so x, y, w and h
                            // move together.
                            if (xset || yset || wset || hset) {
                                Rect containerFrame = el.getFrame();
                                if (xset) {
                                    // x moves the frame and keeps its width: a frame
                                    // (10,20)-(110,70) with x=50 becomes (50,20)-(150,70). w and h
                                    // then resize from the new left or top edge.
                                    containerFrame.right = component_x + containerFrame.width();
                                    containerFrame.left = component_x;
                                }
                                if (yset) {
                                    containerFrame.bottom = containerFrame.height() + component_y;
                                    containerFrame.top = component_y;
                                }
                                if (wset) {
                                    containerFrame.right = containerFrame.left + component_w;
                                }
                                if (hset) {
                                    containerFrame.bottom = containerFrame.top + component_h;
                                }
                                // Each property is registered with the animation manager only when
                                // animating; otherwise the setter applies it at once.
                                if (animate) {
                                    animations.addAnimatedProperty(el, "frame");
                                }
                                el.setFrame(containerFrame);
                            }
                            if (alphaSet) {
                                if (animate) {
                                    animations.addAnimatedProperty(el, "alpha");
                                }
                                el.setOpacity(component_alpha);
                            }
                            if (scaleSet) {
                                if (animate) {
                                    animations.addAnimatedProperty(el, "scale");
                                }
                                el.setScale(component_scale);
                            }
                            if (rotationXset) {
                                if (animate) {
                                    animations.addAnimatedProperty(el, "rotationX");
                                }
                                el.setXRotation(component_rotationX);
                            }
                            if (rotationYset) {
                                if (animate) {
                                    animations.addAnimatedProperty(el, "rotationY");
                                }
                                el.setYRotation(component_rotationY);
                            }
                            if (rotationZset) {
                                if (animate) {
                                    animations.addAnimatedProperty(el, "rotation");
                                }
                                el.setZRotation(component_rotationZ);
                            }
                            // Themes are never animated; the name is looked up on the project each
                            // time.
                            if (themeSet) {
                                el.setTheme(gui.getThemeByName(component_theme, -1));
                            }
                        }
                    }
                } else {
                    // List joins (listname:index:join) are grouped per list
                    ParsedSpec p = new ParsedSpec(join);

                    // Entries whose colon form is not a list join are dropped.
                    if (p.isListType()) {
                        if (listIndexes == null) {
                            listIndexes = new HashMap<String, List>(1);
                        }

                        List values = listIndexes.get(p.name);
                        if (values == null) {
                            values = new ArrayList<Object>(1);
                            listIndexes.put(p.name, values);
                        }

                        // The entry's join is rewritten to the item part, e.g. "l1:3:s2" becomes
                        // "s2". This changes the caller's map.
                        props.put("join", p.value);

                        // Each update is {index, <itemJoin>: {properties: props}}, e.g. {index:3,
                        // s2:{properties:{...}}}.
                        Map args1 = new HashMap<>(2);
                        args1.put("index", p.index);
                        args1.put(p.value, PooledMap.ofPairs(props, "properties"));
                        values.add(args1);
                    }
                }
            }

            // Updates are grouped per list name, so each list instance receives all of its item
            // changes in one updateItems call.
            if (listIndexes != null) {
                for (String listJoin : listIndexes.keySet()) {
                    // Every element that shares the list join receives the same updates.
                    Set<Element2> dests = gui.findElements(listJoin);
                    if (dests != null) {
                        List values = listIndexes.get(listJoin);
                        for (Element2 el : dests) {
                            ((ListComponent) el).updateItems(values, fn);
                        }
                    }
                }
            }
        } catch (Exception e1) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(e1);
            }
            // Any exception while applying properties is reported with one generic message, and
            // the method still continues to commit or run the callback.
            reportError(fn, "Parameters to CF.setProperties() are invalid");
        }

        // With animation the callback belongs to the animation started above. Without it, the
        // callback is queued at once with the extra arguments, or with [].
        if (animate) {
            animations.commit();
        } else if (callback != null) {
            // The callback name is inserted into the script as given, and only the arguments are
            // JSON-encoded.
            String argsJson = (callbackArgs == null) ? "[]" : Strings.toJson(callbackArgs, gui.getJsonMapper());
            String fmt = String.format(null, "%s.apply(null, %s)", new Object[] {
                    callback, argsJson
            });
            evaluateScript(fmt);
        }

        return null;
    }

    /**
     * Implements CF.setSystemProperties(system, properties). Types are checked before anything is
     * applied, so a bad key leaves the system unchanged.
     */
    public final List setSystemProperties(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "s:d")) {
            return null;
        }

        String systemId = (String) args.get(0);
        NetRemoteSystem sys = gui.getSystem(systemId);
        if (sys == null) {
            reportError(fn, String.format("Unknown system '%s'", systemId));
            return null;
        }

        Map newProperties = (Map) args.get(1);
        // address is optional but must be a string when present.
        Object address = newProperties.get("address");
        if (address != null && !(address instanceof String)) {
            reportError(fn, "`address' property is not a string");
            return null;
        }

        // Each numeric key may be absent. When present it must be a Number, so "8080" as a string
        // is rejected for port.
        for (String key : numericSystemProperties) {
            Object value = newProperties.get(key);
            if (value != null && !(value instanceof Number)) {
                reportError(fn, String.format("`%s' property is not a number", key));
                return null;
            }
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "setSystemProperties system=%s newProperties=%s", systemId, newProperties.toString());
        }

        // The properties are copied into a PooledMap before they are handed to the system.
        sys.applySystemProperties(new PooledMap(newProperties));
        return null;
    }

    /**
     * Implements CF.setToken(join, token, value). The value is converted with toJsString, and
     * unlike setJoin no fireEvent or sendupdate flags are set.
     */
    public final List setToken(FunctionCall fn, List args) {
        if (DebugUtils.DEBUG) {
            DebugUtils.checkAssertion(gui.isEnabled());
        }

        if (!validateArgs(fn, args, "S:S:sn")) {
            return null;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS Set Token %s -> %s=%s", (String) args.get(0), (String) args.get(1), Strings.describe(args.get(2)));
        }

        // Builds {key: join, token: name, value: converted value} for applyJoinAction.
        gui.applyJoinAction(PooledMap.ofPairs(args.get(0), "key", args.get(1), "token", toJsString(
                args.get(2), false), "value"));
        return null;
    }

    /**
     * Implements CF.startLookup(type, name, callback). It uses the platform NSD helper when the
     * project exposes an nsdManager, and otherwise queues a Bonjour browse operation. The result
     * callback is passed on as the third argument.
     */
    public final List startLookup(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:sz:S")) {
            return null;
        }

        String dnsSdType = (String) args.get(0);
        if (!validateDnsServiceType(fn, dnsSdType)) {
            return null;
        }

        // A null name means "", i.e. no name filter is given.
        String serviceName = (String) args.get(1);
        if (serviceName == null) {
            serviceName = "";
        }

        // The helper is created lazily and kept, so later stop calls reach the same instance.
        if (gui.nsdManager != null) {
            if (dnsSdHelper == null) {
                dnsSdHelper = new NsdServiceManager(gui);
            }

            dnsSdHelper.startLookup(dnsSdType, serviceName, (String) args.get(2));
        } else {
            Bonjour.enqueueStartBrowseOperation(dnsSdType, serviceName, (String) args.get(2), gui);
        }
        return null;
    }

    /**
     * Consumer side of RPC mode. It returns true at once when scripts are queued; otherwise it
     * waits up to the given milliseconds for a notify from evaluateScript, flushScripts or
     * destroy. An argument of 0 waits with no time limit, as Object.wait(0) does. It returns false
     * after destroy().
     */
    public boolean waitForScripts(long milliseconds) {
        synchronized (pendingScripts) {
            if (gui == null) {
                return false;
            }

            // Returning without waiting means a consumer loops straight to fetchNextCommand while
            // work remains.
            if (!pendingScripts.isEmpty()) {
                return true;
            }

            // Interruptions and other exceptions are swallowed, so the result is decided only by
            // the state below.
            try {
                pendingScripts.wait(milliseconds);
            } catch (Exception ex) {
            }

            // True when scripts arrived, false when the time ran out.
            return gui != null && !pendingScripts.isEmpty();
        }
    }

    /**
     * Implements CF.startPublishing(type, name, port, txt, callback). The type must pass the
     * DNS-SD format check, and unlike lookups the name must not be empty.
     */
    public final List startPublishing(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:sz:n:dz:S")) {
            return null;
        }

        String dnsSdType = (String) args.get(0);
        if (!validateDnsServiceType(fn, dnsSdType)) {
            return null;
        }

        String serviceName = (String) args.get(1);
        if (serviceName == null || serviceName.isEmpty()) {
            reportError(fn, "DNS-SD service name for publication cannot be empty");
            return null;
        }

        // The port is any JSON number truncated to int, e.g. 8080.0 becomes 8080.
        int port = ((Number) args.get(2)).intValue();
        Map txtValues = (Map) args.get(3);
        String autoJoin = (String) args.get(4);

        // The same NSD-or-Bonjour choice as startLookup, with the helper created on demand.
        if (gui.nsdManager != null) {
            if (dnsSdHelper == null) {
                dnsSdHelper = new NsdServiceManager(gui);
            }
            if (dnsSdHelper != null) {
                dnsSdHelper.registerService(dnsSdType, serviceName, port, txtValues, autoJoin, gui);
            }
        } else {
            Bonjour.enqueueStartPublishingOperation(dnsSdType, serviceName, port, txtValues, autoJoin, gui);
        }

        return null;
    }

    /**
     * Implements CF.stopLookup(type, name). With NSD and no helper yet created, nothing was
     * started, so nothing is stopped.
     */
    public final List stopLookup(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:sz")) {
            return null;
        }

        String dnsSdType = (String) args.get(0);
        if (!validateDnsServiceType(fn, dnsSdType)) {
            return null;
        }

        String serviceName = (String) args.get(1);
        if (serviceName == null) {
            serviceName = "";
        }

        // The route must match the one startLookup used, which holds while the project's
        // nsdManager stays the same.
        if (gui.nsdManager != null) {
            if (dnsSdHelper != null) {
                dnsSdHelper.stopLookup(dnsSdType, serviceName);
            }
        } else {
            Bonjour.enqueueStopBrowseOperation(dnsSdType, serviceName);
        }

        return null;
    }

    /**
     * The "Sz" group accepts a non-empty name or null, and null is passed straight to stopMacro.
     */
    public final List stopMacro(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "Sz")) {
            return null;
        }

        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS stop macro %s", Strings.describe(args.get(0)));
        }

        gui.stopMacro((String) args.get(0));
        return null;
    }

    /**
     * Implements CF.stopPublishing(type, name, ...). Unlike the other DNS-SD calls, the type is
     * not format-checked here.
     */
    public final List stopPublishing(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:s:n")) {
            return null;
        }

        String dnsSdType = (String) args.get(0);
        String serviceName = (String) args.get(1);
        if (serviceName == null) {
            serviceName = "";
        }

        if (gui.nsdManager != null) {
            if (dnsSdHelper != null) {
                dnsSdHelper.stopRegistration(dnsSdType, serviceName, gui);
            }
        } else {
            Bonjour.enqueueStopPublishingOperation(dnsSdType, serviceName);
        }

        return null;
    }

    /**
     * Removes one registration of the callback for the event, looking first in the global
     * callbacks and then in the join watchers. A callback watched twice needs two calls. It
     * returns args, so executeCall calls fn.target with the same arguments.
     */
    public final List unwatch(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "s:s")) {
            return null;
        }

        String eventName = (String) args.get(0);
        String callback = (String) args.get(1);
        EventType eventType = EventTypes.eventsByName.get(eventName);
        if (eventType == null) {
            reportError(fn, String.format(null, "Unknown event %s", new Object[] {
                    eventName
            }));
            return args;
        }

        // A match in the global table ends the call, so the join watchers are not searched.
        synchronized (joinEvents) {
            List<String> l = joinEvents.get(eventType);
            if (l != null) {
                int x = l.indexOf(callback);
                if (x != -1) {
                    l.remove(x);
                    return args;
                }
            }
        }

        // Matchers are compared by callback name only, so unwatching removes the first watcher
        // using that callback, whichever join it targets.
        synchronized (joinWatchers) {
            List<Matcher2> l = joinWatchers.get(eventType);
            if (l != null) {
                Iterator<Matcher2> it = l.iterator();
                while (it.hasNext()) {
                    Matcher2 m = it.next();
                    if (m == null) {
                        return args;
                    }
                    if (callback.equals(m.getName())) {
                        it.remove();
                        return args;
                    }
                }
            }
            return args;
        }
    }

    /**
     * Implements CF.watch(event, params, callback, immediate). The event decides how params is
     * read and whether the callback goes into the global table or gets a target matcher. When
     * immediate is set and the event supports it, armEvent fires the event once right after
     * registration.
     */
    public final List watch(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:a:S:n")) {
            return null;
        }

        boolean arm = false;
        String name = (String) args.get(0);
        List params = (List) args.get(1);
        String callback = (String) args.get(2);
        boolean callbackImmediately = NumberUtil.toBoolean(args.get(3));
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "JS watch %s with parameters %s and callback %s", name, params.toString(), callback);
        }

        // An empty callback name is ignored without error.
        if (callback.isEmpty()) {
            return null;
        }

        // Unknown event names are reported and nothing is registered.
        if (!EventTypes.eventsByName.containsKey(name)) {
            reportError(fn, String.format(null, "Event '%s' is unknown", new Object[] {
                    name
            }));
            return null;
        }

        EventType event = EventTypes.eventsByName.get(name);
        Object join;
        List<String> multiJoin;
        switch (event) {
            // Events watched on one join or an array of joins
            case JoinChanged:
            case InputFieldEdited:
            case ObjectPressed:
            case ObjectDragged:
            case ObjectReleased:
            case ListWillStartScrolling:
            case ListDidScroll:
            case ListDidEndScrolling: {
                // These events need at least one join in params[0].
                if (params.isEmpty()) {
                    reportError(fn, "expected a join or array of joins to watch");
                    return null;
                }

                Object matcher = params.get(0);
                // An array of joins becomes a ListMatcher. Each entry must be a non-empty string,
                // and the position in the error is 1-based.
                if (matcher instanceof List) {
                    List joins = (List) matcher;
                    int i = 1;
                    for (Object entry : joins) {
                        if (parseWatchJoin(null, entry) == null) {
                            reportError(fn, String.format("join at position %d in list is not a string", i));
                            return null;
                        }
                        i++;
                    }

                    // i was incremented once per entry from 1, so i - 1 is the number of joins.
                    multiJoin = new ArrayList<String>(i - 1);
                    multiJoin.addAll(joins);
                    join = null;
                    // Immediate callbacks are turned off for arrays of joins, so arming happens
                    // only for a single join.
                    callbackImmediately = false;
                } else {
                    if (!(matcher instanceof String)) {
                        reportError(fn, String.format("join to watch must be a string"));
                        return null;
                    }
                    join = parseWatchJoin(fn, matcher);
                    if (join == null) {
                        return null;
                    }
                    multiJoin = null;
                }

                // Only JoinChanged can fire immediately for these events
                if (event == EventType.JoinChanged) {
                    // The other object events describe user actions and have no current state to
                    // report, so only JoinChanged can be armed.
                    arm = callbackImmediately;
                }
            }
                break;

            case MovieInfoReceived:
            case MovieLoadStateChanged:
            case MoviePlaybackStateChanged: {
                if (params.isEmpty()) {
                    reportError(fn, "Invalid parameter: expected a join to watch");
                    return null;
                }

                join = parseWatchJoin(fn, params.get(0));
                if (join == null) {
                    return null;
                }

                arm = callbackImmediately;
                multiJoin = null;
            }
                break;

            // params[0] is a system id that must exist when the watch is made; the matcher target
            // is the id itself.
            case ConnectionStatusChanged: {
                if (!validateArgs(fn, params, "s")) {
                    return null;
                }

                String systemId = (String) params.get(0);
                if (gui.getSystem(systemId) == null) {
                    reportError(fn, String.format("Invalid parameter: remote system '%s' does not exist", systemId));
                    return null;
                }

                arm = callbackImmediately;
                multiJoin = null;
                join = systemId;
            }
                break;

            // The matcher target is "system.feedback", e.g. system "proj" with feedback "vol"
            // gives "proj.vol".
            case FeedbackMatched: {
                if (!validateArgs(fn, params, "s:S")) {
                    return null;
                }

                String systemId = (String) params.get(0);
                NetRemoteSystem sys = gui.getSystem(systemId);
                if (sys == null) {
                    reportError(fn, String.format("Invalid parameter: remote system '%s' does not exist", systemId));
                    return null;
                }

                String feedbackId = (String) params.get(1);
                if (!sys.hasFeedbackMatch(feedbackId)) {
                    reportError(fn, String.format("Invalid parameter: remote system '%s' does not have " + "feedback item named '%s'",
                            systemId, feedbackId));
                    return null;
                }

                join = String.format("%s.%s", systemId, feedbackId);
                arm = callbackImmediately;
                multiJoin = null;
            }
                break;

            // Only properties 1 to 4 can be watched. The Integer itself becomes the matcher
            // target.
            case DevicePropertyChanged: {
                if (!validateArgs(fn, params, "n")) {
                    return null;
                }

                int property = NumberUtil.toInt(params.get(0));
                // Example: property 5 is rejected here even though setDeviceProperty accepts it.
                if (property != 1 && property != 2 && property != 3 && property != 4) {
                    reportError(fn, String.format(null, "Unknown property %d", new Object[] {
                            Integer.valueOf(property)
                    }));
                    return null;
                }

                join = property;
                arm = callbackImmediately;
                multiJoin = null;
            }
                break;

            // All remaining events are global and are stored by callback name without a target.
            default:
                arm = callbackImmediately;
                join = null;
                multiJoin = null;
                break;
        }

        // No target means a global callback. Anything else, single or multiple joins, gets a
        // matcher in joinWatchers.
        if (join == null && multiJoin == null) {
            synchronized (joinEvents) {
                List<String> l = joinEvents.get(event);
                if (l == null) {
                    l = new ArrayList<String>(2);
                    joinEvents.put(event, l);
                }
                l.add(callback);

                // armEvent runs after the registration is in place, so the new callback is among
                // those invoked.
                if (arm) {
                    armEvent(event, params);
                }
            }
        } else {
            synchronized (joinWatchers) {
                List<Matcher2> l = joinWatchers.get(event);
                if (l == null) {
                    l = new ArrayList<Matcher2>(2);
                    joinWatchers.put(event, l);
                }
                Matcher2 matcher = multiJoin != null ? new ListMatcher(multiJoin, callback) : new ObjectMatcher(join, callback);
                l.add(matcher);

                if (arm) {
                    armEvent(event, params);
                }
            }
        }

        return null;
    }

    /**
     * Implements CF.addTag(joins, tag). The first argument is one join or an array of joins. With
     * an array, processing stops at the first non-string or unknown join; joins before it keep the
     * new tag.
     */
    public final List addTag(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "Sa:S")) {
            return null;
        }

        String newTag = (String) args.get(1);
        // The array path stops on failure, while a single unknown join is only reported.
        if (args.get(0) instanceof List) {
            int i = 0;
            for (Object join : (List) (args.get(0))) {
                if (!(join instanceof String)) {
                    reportError(fn, String.format(null, "object at index %d in the list of joins is not a string", new Object[] {
                            Integer.valueOf(i)
                    }));
                    return null;
                }

                if (!setJoinValue(fn, (String) join, newTag)) {
                    return null;
                }
                i++;
            }
        } else {
            setJoinValue(fn, (String) args.get(0), newTag);
        }

        return null;
    }

    /**
     * Called from JavaScript once the user startup code has finished. It marks startup complete,
     * which lets flushScripts drain the whole queue in one pass; connects the systems; fires
     * PreloadingComplete and KeyboardUp if they already apply; and subscribes to keyboard
     * visibility changes. Every call adds another keyboard observer.
     */
    public List connectToSystems(FunctionCall fn, List args) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Script startup complete, initiating systems connection and reanimating GUI");
        }

        // Must come before connectSystems, because send() checks this flag to warn about data sent
        // before systems start.
        gui.setStartupComplete(true);
        gui.connectSystems();
        NotificationCenter.postNotification("reanimateGUI", this, null);

        // Preloading may have finished before scripts were ready, so the event is fired here once
        // in that case.
        if (gui.isPreloadingComplete()) {
            fireEvent(EventType.PreloadingComplete, null);
        }

        DisplayController dc = gui.getDisplayController();
        if (dc != null && dc.isKeyboardVisible()) {
            fireEvent(EventType.KeyboardUp, null);
        }

        // The observer forwards each visibility change as KeyboardUp or KeyboardDown, with the
        // visibility read from the notification's "visible" flag.
        NotificationCenter.addObserver("keyboardVisibilityChanged", null, this, new NotificationRunnable() {
            @Override
            public void run() {
                PooledMap userInfo = (PooledMap) getNotification().getUserInfo();
                JsBridge.this.fireEvent(userInfo.getBoolean("visible") ? EventType.KeyboardUp : EventType.KeyboardDown,
                        null);
            }
        });

        return null;
    }

    /**
     * Implements CF.crc(type, message, outputType). The CRC name picks a type code for Hash.crc
     * and the number of output bytes. The output type chooses an int (0), big-endian hex (1), a
     * big-endian binary string (2) or a little-endian binary string (3). An unknown name or output
     * type yields [null] after reporting.
     */
    public final List crc(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:s:n")) {
            return null;
        }

        String hashName = (String) args.get(0);
        // crc32 keeps this initial code; every other name sets its own.
        int crcType = 4;
        int hashLength;

        if (hashName.equals("crc8")) {
            hashLength = 1;
            crcType = 0;
        } else if (hashName.equals("crc16")) {
            hashLength = 2;
            crcType = 1;
        } else if (hashName.equals("crc16ccitt")) {
            hashLength = 2;
            crcType = 2;
        } else if (hashName.equals("crc16modbus")) {
            hashLength = 2;
            crcType = 3;
        } else if (hashName.equals("crc32")) {
            hashLength = 4;
        } else if (hashName.equals("crc32c")) {
            hashLength = 4;
            crcType = 5;
        } else {
            reportError(fn, String.format("Invalid CRC type: '%s' (use one of the valid CF.CRC_* values)", hashName));
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }

        // The message is unescaped before hashing, so escape sequences in the string are turned
        // into the characters they stand for.
        String message = Strings.unescape((String) args.get(1));
        int crc = Hash.crc(crcType, message);

        // Output type 0 returns the int as it is.
        int returnType = NumberUtil.toInt(args.get(2));
        if (returnType == 0) {
            return NumberUtil.listOf(crc);
        }

        if (returnType == 1) {
            // Hexadecimal, big endian
            StringBuilder out = new StringBuilder(hashLength << 1);
            // Hex output runs from the high byte down. For a crc16 of 0x1A2B (hashLength 2) it
            // appends digits for 0x1A and then 0x2B, giving a four-character string of digits from
            // Strings.HEX_DIGITS.
            while (--hashLength >= 0) {
                int h = (crc >> (hashLength << 3)) & 0xFF;

                out.append(Strings.HEX_DIGITS[(h >> 4) & 0xF]);
                out.append(Strings.HEX_DIGITS[(h & 0xF)]);
            }

            return NumberUtil.listOf(out.toString());
        }

        if (returnType == 2) {
            // Binary string, big endian
            StringBuilder out = new StringBuilder(hashLength);
            // Big-endian binary output: one char per byte, e.g. 0x1A2B gives the chars 0x1A then
            // 0x2B.
            while (--hashLength >= 0) {
                out.append((char) ((crc >> (hashLength << 3)) & 0xFF));
            }
            return NumberUtil.listOf(out.toString());
        }

        if (returnType == 3) {
            // Binary string, little endian
            StringBuilder out = new StringBuilder(hashLength);
            // Little-endian output shifts the value down 8 bits each round, e.g. 0x1A2B gives the
            // chars 0x2B then 0x1A.
            while (--hashLength >= 0) {
                out.append((char) (crc & 0xFF));
                crc >>= 8;
            }
            return NumberUtil.listOf(out.toString());
        }

        reportError(fn, String.format("Invalid output type %d (use one of the CF.OUTPUT_* constants)", returnType));

        return NumberUtil.listOf(new Object[] {
                null
        });
    }

    /**
     * Implements CF.flipToPage(page) for an existing page. With a display controller the flip is
     * posted to the UI thread. Before one exists the page simply becomes the start page, so the
     * GUI opens on it.
     */
    public final List flipToPage(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S")) {
            return null;
        }

        String page = (String) args.get(0);
        if (gui.getPage(page) == null) {
            reportError(fn, String.format("CF.flipToPage(): page '%s' does not exist", page));
            return null;
        }

        // Posting rather than flipping directly moves the view change onto the UI thread.
        if (gui.getDisplayController() != null) {
            NotificationCenter.postNotificationToUiThread("flipToPage", page, null);
        } else {
            gui.setStartPage(page);
        }

        return null;
    }

    /**
     * Queues a callback for each JoinChanged-style watcher that matches the element, checking its
     * join name first and then each of its tags. The JSON argument list [join, value, tokens,
     * tags] is built once, on the first match, and reused for the rest. Types 'a' and 'd' send the
     * value as an int.
     */
    public void broadcastJoinChange(Element2 element, EventType event) {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Broadcasting join change for %s", Strings.describe(element));
        }

        if (element == null) {
            return;
        }

        // Returns early when nobody watches this event, so no JSON is built.
        List<Matcher2> matchers = joinWatchers.get(event);
        if (matchers == null || matchers.isEmpty()) {
            return;
        }

        String join = element.getJoinName();
        String[] tags = element.getTags();
        boolean hasTags = tags.length > 0;
        String callbackCode = null;

        for (Matcher2 m : matchers) {
            // A matcher that fits the join name is not checked against the tags, so each matcher
            // fires at most once per change.
            boolean isMatch = m.matches(join);
            if (!isMatch && hasTags) {
                for (String tag : tags) {
                    isMatch = m.matches(tag);
                    if (isMatch) {
                        break;
                    }
                }
            }

            if (isMatch) {
                // A null value is sent as "", so callbacks always receive a string or a number.
                if (callbackCode == null) {
                    String value = element.getValue();
                    if (value == null) {
                        value = "";
                    }

                    Map<String, String> tokens = element.getAllTokens();
                    char type = element.getType();
                    if (type != 'a' && type != 'd') {
                        callbackCode = Strings.toJson(new Object[] {
                                join, value, tokens, tags
                        }, gui.getJsonMapper());
                    } else {
                        callbackCode = Strings.toJson(new Object[] {
                                join, NumberUtil.toInt(value), tokens, tags
                        }, gui.getJsonMapper());
                    }
                }

                evaluateScript(String.format(null, "%s.apply(null,%s)", new Object[] {
                        m.getName(), callbackCode
                }));
            }
        }
    }

    /**
     * Builds {name, url, portraitSize, landscapeSize, pages, subpages, allJoins}. Converting pages
     * and subpages to join maps also collects every join they contain into allObjects. Joins
     * missing from the project's list are appended, and then "e0" and "p" are removed.
     */
    public final List getGuiDescription(FunctionCall fn, List args) {
        Map<String, Page> pages = gui.getPages();
        List pageList = new ArrayList(pages.size());
        Set<String> allObjects = new HashSet<String>(32);

        for (Map.Entry<String, Page> pageEntry : pages.entrySet()) {
            pageList.add(pageEntry.getValue().toJoinMap(allObjects));
        }

        Map<String, Subpage> spages = gui.getSections();
        List subpageList = new ArrayList(spages.size());
        for (Map.Entry<String, Subpage> subpageEntry : spages.entrySet()) {
            subpageList.add(subpageEntry.getValue().toJoinMap(allObjects));
        }

        // The project's join list receives the extra joins and the removals in place.
        List<String> allObjectJoins = gui.getAllJoins();
        for (String join : allObjects) {
            if (!allObjectJoins.contains(join)) {
                allObjectJoins.add(join);
            }
        }
        // remove(Object) drops only the first occurrence of each of these names.
        allObjectJoins.remove("e0");
        allObjectJoins.remove("p");

        Size initialSize = gui.getPortraitSize();
        Size rotatedSize = gui.getLandscapeSize();
        return NumberUtil.listOf(
                PooledMap.ofPairs(gui.getName(), "name", gui.getGuiUrl(), "url",
                        PooledMap.ofPairs(initialSize.width, "w", initialSize.height, "h"), "portraitSize",
                        PooledMap.ofPairs(rotatedSize.width, "w", rotatedSize.height, "h"), "landscapeSize",
                        pageList, "pages", subpageList, "subpages", allObjectJoins, "allJoins"));
    }

    /**
     * Queues callbacks for watchers of one list item join. A watcher matches either the exact id
     * "list:index:join" or the any-index form "list::join"; e.g. list l1, index 2, join s5 checks
     * "l1:2:s5" and "l1::s5". Callbacks receive [path, value, tokens, null].
     */
    public void broadcastListJoinChange(EventType event, ListComponent list, int itemIndex, String join) {
        List<ListItem> items = list.getItems();
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }

        List<Matcher2> matchers = joinWatchers.get(event);
        if (matchers == null || matchers.isEmpty()) {
            return;
        }

        String listName = list.getJoinName();
        // A null locale keeps the index in ASCII digits, so it matches ids built from script
        // strings.
        String itemId = String.format(null, "%s:%d:%s", new Object[] {
                listName, Integer.valueOf(itemIndex), join
        });
        String itemIdAny = String.format("%s::%s", listName, join);
        String callbackCode = null;

        for (Matcher2 m : matchers) {
            if (!m.matches(itemId) && !m.matches(itemIdAny)) {
                continue;
            }

            if (callbackCode == null) {
                ListItem item = items.get(itemIndex);
                Map<String, String> tokens = item.getTokenMap(join);
                if (tokens == null) {
                    tokens = new HashMap<String, String>();
                }

                // Here the type comes from the first letter of the item join, e.g. 'd' in "d12".
                // Numeric types are sent as ints.
                char type = join.charAt(0);
                String value = item.getValueOrEmpty(join);
                String joinPath = String.format("%s:%s:%s", listName, Integer.valueOf(itemIndex), join);
                if (type != 'a' && type != 'd') {
                    callbackCode = Strings.toJson(new Object[] {
                            joinPath, value, tokens, null
                    }, gui.getJsonMapper());
                } else {
                    callbackCode = Strings.toJson(new Object[] {
                            joinPath, NumberUtil.toInt(value), tokens, null
                    }, gui.getJsonMapper());
                }
            }

            evaluateScript(String.format(null, "%s.apply(null,%s)", new Object[] {
                    m.getName(), callbackCode
            }));
        }
    }

    /**
     * Single-join form: getJoin builds the list returned to the callback.
     */
    public final List getSingleJoin(FunctionCall fn, List args) {
        return getJoin(fn, args, null);
    }

    /**
     * Implements CF.getJoins(array). Each join is passed to getJoin through a reused one-element
     * list, and the results are collected into one map keyed by the original join strings. If any
     * entry fails validation (a non-string or an empty string), everything is discarded and [{}]
     * is returned.
     */
    public final List getJoins(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "a")) {
            return NumberUtil.listOf(new HashMap<String, String>(0));
        }

        List joins = (List) args.get(0);
        int joinCount = joins.size();

        HashMap<String, PooledMap> result = new HashMap<String, PooledMap>(joinCount);
        // The one-element list is reused for every join, so it is built once rather than per
        // entry.
        List singleElement = new ArrayList<Object>(1);
        singleElement.add(null);

        for (int i = 0; i < joinCount; i++) {
            singleElement.set(0, joins.get(i));
            getJoin(fn, singleElement, result);
            // getJoin reports argument errors through fn, so the error state is checked after each
            // entry.
            if (fn.hasError()) {
                // argument validations failed, an error message has been sent
                return NumberUtil.listOf(new HashMap<String, String>(0));
            }
        }

        return NumberUtil.listOf(result);
    }

    /**
     * Implements CF.getProperties(join or array). An array yields a list with one property map per
     * non-null entry. An unknown join contributes null, and a non-string entry aborts with no
     * result.
     */
    public final List getProperties(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "Sa")) {
            return NumberUtil.listOf(new Object[] {
                    null
            });
        }

        if (args.get(0) instanceof List) {
            List joins = (List) args.get(0);
            List result = new ArrayList<>(joins.size());
            int i = 0;
            for (Object join : joins) {
                // Null entries are skipped without adding a slot or advancing the counter.
                if (join == null) {
                    continue;
                }
                if (!(join instanceof String)) {
                    reportError(fn, String.format("Element %d of list of joins to get for CF.getProperties() is not a string", i));
                    return null;
                }
                // getJoinProperties returns null for misses, so the result list can contain nulls.
                result.add(getJoinProperties(fn, (String) join));
                i++;
            }
            return NumberUtil.listOf(result);
        }

        return NumberUtil.listOf(getJoinProperties(fn, (String) args.get(0)));
    }

    /**
     * Asks the JavaScript side to remove a CF function wrapper by name. Calls from other threads
     * are reposted to the JS thread, and after destroy() it does nothing.
     */
    public void dropFunctionWrapper(String functionName) {
        if (gui == null) {
            return;
        }

        // Off the JS thread the request is posted as MSG_DROP_FUNCTION_WRAPPER, whose handler
        // calls this method again on the right thread.
        if (!isOnJsThread()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DROP_FUNCTION_WRAPPER, functionName));
            }
            return;
        }

        // The name is placed between double quotes in the generated call without further encoding.
        evaluateScript(String.format(null, "CF.internal.dropFunctionWrapper(\"%s\")", new Object[] {
                functionName
        }));
    }

    /**
     * Implements CF.hash(algorithm, message): the message is unescaped first, and the digest comes
     * back as a hex string.
     */
    public final List hash(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:s")) {
            return null;
        }

        return NumberUtil.listOf(Hash.digestHex((String) args.get(0), Strings.unescape((String) args.get(1))));
    }

    /**
     * Implements CF.interceptHardwareKey(key, minDuration, mode, callback). With a callback it
     * adds a binding, and duplicates are allowed. With a null callback it removes every binding
     * whose three numbers match and returns the removed callbacks as the result.
     */
    public final List interceptHardwareKey(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "n:n:n:Sz")) {
            return null;
        }

        String callback = (String) args.get(3);
        // A null callback means removal: the bindings are compared by key code, duration and mode,
        // not by callback.
        if (callback == null) {
            // No callback: remove the matching bindings and return their callbacks
            int i = keyBindings.size();
            List r = new ArrayList<String>(1);
            // Iterating backwards lets remove(i) run without skipping the element that shifts into
            // the freed slot.
            while (--i >= 0) {
                KeyBinding kb = keyBindings.get(i);
                if (kb.matchesArgs(args)) {
                    keyBindings.remove(i);
                    r.add(kb.callback);
                }
            }

            return NumberUtil.listOf(r);
        }

        int keyCode = (Integer) args.get(0);
        int duration = (Integer) args.get(1);
        int type = (Integer) args.get(2);

        // The three numbers are cast to Integer, so they must arrive as whole JSON numbers.
        keyBindings.add(new KeyBinding(keyCode, duration, type, callback));

        return null;
    }

    /**
     * Posts a call to fallbackHandler to run through executeCall with immediate set. It does
     * nothing after destroy() has cleared the handler.
     */
    public final void postImmediateCall(FunctionCall call) {
        Handler immediateHandler = fallbackHandler;
        if (immediateHandler != null) {
            immediateHandler.sendMessage(immediateHandler.obtainMessage(MessageHandler.MSG_EXEC_CALL_IMMEDIATE, call));
        }
    }

    /**
     * Implements CF.launch(package, action). It returns [package, action, ok]. With a null action
     * it only checks that the package is installed and launches nothing, e.g. ["com.x", null,
     * true]. An empty action starts the default launch intent, and a non-empty one becomes the
     * intent's action.
     */
    public final List launch(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:sz")) {
            return null;
        }

        String packageName = (String) args.get(0);
        Object action = args.get(1);
        String card = null;

        if (action != null) {
            card = (String) action;
        }

        Context ctx = gui.getContext();
        PackageManager pm = ctx.getPackageManager();

        // getPackageInfo throws NameNotFoundException for packages that are not installed, which
        // leaves installed false.
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;

            // A null action means an install check only, and returns before any launch attempt.
            if (card == null) {
                return NumberUtil.listOf(packageName, null, Boolean.TRUE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (DebugUtils.DEBUG) {
                List<PackageInfo> packs = pm.getInstalledPackages(0);
                for (PackageInfo pack : packs) {
                    DebugUtils.logger.log(0, "Installed package: %s", pack.packageName);
                }
            }
        }

        // Debug builds also list every installed package to help spot a wrong name.
        if (!installed) {
            return NumberUtil.listOf(packageName, action, Boolean.FALSE);
        }

        try {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            // A package without a launch intent gives a null intent. The resulting exception is
            // caught below and reported as false.
            if (!card.isEmpty()) {
                intent.setAction(card);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.log(0, "Failed launching package %s with action %s: %s", packageName, card, e);
            }

            return NumberUtil.listOf(packageName, action, Boolean.FALSE);
        }

        return NumberUtil.listOf(packageName, action, Boolean.TRUE);
    }

    /**
     * Implements CF.listAdd(list, items, [index]). The items are inserted into every list element
     * that shares the join. The insert position comes from the first instance, and an index
     * outside 0..size appends instead; e.g. with 5 items an index of 7 becomes 5.
     */
    public final List listAdd(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:a:on")) {
            return null;
        }

        ListComponent list = resolveListJoin(fn, args);
        if (list == null) {
            return null;
        }

        // Defaults to the end of the list, so items are appended when no index is given.
        int idx = list.getItems().size();
        if (args.size() == 3) {
            int requestedIndex = ((Number) args.get(2)).intValue();
            // An index equal to the size is allowed and also appends.
            if (requestedIndex >= 0 && requestedIndex <= idx) {
                idx = requestedIndex;
            }
        }

        Object val = args.get(1);
        if (!(val instanceof List)) {
            reportError(fn, "Invalid parameter 2: CF.listAdd() requires an array of objects to add");
            return null;
        }

        List items = (List) val;
        // Insertion stops at the first instance that rejects the items; earlier instances keep the
        // inserted items.
        for (Element2 el : gui.findElements((String) args.get(0))) {
            if (!((ListComponent) el).insertItems(items, idx)) {
                reportError(fn, "Failed adding items to list because some items are invalid");
                break;
            }
        }

        return null;
    }

    /**
     * Producer side of the script queue; any thread may call it, since the queue is locked and
     * handler messages are thread-safe. Before startup scripts are only queued. In RPC mode a
     * waiting consumer is notified; otherwise one MSG_EXEC_JS is posted per script, matching
     * flushScripts' one-at-a-time delivery.
     */
    public void evaluateScript(String js) {
        if (js == null || js.isEmpty()) {
            return;
        }

        synchronized (pendingScripts) {
            pendingScripts.add(js);

            // Scripts queued here before startup are drained by the MSG_EXEC_JS that
            // injectStartupScript posts.
            if (!startupDone) {
                // Wait until the startup script is evaluated before flushing the first scripts
                return;
            }

            // After destroy() the handler is null, so scripts may still be queued but nothing
            // flushes them.
            if (rpcEnabled) {
                pendingScripts.notify();
            } else if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_EXEC_JS));
            }
        }
    }

    /**
     * Implements CF.listContents(list, start, count). A count of 0 means "to the end": with 10
     * items, start 4 and count 0 give count 6 and items 4 to 9. The range is clipped to the item
     * count. Each entry maps item joins to {value, tokens}, names its subpage, and adds empty
     * placeholders for subpage joins that have no value.
     */
    public final List listContents(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:n:n")) {
            return null;
        }

        ListComponent list = resolveListJoin(fn, args);
        if (list == null) {
            return null;
        }

        List<ListItem> items = list.getItems();
        int itemCount = items.size();
        List<Object> r = new ArrayList<Object>(itemCount);

        int start = ((Number) args.get(1)).intValue();
        int count = ((Number) args.get(2)).intValue();
        // The count is derived before the sign check, so a start beyond the end with count 0 gives
        // a negative count and is reported as an error.
        if (count == 0) {
            count = itemCount - start;
        }
        if (start < 0 || count < 0) {
            reportError(fn, String.format("Invalid parameters: trying to get list contents with negative start index or count"));
            return NumberUtil.listOf();
        }

        // The same placeholder map is reused for every missing join in every item.
        PooledMap emptySubpage = PooledMap.ofPairs("", "value", new PooledMap(), "tokens");
        Map emptyTokens = new HashMap<>(0);

        // end is capped at the item count, so start + count past the list returns only the
        // existing items.
        for (int end = Math.min(itemCount, count + start); start < end; start++) {
            ListItem listItem = items.get(start);
            // Sized for the item's entries plus the "subpage" key.
            Map<String, Object> item = new PooledMap(listItem.getEntryCount() + 1);
            listItem.getPage();

            // Grab all values and tokens
            for (String itemJoin : listItem.getValues().keySet()) {
                Map tokens = listItem.getTokenMap(itemJoin);
                if (tokens == null) {
                    tokens = emptyTokens;
                }
                item.put(itemJoin, PooledMap.ofPairs(listItem.getValueOrEmpty(itemJoin), "value", tokens, "tokens"));
            }

            // List joins exist even if no value was assigned
            Subpage subpage = listItem.getPage();
            // Placeholder keys are the element's type letter followed by its join number, e.g. 's'
            // and 12 give "s12". They are added only when the item has no value under that key.
            if (subpage != null) {
                item.put("subpage", subpage.getSubpageName());
                for (Element2 el : subpage.getChildren()) {
                    String sub = String.format(null, "%c%d", new Object[] {
                            Character.valueOf(el.getType()), Integer.valueOf(el.getJoinNumber())
                    });
                    if (item.get(sub) == null) {
                        item.put(sub, emptySubpage);
                    }
                }
            } else {
                item.put("subpage", "");
            }

            r.add(item);
        }

        return NumberUtil.listOf(r);
    }

    /**
     * Queues callbacks for an event and returns whether any were queued. Global events use the
     * callback names in joinEvents and expect a null target. Other events pick the matchers in
     * joinWatchers that match the target. The argument list is JSON-encoded at most once.
     */
    public boolean fireEvent(EventType event, Object target, Object... args) {
        boolean fired = false;
        // Debug builds check that global events carry no target, and targeted events do.
        if (EventTypes.isGlobalEvent(event)) {
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(target == null);
            }

            List<String> callbacks = joinEvents.get(event);
            if (callbacks != null && !callbacks.isEmpty()) {
                String jsArgs = Strings.toJson(args, gui.getJsonMapper());
                Iterator<String> it = callbacks.iterator();
                while (it.hasNext()) {
                    evaluateScript(String.format(null, "%s.apply(null,%s)", new Object[] {
                            it.next(), jsArgs
                    }));
                }
                fired = true;
            }
        } else {
            if (DebugUtils.DEBUG) {
                DebugUtils.checkAssertion(target != null);
            }

            // Matchers compare the target as an object, so a device property watcher matches the
            // Integer property number.
            List<Matcher2> matchers = joinWatchers.get(event);
            if (matchers != null) {
                String jsArgs = null;
                for (Matcher2 m : matchers) {
                    if (m.matches(target)) {
                        if (jsArgs == null) {
                            jsArgs = Strings.toJson(args, gui.getJsonMapper());
                        }
                        evaluateScript(String.format(null, "%s.apply(null,%s)", new Object[] {
                                m.getName(), jsArgs
                        }));
                        fired = true;
                    }
                }
            }
        }
        return fired;
    }

    /**
     * Implements CF.listInfo(list). It returns [join, itemCount, scrollOffset, topIndex,
     * visibleCount] for a visible instance of the list when there is one. The join is checked by
     * resolveListJoin alone, without validateArgs.
     */
    public final List listInfo(FunctionCall fn, List args) {
        ListComponent list = resolveListJoin(fn, args);
        if (list == null) {
            return null;
        }

        // Prefer a visible instance of the list
        if (!list.visible) {
            // Falls back to the first visible instance among all elements with this join; if none
            // is visible, the first one found is kept.
            Iterator<Element2> it = gui.findElements((String) args.get(0)).iterator();
            while (it.hasNext()) {
                Element2 el = it.next();
                if (el.isVisible()) {
                    list = (ListComponent) el;
                    break;
                }
            }
        }

        // The join is echoed exactly as passed so the callback can tell which list answered.
        return NumberUtil.listOf(args.get(0), list.getItems().size(), list.getScrollOffset(), list.getTopIndex(),
                list.getVisibleCount());
    }

    public MonitorSocket getDebugListener() {
        return debugListener;
    }

    /**
     * Implements CF.listRemove(list, [start], [count]) by building an instruction string for the
     * list's join action. "x" clears the list and "a-bd" deletes items a to b. Example with 10
     * items: start 3 alone gives "3-9d", start 3 with count 4 gives "3-6d", and a start of 10 or
     * more does nothing.
     */
    public final List listRemove(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:on:on")) {
            return null;
        }

        ListComponent list = resolveListJoin(fn, args);
        if (list == null) {
            return null;
        }

        String instructions;

        // With no start argument the whole list is cleared.
        if (args.size() == 1) {
            // clear the whole list
            instructions = "x";
        } else {
            int start = ((Number) args.get(1)).intValue();
            int itemCount = list.getItems().size();

            // A start at or beyond the end removes nothing and reports no error.
            if (itemCount <= start) {
                return null;
            } else if (args.size() == 2) {
                // remove from start to the list end
                instructions = String.format(null, "%d-%dd", new Object[] {
                        Integer.valueOf(start), Integer.valueOf(itemCount - 1)
                });
            } else {
                // The count must be positive, and the end of the range is clipped to the last
                // item.
                int count = ((Number) args.get(2)).intValue();
                if (count <= 0) {
                    reportError(fn, "Invalid range: end of range shouldn't be less than start of range");
                    return null;
                }

                instructions = String.format(null, "%d-%dd", new Object[] {
                        Integer.valueOf(start), Integer.valueOf(Math.min(itemCount - 1, start + count - 1))
                });
            }
        }

        // Applied with fireEvent false, so removing items does not fire join change events.
        gui.applyJoinAction(PooledMap.ofPairs(args.get(0), "key", instructions, "value", Boolean.FALSE, "fireEvent"));

        return null;
    }

    /**
     * Implements CF.listScroll(list, start, direction, animate, [forceCount]) by sending a scroll
     * instruction through the list's join action.
     */
    public final List listScroll(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:n:n:n:on")) {
            return null;
        }

        if (resolveListJoin(fn, args) == null) {
            return null;
        }

        int start = NumberUtil.toInt(args.get(1));
        int dir = NumberUtil.toInt(args.get(2));
        // Booleans and numbers are both reduced to 0 or 1 for the instruction.
        int animate = NumberUtil.toBoolean(args.get(3)) ? 1 : 0;
        // forceCount is 1 only when a fifth argument is given and is non-zero.
        int forceCount = args.size() == 5 && NumberUtil.toInt(args.get(4)) != 0 ? 1 : 0;

        // Scroll parameters are separated by the ASCII record separator
        String notifyData = String.format(null, "s%c%d%c%d%c%d%c%d", new Object[] {
                Character.valueOf('\u001e'), Integer.valueOf(start), Character.valueOf('\u001e'), Integer.valueOf(dir),
                Character.valueOf('\u001e'), Integer.valueOf(animate), Character.valueOf('\u001e'), Integer.valueOf(forceCount)
        });
        // The value is "s" followed by start, direction, animate and forceCount, each preceded by
        // the ASCII record separator; e.g. start 5, direction 1, animate true gives s␞5␞1␞1␞0.
        gui.applyJoinAction(PooledMap.ofPairs(args.get(0), "key", notifyData, "value", Boolean.FALSE, "fireEvent"));

        return null;
    }

    /**
     * Queues the callback of every binding that matches the key event, with the key code and the
     * held time in milliseconds (event time minus down time). It returns true when no binding
     * matched or when some matching binding has mode 1; it returns false only when bindings
     * matched and none has mode 1.
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean matched = false;
        boolean stop = false;

        // Every matching binding fires, so a short and a long binding for the same key both run
        // once the longer time is reached.
        for (KeyBinding kb : keyBindings) {
            if (kb.matches(event)) {
                if (kb.mode == 1) {
                    stop = true;
                }

                // The held time is measured from the key-down time to this event, e.g. down at
                // 1000 and event at 1600 gives 600.
                Object[] jsArgs = {
                        keyCode, event.getEventTime() - event.getDownTime()
                };
                evaluateScript(String.format(null, "%s.apply(null,%s)", new Object[] {
                        kb.callback, Strings.toJson(jsArgs, gui.getJsonMapper())
                }));
                matched = true;
            }
        }

        // Example: one matching binding with mode 0 gives false, and adding a matching mode 1
        // binding makes it true.
        return !matched || stop;
    }

    /**
     * Implements CF.listUpdate(list, items). The updates are applied to every list element that
     * shares the join and stop at the first instance that rejects them.
     */
    public final List listUpdate(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S:a")) {
            return null;
        }

        if (resolveListJoin(fn, args) == null) {
            return null;
        }

        Object val = args.get(1);
        if (!(val instanceof List)) {
            reportError(fn, "Invalid parameter 1: CF.listUpdate() requires an array of objects to update");
            return null;
        }

        List items = (List) val;
        for (Element2 el : gui.findElements((String) args.get(0))) {
            // updateItems may report its own error through fn, so a generic message is added only
            // when none was set.
            if (!((ListComponent) el).updateItems(items, fn)) {
                if (!fn.hasError()) {
                    reportError(fn, "Failed updating list because some items are invalid");
                }
                break;
            }
        }

        return null;
    }

    /**
     * Tells whether any matcher for the event fits the element's join name or one of its tags. It
     * reads joinWatchers under its lock and returns false for a null element.
     */
    public boolean isElementWatched(EventType event, Element2 element) {
        if (element == null) {
            return false;
        }

        synchronized (joinWatchers) {
            List<Matcher2> matchers = joinWatchers.get(event);
            if (matchers == null || matchers.isEmpty()) {
                return false;
            }

            String join = element.getJoinName();
            for (Matcher2 m : matchers) {
                if (m.matches(join)) {
                    return true;
                }
            }

            // Tags are checked only after every matcher has failed on the join name.
            String[] tags = element.getTags();
            if (tags.length != 0) {
                for (Matcher2 m : matchers) {
                    for (String tag : tags) {
                        if (m.matches(tag)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * A null target asks whether any global callback is registered; otherwise it asks whether some
     * matcher fits the target string.
     */
    public boolean isEventWatched(EventType event, String target) {
        if (target == null) {
            synchronized (joinEvents) {
                List<String> callbacks = joinEvents.get(event);
                return callbacks != null && !callbacks.isEmpty();
            }
        }

        synchronized (joinWatchers) {
            List<Matcher2> matchers = joinWatchers.get(event);
            if (matchers == null || matchers.isEmpty()) {
                return false;
            }

            for (Matcher2 m : matchers) {
                if (m.matches(target)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final List loadGUI(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "s:d")) {
            return null;
        }

        // Only one GUI load can run at a time; a second request is refused at once.
        if (!gui.canLoadGui()) {
            reportError(fn, "Another GUI file load is already in progress");
            return null;
        }

        Map<String, Object> options = (Map<String, Object>) args.get(1);
        PooledMap translated = new PooledMap(options.size());

        // The first option with a wrong type reports an error and stops the chain, so nothing is
        // loaded.
        if (!(copyOption(fn, options, translated, "reloadGUI", "reloadGUI", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "reloadAssets", "reloadAssets", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "preloadAllAssets", "preload", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "buttonPressSound", "buttonPressSound", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "rememberLastGUI", "rememberLastPage", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "showPreloadStatus", "showCacheLoad", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "enableMultitasking", "allowBackgroundNetworking", Boolean.class, "boolean")
                && copyOption(fn, options, translated, "autoLockDelay", "autolockTimeout", Number.class, "number")
                && copyOption(fn, options, translated, "password", "gui_password", String.class, "string")
                && copyOption(fn, options, translated, "keepPersistentTokens", "keep_persistent_tokens", Boolean.class, "boolean"))) {
            return null;
        }

        String guiUrl = (String) args.get(0);
        String url = Uri.encode(Uri.decode(guiUrl), ":/");

        try {
            if (url.startsWith("cf://")) {
                if (url.length() == 5) {
                    reportError(fn, String.format("Invalid URL for CF.openURL(): %s", url));
                    return null;
                }

                url = url.substring(5);
            }

            // An empty URL reloads the configured GUI
            if (url.isEmpty()) {
                // An empty URL reloads the GUI saved in preferences, or "" when none is saved.
                url = gui.getPreferences().getString("gui_url", "");
            }

            // The translated options travel with the Uri under the "Settings" key.
            NotificationCenter.postNotification("openGuiURL", null, PooledMap.ofPairs(Uri.parse(url), "Uri", translated, "Settings"));
            return null;
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ex);
            }
            reportError(fn, String.format("URL for CF.openURL() is invalid: %s", url));
            return null;
        }
    }

    /**
     * Implements CF.localSocketWrite(namespace, path, message). It connects to an Android local
     * socket, writes the message, and closes the output stream. Only I/O errors are caught, and
     * they are reported through setError.
     */
    public final List localSocketWrite(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "n:s:s")) {
            return null;
        }

        // 0: abstract, 1: reserved, 2: filesystem namespace
        int socketNS = NumberUtil.toInt(args.get(0));
        // Namespace codes are 0, 1 and 2; any other value is rejected before connecting.
        if (socketNS != 0 && socketNS != 2 && socketNS != 1) {
            reportError(fn, "Socket namespace must be one of CF.LocalSocket.ABSTRACT, CF.LocalSocket.FS or CF.LocalSocket.RESERVED.");
            return null;
        }

        // 0 maps to ABSTRACT, 2 to FILESYSTEM and 1 to RESERVED.
        LocalSocketAddress.Namespace actualNS = socketNS == 0 ? LocalSocketAddress.Namespace.ABSTRACT : (socketNS == 2
                ? LocalSocketAddress.Namespace.FILESYSTEM
                : LocalSocketAddress.Namespace.RESERVED);

        String socketPath = (String) args.get(1);
        String message = (String) args.get(2);

        try {
            LocalSocket sock = new LocalSocket();
            sock.connect(new LocalSocketAddress(socketPath, actualNS));
            // String.getBytes() with no argument uses the platform default charset.
            sock.getOutputStream().write(message.getBytes());
            sock.getOutputStream().flush();
            sock.getOutputStream().close();
        } catch (IOException ie) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logSocket(0, "Failed sending message to localSocket %s (namespace=%d): %s", socketPath, socketNS,
                        ie.toString());
            }

            fn.setError("Failed writing to LocalSocket with error: " + ie.toString());
        }

        return null;
    }

    /**
     * Posted to the handler so that the WebView's pause calls run on the JS thread.
     */
    void pause() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Pausing all JavaScript processing");
        }

        if (handler != null) {
            handler.sendEmptyMessage(MessageHandler.MSG_PAUSE_JS);
        }
    }

    /**
     * Implements CF.log(level, message). The level and message go to the script logger only in
     * debug builds; nothing is returned.
     */
    public final List log(FunctionCall fn, List args) {
        if (validateArgs(fn, args, "n:s")) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logScript(((Number) args.get(0)).intValue(), (String) args.get(1));
            }
        }

        return null;
    }

    /**
     * Posted like pause(); timers are resumed before the WebView itself.
     */
    void resume() {
        if (DebugUtils.DEBUG) {
            DebugUtils.logger.log(0, "Resuming all JavaScript processing");
        }

        if (handler != null) {
            handler.sendEmptyMessage(MessageHandler.MSG_RESUME_JS);
        }
    }

    public final List openURL(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "S")) {
            return null;
        }

        if (!gui.canLoadGui()) {
            reportError(fn, "Another GUI file load is already in progress");
            return null;
        }

        String guiUrl = (String) args.get(0);
        // Unlike loadGUI, the URL is cleaned with UrlUtils.sanitizeUrl instead of being decoded
        // and re-encoded.
        String url = UrlUtils.sanitizeUrl(guiUrl);

        Uri uri;
        try {
            if (url.startsWith("cf://")) {
                if (url.length() == 5) {
                    reportError(fn, String.format("Invalid URL for CF.openURL(): %s", url));
                    return NumberUtil.listOf(guiUrl, Boolean.FALSE);
                }

                url = url.substring(5);
                NotificationCenter.postNotification("openGuiURL", null, PooledMap.ofPairs(Uri.parse(url), "Uri"));
                return null;
            }

            uri = Uri.parse(url);
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ex);
            }
            reportError(fn, String.format("URL for CF.openURL() is invalid: %s", url));
            return NumberUtil.listOf(guiUrl, Boolean.FALSE);
        }

        try {
            // The activity is started from a non-activity context, so NEW_TASK is set. A missing
            // handler app throws and ends in [url, false].
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            gui.getContext().startActivity(intent);
        } catch (Exception ex) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logException(ex);
            }

            return NumberUtil.listOf(guiUrl, Boolean.FALSE);
        }

        return NumberUtil.listOf(guiUrl, Boolean.TRUE);
    }

    /**
     * Implements CF.removeTag(joins, [tag]). Without a tag argument, each element loses a tag
     * equal to its own join name, e.g. removeTag("s1") removes tag "s1" from the elements with
     * join s1. With an array, processing stops at the first bad or unknown join.
     */
    public final List removeTag(FunctionCall fn, List args) {
        if (!validateArgs(fn, args, "Sa:Sn")) {
            return null;
        }

        String newRaw = null;
        // Only a second argument sets an explicit tag; otherwise each join name serves as its own
        // tag.
        if (args.size() != 1) {
            newRaw = (String) args.get(1);
        }

        if (args.get(0) instanceof List) {
            int i = 0;
            for (Object join : (List) (args.get(0))) {
                if (!(join instanceof String)) {
                    reportError(fn, String.format(null, "object at index %d in the list of joins is not a string", new Object[] {
                            Integer.valueOf(i)
                    }));
                    return null;
                }

                String key = (String) join;
                // newValue is worked out per join, because the fallback differs for each entry of
                // the array.
                String newValue = newRaw == null ? key : newRaw;
                if (!setJoinRaw(fn, key, newValue)) {
                    return null;
                }
                i++;
            }
        } else {
            String key = (String) args.get(0);
            String newValue = newRaw == null ? key : newRaw;
            setJoinRaw(fn, key, newValue);
        }

        return null;
    }

    /**
     * True on the handler's looper thread, and also whenever the handler is null (after
     * destroy()), so late callers run their work directly instead of posting it.
     */
    protected boolean isOnJsThread() {
        return handler == null || (Thread.currentThread() == handler.getLooper().getThread());
    }

    /**
     * One intercepted hardware key. It matches when the key code is equal and the key has been
     * held at least minDuration ms; mode 1 makes dispatchKeyEvent report the event as consumed.
     */
    private class KeyBinding {
        public final int keyCode;
        /**
         * Compared against the held time, event time minus down time, in milliseconds.
         */
        public final long minDuration;
        /**
         * Only mode 1 has an effect in dispatchKeyEvent; the other values only take part in
         * matchesArgs.
         */
        public final int mode;
        public final String callback;

        public KeyBinding(int keyCode, long minDuration, int mode, String callback) {
            this.keyCode = keyCode;
            this.minDuration = minDuration;
            this.mode = mode;
            this.callback = callback;
        }

        /**
         * Example: keyCode 4 with minDuration 500 matches a back key held 600 ms but not one held
         * 300 ms.
         */
        public boolean matches(KeyEvent event) {
            return event.getKeyCode() == this.keyCode && (event.getEventTime() - event.getDownTime()) >= this.minDuration;
        }

        /**
         * Compares the three numeric arguments of a CF.interceptHardwareKey call, which must
         * arrive as Integers.
         */
        public boolean matchesArgs(List args) {
            return ((Integer) args.get(0)).intValue() == this.keyCode && ((Integer) args.get(1)).intValue() == this.minDuration
                    && ((Integer) args.get(2)).intValue() == this.mode;
        }
    }

    /**
     * Finishes a CF.loadAsset download. It calls the callback with the content, or with no
     * arguments on failure, and stores the bytes in the assets cache for modes 2 and 3. finish()
     * always runs so the call leaves activeCalls.
     */
    private class AssetLoadCallback extends HttpCallback {
        private final boolean binary;
        private final int cacheMode;
        private final String cacheName;

        AssetLoadCallback(String fnName, Call caller, boolean isBinary, int mode, String filename) {
            super(fnName, caller);
            binary = isBinary;
            cacheMode = mode;
            cacheName = filename;
        }

        @Override
        public void onResponse(Call caller, Response response) throws IOException {
            // Non-2xx responses call the callback with an empty argument list, just like network
            // failures.
            if (isActive() && callback != null) {
                if (!response.isSuccessful()) {
                    String jsCode = String.format(null, "%s.apply(null,[]);", new Object[] {
                            callback
                    });
                    evaluateScript(jsCode);
                } else {
                    Project project = gui;
                    if (project == null) {
                        return;
                    }

                    String s = response.body().string();
                    String result = "";
                    if (s == null) {
                        s = "";
                    }

                    byte[] raw;
                    // A Content-Transfer-Encoding of base64 means the body is decoded to raw
                    // bytes. Any other body is passed on as text.
                    if (response.header("Content-Transfer-Encoding", "").equalsIgnoreCase("base64")) {
                        raw = Base64.decode(s, Base64.DEFAULT);
                        if (raw != null) {
                            // Binary mode builds the string with the platform default charset;
                            // text mode uses Strings.CHARSET.
                            result = binary ? new String(raw) : new String(raw, Strings.CHARSET);
                        }
                    } else {
                        raw = null;
                        result = s;
                    }

                    // Modes 2 and 3 cache the download under the original name: the decoded bytes
                    // when the body was base64, otherwise the text encoded with
                    // Strings.BINARY_CHARSET.
                    if (cacheMode == 2 || cacheMode == 3) {
                        byte[] toCache = raw == null ? result.getBytes(Strings.BINARY_CHARSET) : raw;
                        project.getAssetsCache().cacheData(cacheName, toCache);
                    }

                    String jsCode = String.format(null, "%s.apply(null,[%s]);", new Object[] {
                            callback, Strings.toJson(result, project.getJsonMapper())
                    });
                    evaluateScript(jsCode);
                }
            }
            // Runs on every path, including a destroyed bridge, so the call never stays in
            // activeCalls.
            finish();
        }

        @Override
        public void onFailure(Call caller, IOException ioex) {
            if (isActive()) {
                if (callback != null) {
                    String jsCode = String.format(null, "%s.apply(null,[]);", new Object[] {
                            callback
                    });
                    evaluateScript(jsCode);
                }
            }
            finish();
        }
    }

    /**
     * Delivers a CF.request response to its callback as (status, headers, body), or (0, {},
     * message) on failure. Constructing it registers the call in activeCalls; a call removed from
     * there, by cancel or by finish, never reports.
     */
    private class HttpCallback implements Callback {
        protected final String callback;
        final Call call;

        HttpCallback(String fnName, Call caller) {
            callback = fnName;
            call = caller;
            // Registration happens before enqueue, so even an immediate response finds the call
            // listed.
            synchronized (activeCalls) {
                activeCalls.add(caller);
            }
        }

        @Override
        public void onResponse(Call caller, Response response) throws IOException {
            // The call may have been canceled in the meantime
            if (!isActive()) {
                return;
            }

            // The call is removed before the body is read, so destroy() no longer cancels it while
            // the callback runs.
            finish();

            String content = "";
            // Non-2xx responses still report their status and headers, but with an empty body.
            if (response.isSuccessful()) {
                String body = response.body().string();
                if (body != null) {
                    content = body;
                }
            }

            Map<String, String> headers = collectHeaders(response);
            ObjectMapper jsonMapper = gui.getJsonMapper();
            // The status is sent as a number, and headers and body as JSON, e.g.
            // callback.apply(null,[404,{...},""]).
            String jsCode = String.format(null, "%s.apply(null,[%d,%s,%s]);", new Object[] {
                    callback, Integer.valueOf(response.code()), Strings.toJson(headers, jsonMapper),
                    Strings.toJson(content, jsonMapper)
            });
            evaluateScript(jsCode);
        }

        @Override
        public void onFailure(Call caller, IOException ioex) {
            // Failures report status 0, an empty header object and the exception's message.
            if (isActive() && callback != null) {
                String errorMessage = ioex.getLocalizedMessage();
                ObjectMapper jsonMapper = gui.getJsonMapper();
                String jsCode = String.format(null, "%s.apply(null,[%d,{},%s]);", new Object[] {
                        callback, Integer.valueOf(0), Strings.toJson(errorMessage, jsonMapper)
                });
                evaluateScript(jsCode);
            }
            finish();
        }

        /**
         * Flattens OkHttp's multimap to one string per header name. Several values are joined with
         * no separator, e.g. "a=1" and "b=2" become "a=1b=2".
         */
        Map<String, String> collectHeaders(Response response) {
            Map<String, List<String>> rawHeaders = response.headers().toMultimap();
            Map<String, String> stringHeaders = new HashMap<String, String>();

            for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
                String key = e.getKey();
                List<String> values = e.getValue();
                if (values.size() == 0) {
                    stringHeaders.put(key, "");
                } else if (values.size() == 1) {
                    stringHeaders.put(key, values.get(0));
                } else {
                    // Values are joined in the order OkHttp lists them.
                    StringBuilder sb = new StringBuilder(256);
                    for (String value : values) {
                        sb.append(value);
                    }
                    stringHeaders.put(key, sb.toString());
                }
            }

            return stringHeaders;
        }

        /**
         * False before the shared client exists or after the call has left activeCalls, e.g. once
         * destroy() has cleared the list.
         */
        boolean isActive() {
            return httpClient != null && activeCalls.contains(call);
        }

        /**
         * Removes the call under the same lock used by the constructor and destroy().
         */
        void finish() {
            if (call != null) {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
            }
        }
    }

    /**
     * Entry point for the commands sent from the JavaScript side.
     */
    private final class JsInterface {
        /**
         * Executes the jobs sent from the JavaScript side.
         *
         * @param pendingJobs a JSON array containing all the pending jobs
         */
        @JavascriptInterface
        public void execute(String pendingJobs) {
            // Called on the WebView's JavaScript bridge thread, not the UI thread. When the
            // project is enabled each call runs right here. Otherwise each is posted to
            // fallbackHandler to run later. Entries that are not arrays are ignored, and parse
            // errors are logged and swallowed.
            ObjectMapper jsonMapper = gui.getJsonMapper();
            try {
                // Read once per batch, so every call in the batch takes the same route.
                boolean immediate = gui.isEnabled();
                // The batch is a JSON array whose entries are themselves arrays; FunctionCall
                // decodes each entry.
                List calls = jsonMapper.readValue(pendingJobs, List.class);
                if (calls != null) {
                    for (Object entry : calls) {
                        if (entry instanceof List) {
                            FunctionCall call = new FunctionCall((List) entry);
                            if (immediate) {
                                executeCall(call, false);
                                continue;
                            }
                            // Posted calls keep their order because they share one handler queue.
                            fallbackHandler.sendMessage(fallbackHandler.obtainMessage(MessageHandler.MSG_EXEC_CALL, call));
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
            }
        }

        /**
         * RPC consumers pull scripts here, one per call, in FIFO order; null means the queue is
         * empty.
         */
        @JavascriptInterface
        public String fetchNextCommand() {
            try {
                synchronized (pendingScripts) {
                    if (pendingScripts.isEmpty()) {
                        return null;
                    }

                    // Removing under the queue lock keeps this in step with waitForScripts and
                    // evaluateScript.
                    return pendingScripts.remove(0);
                }
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.logException(e);
                }
                return null;
            }
        }

        /**
         * Lets page scripts write to the native console log; nothing is recorded outside debug
         * builds.
         */
        @JavascriptInterface
        public void internalLog(String message) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logConsole(0, "%s", message);
            }
        }
    }

    /**
     * Routes console output to the logger, shows alert() through the app's alert notification, and
     * triggers startup injection when the page has loaded.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (DebugUtils.DEBUG) {
                DebugUtils.logger.logConsole(0, "%s %s:%d: %s", consoleMessage.messageLevel().toString(), consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), consoleMessage.message());
            }

            // Returning true marks every console message as handled.
            return true;
        }

        /**
         * Alerts appear only when an activity is shown. Returning false otherwise lets the WebView
         * handle the alert itself.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
            DisplayController dc = gui.getDisplayController();
            if (dc == null || dc.getActivity() == null) {
                return false;
            }

            final Runnable onOK = new Runnable() {
                @Override
                public void run() {
                    jsResult.confirm();
                }
            };
            // The OK button confirms the JsResult, which lets the script blocked in alert()
            // continue.
            NotificationCenter.postNotification("PUSH_ALERT", null,
                    PooledMap.ofPairs(4, "type", message, "msg", "Alert", "title", android.R.string.ok, "positiveButton",
                            onOK, "positiveButtonRunnable", JsBridge.this, "source"));
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress can reach 100 more than once; startupDone and injectStartupScript's own
            // check make sure the startup script is injected only once.
            if (!startupDone && progress >= 100 && handler != null) {
                handler.sendEmptyMessage(MessageHandler.MSG_INJECT_STARTUP_SCRIPT);
            }
        }
    }

    /**
     * Serves the script files requested through the custom cache scheme from the file system.
     */
    private static class ResourceClient extends WebViewClient {
        /**
         * The per-setup custom scheme prefix that setupWebView generated.
         */
        private final String baseUrl;
        private final String rootFolder;

        /**
         * Without a folder, isInRootFolder always fails, so no file is ever served.
         */
        private ResourceClient(String initUrl) {
            this(initUrl, null);
        }

        /**
         * The folder is the cache folder holding the generated HTML and scripts.
         */
        private ResourceClient(String initUrl, String folder) {
            baseUrl = initUrl;
            rootFolder = folder;
        }

        /**
         * Compares canonical paths, so a "../" segment is resolved before the prefix test. Adding
         * a trailing separator keeps a sibling such as "/data/scripts2" from matching the root
         * "/data/scripts".
         */
        private boolean isInRootFolder(File file) throws IOException {
            if (rootFolder == null) {
                return false;
            }
            String root = new File(rootFolder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.startsWith(prefix);
        }

        /**
         * Uses the string-URL overload, which reaches the method for every resource the page
         * requests.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if ((url == null) || (!url.startsWith(baseUrl) && !url.startsWith("file://"))) {
                return null;
            }

            if (DebugUtils.DEBUG) {
                DebugUtils.logger.warn(0, "WebViewClient shouldInterceptRequest url=%s", Strings.describe(url));
            }

            try {
                String decodedUrl = URLDecoder.decode(url, "utf-8");
                String filePath = decodedUrl.substring(decodedUrl.indexOf('/') + 2);

                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.warn(1, "-> path=%s", Strings.describe(filePath));
                }

                File requested = new File(filePath);
                // Files outside the cache folder are not served here, and the request falls back
                // to the WebView's default handling.
                if (!isInRootFolder(requested)) {
                    return null;
                }

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(requested));
                // Anything not ending in ".html" is served as JavaScript, since that is all the
                // generated page loads.
                String mime = url.endsWith(".html") ? "text/html" : "text/javascript";
                return new WebResourceResponse(mime, "utf-8", in);
            } catch (Exception e) {
                if (DebugUtils.DEBUG) {
                    DebugUtils.logger.warn(0, "-> caught exception %s", e.toString());
                }
                return null;
            }
        }
    }

    /**
     * Runs queued bridge work on its looper thread. The same class serves as handler (the JS
     * thread) and fallbackHandler (the constructing thread), and each message kind maps to one
     * bridge method.
     */
    private final class MessageHandler extends Handler {
        /**
         * Message codes; they are internal to this class and only need to be distinct.
         */
        private static final int MSG_EXEC_CALL = 1;
        private static final int MSG_EXEC_CALL_IMMEDIATE = 2;
        private static final int MSG_EXEC_JS = 3;
        private static final int MSG_SET_PROPERTIES_AFTER = 4;
        private static final int MSG_DROP_FUNCTION_WRAPPER = 5;
        private static final int MSG_PAUSE_JS = 6;
        private static final int MSG_RESUME_JS = 7;
        private static final int MSG_SETUP_WEBVIEW = 8;
        private static final int MSG_INJECT_STARTUP_SCRIPT = 9;

        /**
         * Binds to an explicit looper; the bridge uses this with the main looper on API 21 and
         * above.
         */
        public MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Binds to the looper of the creating thread.
         */
        public MessageHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A deferred call from JsInterface.execute while the project was disabled.
                case MSG_EXEC_CALL: {
                    FunctionCall call = (FunctionCall) msg.obj;
                    executeCall(call, false);
                }
                    break;

                // An immediate call posted by postImmediateCall.
                case MSG_EXEC_CALL_IMMEDIATE: {
                    FunctionCall call = (FunctionCall) msg.obj;
                    executeCall(call, true);
                }
                    break;

                // One flush step; flushScripts reposts this message while scripts remain and
                // startup is complete.
                case MSG_EXEC_JS: {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.checkAssertion(isOnJsThread());
                    }
                    flushScripts();
                }
                    break;

                // A setProperties retry waiting for the pending animation. It re-enters the same
                // check and may post itself again.
                case MSG_SET_PROPERTIES_AFTER: {
                    Pair params = (Pair) msg.obj;
                    setProperties((FunctionCall) params.first, (List) params.second);
                }
                    break;

                case MSG_DROP_FUNCTION_WRAPPER: {
                    dropFunctionWrapper((String) msg.obj);
                }
                    break;

                // Pauses the WebView and all its JavaScript timers.
                case MSG_PAUSE_JS: {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.checkAssertion(isOnJsThread());
                    }

                    if (webView != null) {
                        webView.onPause();
                        webView.pauseTimers();
                    }
                }
                    break;

                // Timers are resumed before the WebView so scheduled work can continue as soon as
                // it is active.
                case MSG_RESUME_JS: {
                    if (DebugUtils.DEBUG) {
                        DebugUtils.checkAssertion(isOnJsThread());
                    }

                    if (webView != null) {
                        webView.resumeTimers();
                        webView.onResume();
                    }
                }
                    break;

                // A setupWebView request from another thread, now running on this looper.
                case MSG_SETUP_WEBVIEW: {
                    setupWebView();
                }
                    break;

                // Startup injection; it is ignored after the first run.
                case MSG_INJECT_STARTUP_SCRIPT: {
                    injectStartupScript();
                }
                    break;

                default:
                    break;
            }
        }
    }
}
