/*
 * Android bound service that loads GUI projects on its own background looper thread and exposes
 * the loaded project to a remote debugger or RPC client through an embedded HTTP server. Intents
 * reach handleIntent on that thread through setActivity or dispatchIntent, and it either flips a
 * page, reapplies settings to the current project, or builds a next project and starts loading it.
 * Load success or failure comes back as NotificationCenter notifications; success runs
 * runStartupSequence, which swaps the new project in as current, starts the debugger or RPC
 * server, loads scripts and assets, and ends in finishLoad. currentProject, nextProject,
 * loadingProject and displayController are shared between the service thread, UI-thread runnables
 * and the HTTP callbacks.
 */
package com.braririx.iviewercore;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.braririx.iviewercore.animation.AlertQueue;
import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.assets.CacheManager;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.monitor.CommandSocket;
import com.braririx.iviewercore.monitor.HttpServer;
import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.monitor.SessionHandler;
import com.braririx.iviewercore.network.NetRemoteSystem;
import com.braririx.iviewercore.network.NetworkStatusMonitor;
import com.braririx.iviewercore.network.RemoteAddress;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.DeviceUtils;
import com.braririx.iviewercore.util.DevicePropertiesMonitor;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.checkAssertion;
import static com.braririx.iviewercore.DebugUtils.logger;
import static com.braririx.iviewercore.util.Strings.describe;

/**
 * This service manages GUI file parsing, as well as the communication with connected systems.
 */
public class ProjectService extends Service implements HttpServer.RouteHandler, HttpServer.SignalHandler, PropertyChangeListener {

    /**
     * Returned from onBind so a client in the same process can cast the IBinder and call
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public ProjectService getService() {
            return ProjectService.this;
        }
    }

    /**
     * Bound to the looper created in onCreate, so every message it receives is handled on the
     * background service thread, one at a time and in the order sent.
     */
    public final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Execute in this thread
            switch (msg.what) {

                // Intents queued by dispatchIntent from another thread are handled here, on the
                // service thread.
                case MSG_ADVENT_INTENT:
                    handleIntent((Intent) msg.obj);
                    break;

                case MSG_ADVENT_APP_PAUSE:
                    // Pause carries no payload; observers only learn that this service is the
                    // sender.
                    NotificationCenter.postNotification("applicationPause", ProjectService.this, null);
                    break;

                case MSG_ADVENT_APP_RESUME:
                    // msg.obj is the elapsed pause time in milliseconds from onApplicationResumed,
                    // handed to observers under the key suspendMillis.
                    PooledMap notificationMap = PooledMap.ofPairs(msg.obj, "suspendMillis");
                    NotificationCenter.postNotification("applicationResume", ProjectService.this, notificationMap);
                    break;

                default:
                    // Unknown message codes fall through to the base Handler.
                    super.handleMessage(msg);
            }

        }
    }

    // Constants used to identify messages advent to the service
    public static final int MSG_ADVENT_INTENT = 1;
    public static final int MSG_ADVENT_APP_PAUSE = 2;
    public static final int MSG_ADVENT_APP_RESUME = 3;

    /**
     * True from the moment handleIntent starts creating nextProject until a load notification or a
     * creation failure clears it; the DEBUG assertions in the load observers check it.
     */
    private boolean loadingProject;
    /**
     * Project being loaded but not yet shown; a newer load intent unregisters its listeners, tears
     * it down and replaces it.
     */
    private Project nextProject;
    /**
     * Project whose startup sequence has run; page flips, HTTP routing, signals and socket
     * sessions all work against it.
     */
    private Project currentProject;
    /**
     * Set in onCreate and nulled in onDestroy; the pause and resume paths catch the
     * NullPointerException that sending through it raises after that.
     */
    private ServiceHandler handler;
    /**
     * Looper of the background HandlerThread; dispatchIntent compares the calling thread with its
     * thread, and setActivity hands it to NotificationCenter when no activity is attached.
     */
    private Looper looper;

    /**
     * Held weakly so the service does not keep a finished activity reachable; null means no
     * activity has been attached or it was detached.
     */
    private WeakReference<ViewerActivityBase> activityRef;
    private final IBinder binder = new LocalBinder();

    /**
     * Queue of alerts shown on the attached activity; load-failure alerts and the debugger wait
     * dialog both go through it.
     */
    private final AlertQueue dialogManager = new AlertQueue();

    /**
     * Created on the UI thread at the end of runStartupSequence and released there before the next
     * project becomes current.
     */
    private DisplayController displayController;

    /**
     * Set by onApplicationPaused and cleared by onApplicationResumed, which only acts while it is
     * true.
     */
    private boolean applicationPaused;
    /**
     * Wall-clock time of the last pause in milliseconds; reset to 0 once the resume message has
     * been sent.
     */
    private long pausedAtMillis;
    /**
     * Created lazily on the first load and shared by every later project; unregistered in
     * onDestroy.
     */
    private DevicePropertiesMonitor propertiesMonitor;

    /**
     * Holds either the remote debugger or the RPC signalling server, one at a time;
     * package-private so ScriptsLoadedListener can test whether the debugger is running.
     */
    HttpServer remoteServer;

    //**********************************************************************************************

    public ProjectService() {
    }

    //**********************************************************************************************

    private int startServer(int port, File docRoot, String mode) {
        // Returns the port the new HttpServer listens on, or -1 if a non-IO exception escapes.
        // With port 0 it scans upward from 49199, skipping ports findFreePort reports as a
        // system's source port and moving on after each IOException; e.g. if 49199 is a system's
        // source port and 49200 fails to bind, the server ends on 49201.
        int serverPort;
        try {
            if (port == 0) {
                // find the first available port starting at 49199
                serverPort = 49199;
                // The scan has no upper bound: it ends only when a bind succeeds or an exception
                // other than IOException reaches the outer catch.
                while (true) {
                    serverPort = findFreePort(serverPort);
                    try {
                        remoteServer = new HttpServer(serverPort, docRoot, this, this);
                        break;
                    } catch (IOException e) {
                        if (DEBUG)
                            logger.log(0, "Can't use port %d for remote debugging");
                    }

                    // Try the next one
                    serverPort += 1;
                }
            } else {
                // A requested port that fails to bind is not fatal; the recursive call restarts
                // with the scan from 49199.
                try {
                    remoteServer = new HttpServer(port, docRoot, this, this);
                } catch (IOException e) {
                    if (DEBUG)
                        logger.log(0, "Can't use port %d for remote debugging");

                    // fall back to the first available port
                    return startServer(0, docRoot, mode);
                }
            }

            if (DEBUG)
                logger.log(0, "Ready to accept %s connection at %s", mode, remoteServer.getAddress());

            // The port is read back from the server, which is the scanned value when port was 0.
            return remoteServer.getPort();

        } catch (Exception ex) {
            if (DEBUG) {
                logger.logException(ex);
            }
        }

        // Reached only after the outer catch swallowed an exception; callers treat -1 as no server
        // running.
        return -1;
    }

    //**********************************************************************************************

    int startRpcServer() {
        // Returns the port of whatever server already runs, debugger or RPC, instead of starting a
        // second one; DEBUG builds assert that none is running yet.
        if (DEBUG) {
            logger.log(0, "Starting RPC signalling Server");
            DebugUtils.checkAssertion(remoteServer == null);
        }
        if (remoteServer != null)
            return remoteServer.getPort();

        // Always uses the port scan from 49199 and no document root.
        return startServer(0, null, "RPC signalling server");
    }

    //**********************************************************************************************

    private int startRemoteDebugger(int port) {
        // Unpacks the bundled debugger ZIP resource into the cache root and starts the HTTP server
        // over it, returning the bound port or -1; an existing server's port is returned
        // unchanged.
        if (DEBUG) {
            logger.log(0, "Starting Remote Debugging Server");
            checkAssertion(remoteServer == null);
        }
        if (remoteServer != null) {
            return remoteServer.getPort();
        }

        try {
            CacheManager cacheManager = CacheManager.getInstance();
            File debuggerFolder = new File(cacheManager.getCacheRoot(), "debugger");
            // Any earlier copy is deleted first so the extracted files match the bundled resource;
            // if deletion leaves the folder in place, extraction is skipped and the old files are
            // served.
            if (debuggerFolder.exists()) {
                DeviceUtils.deleteRecursively(debuggerFolder);
            }

            if (!debuggerFolder.exists()) {    // extract contents of ZIP file
                InputStream zipFileIn = getApplicationContext().getResources().openRawResource(MenuRes.debugger);

                // Entries are written relative to the cache root, not to debuggerFolder, while the
                // existence check above and routeForURI both look under cacheRoot/debugger.
                String destDirPath = cacheManager.getCacheRoot().getAbsolutePath();

                ZipInputStream zin = null;
                try {
                    zin = new ZipInputStream(new BufferedInputStream(zipFileIn));

                    ZipEntry ze = null;
                    // One 32767-byte copy buffer is reused for every entry.
                    byte[] buffer = new byte[32767];
                    boolean directoryCreationFailure = false;
                    // A directory that cannot be created ends the loop without an error return;
                    // files already written stay and the server still starts.
                    while (!directoryCreationFailure && (ze = zin.getNextEntry()) != null) {

                        String zipEntryName = ze.getName();
                        // Entries under __MACOSX/ are neither written nor counted.
                        if (zipEntryName.startsWith("__MACOSX/")) {
                            // skip archive metadata entries
                            continue;
                        }

                        String outEntryPath = Strings.joinPath(destDirPath, zipEntryName);

                        if (DEBUG) {
                            logger.log(1, "Unzip: %s to %s", zipEntryName, outEntryPath);
                        }

                        if (!ze.isDirectory()) {
                            // Entries are written in archive order, so a file whose parent
                            // directory does not yet exist makes this constructor throw, which the
                            // IOException catch turns into -1.
                            FileOutputStream fout = new FileOutputStream(outEntryPath);

                            int bytesRead;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so each entry gets its own copy loop.
                            while ((bytesRead = zin.read(buffer)) != -1) {
                                fout.write(buffer, 0, bytesRead);
                            }
                            fout.close();
                        } else {
                            if (!(new File(outEntryPath)).mkdir()) {
                                directoryCreationFailure = true;
                                if (DebugUtils.DEBUG)
                                    DebugUtils.logger.log(1, "-> creating directory failed");
                            }
                        }
                        zin.closeEntry();
                    }
                } catch (IOException e) {
                    if (DEBUG)
                        logger.logException(e);
                    // An IO error returns -1 before any server starts; the finally block still
                    // closes the stream.
                    return -1;
                } finally {
                    if (zin != null) {
                        try {
                            zin.close();
                        } catch (Exception e) {
                            if (DEBUG)
                                logger.logException(e);
                        }
                    }
                }
            }

            // A requested port that a system endpoint uses as its source port is dropped for the
            // scan, and the user is told through a PUSH_ALERT notification of type 2.
            if (port != 0) {
                if (findFreePort(port) != port) {
                    port = 0;
                    NotificationCenter.postNotification("PUSH_ALERT", null, PooledMap.ofPairs(
                            2, "type",
                            StringRes.debugger_port_in_use_title, "title",
                            StringRes.debugger_port_in_use_message, "msg"));
                }
            }

            // The document root is the whole cache root; routeForURI maps each request to a path
            // inside it.
            return startServer(port, cacheManager.getCacheRoot(), "Remote Debugger");

        } catch (Exception ex) {
            if (DEBUG) {
                logger.logException(ex);
            }
        }

        return -1;
    }

    //**********************************************************************************************

    private static boolean hasSameGUI(PooledMap newSettings, PooledMap existingSettings) {
        // True when both maps describe the same GUI, so handleIntent can just apply settings. URL,
        // password, discard_caches, remoteDebugging and remoteDebuggingPort must match exactly;
        // reloadAssets and reloadGUI only count when true in the second map, e.g. second false
        // always matches, second true needs the first true as well.
        return newSettings.getStringOrDefault("gui_url", "").equals(existingSettings.getStringOrDefault("gui_url", ""))
                && newSettings.getStringOrDefault("gui_password", "").equals(existingSettings.getStringOrDefault("gui_password", ""))
                && newSettings.getBoolean("discard_caches") == existingSettings.getBoolean("discard_caches")
                && (!existingSettings.getBoolean("reloadAssets") || newSettings.getBoolean("reloadAssets") == existingSettings.getBoolean("reloadAssets"))
                && (!existingSettings.getBoolean("reloadGUI") || newSettings.getBoolean("reloadGUI") == existingSettings.getBoolean("reloadGUI"))
                && newSettings.getBoolean("remoteDebugging") == existingSettings.getBoolean("remoteDebugging")
                && newSettings.getIntOrDefault("remoteDebuggingPort", 0) == existingSettings.getIntOrDefault("remoteDebuggingPort", 0);
    }

    //**********************************************************************************************

    private void refreshDisplay() {
        // Restarts the display on the UI thread and does nothing when no activity is attached;
        // displayController is read when the runnable runs, not when it is posted.
        ViewerActivityBase activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (displayController != null) {
                        displayController.reset();
                        displayController.start();
                    }
                }
            });
        }
    }

    //**********************************************************************************************

    private void handleIntent(Intent advent) {
        // Runs on the service thread. An intent of type "vnd.braririx/page" only flips the
        // page, using its action as the page name. Every other intent requests a GUI load.
        if (DEBUG) {
            // Load intents are expected to carry data and extras, since both are dereferenced
            // without checks further down.
            logger.log(0, "Processing intent %s", advent.toString());
        }


        // check if this is a page flip intent
        String type = advent.getType();
        if (type != null && type.equals("vnd.braririx/page")) {
            if (currentProject != null) {
                String pageFlip = advent.getAction();
                if (DEBUG) {
                    logger.log(0, "Received PAGE_FLIP intent. Flipping to page: %s", pageFlip);
                }

                if (displayController != null) {
                    if (DEBUG) {
                        logger.log(1, "-> performing a page flip on current display controller");
                    }
                    // With a display running the flip is immediate; otherwise the name becomes the
                    // start page used when the display is next created.
                    displayController.flipToPage(pageFlip);
                } else {
                    if (DEBUG) {
                        logger.log(1, "-> no current display controller, setting page %s as start page", pageFlip);
                    }
                    currentProject.setStartPage(pageFlip);
                }
            } else {
                if (DEBUG) {
                    logger.log(1, "Received PAGE FLIP intent, but no current project open");
                }
            }

            return;
        }


        // clear next project since we are flipping to a new one
        if (nextProject != null) {
            // A load still in flight is abandoned: its listeners are removed first so its later
            // success or failure notification runs no service code.
            unregisterLoadListeners(nextProject);
            nextProject.teardown();
            nextProject = null;
        }

        Bundle extras = advent.getExtras();
        // The fragment names the start page; e.g. a location of panel.gui#Main yields page Main
        // and, after stripping, a gui_url of panel.gui.
        String pageFlip = advent.getData().getFragment();
        String locationURLString = advent.getData().toString();
        // decode %-encoded characters in the location
        locationURLString = Uri.decode(locationURLString);
        // strip off the fragment
        int hashIndex = locationURLString.indexOf('#');
        // Stripping happens after decoding, so an encoded %23 in the location also ends the URL
        // here.
        if (hashIndex != -1) {
            locationURLString = locationURLString.substring(0, hashIndex);
        }
        // An empty location or one starting with res: is treated as embedded, which turns off
        // caching and reloads below and skips the remembered-GUI logic.
        boolean embedded = locationURLString.isEmpty() || locationURLString.startsWith("res:");

        // Settings come from the guiSettings bundle in the extras; the stripped location always
        // overrides any gui_url inside it.
        PooledMap newSettings = new PooledMap(extras.getBundle("guiSettings"));

        newSettings.put("gui_url", locationURLString);

        if (DEBUG) {
            StringBuilder sb = new StringBuilder(512);
            sb.append("GUI settings:\n");
            for (String key : newSettings.keySet()) {
                sb.append(String.format("%s: %s\n", key, describe(newSettings.get(key))));
            }
            logger.log(1, sb.toString());
        }

        // A reload request is honoured only for non-embedded GUIs; switching to a different GUI
        // forces it on below.
        boolean doGuiReload = newSettings.getBoolean("reloadGUI") && !embedded;

        if (embedded) {
            // don't allow caching for embedded guis
            newSettings.put("reloadGUI", false);
            newSettings.put("reloadAssets", false);
            newSettings.put("showCacheLoad", false);
        }

        // if we have a current project, setup project switch, otherwise we force a GUI reload
        if (currentProject != null) {
            // forceLoad in the extras bypasses the same-GUI shortcut; hasSameGUI receives the
            // current project's settings as its first argument and the intent's as its second.
            boolean forceGuiLoad = extras.getBoolean("forceLoad", false);

            // we have a current project, see if this intent matches the current project
            if (!forceGuiLoad && hasSameGUI(currentProject.getSettings(), newSettings)) {
                // load of same GUI, so just apply the changed settings
                currentProject.applySettings(newSettings);
                // The settings were applied to the running project, so the display is restarted to
                // show them and no new project is built.
                refreshDisplay();
                return;
            } else {
                // deactivate the current project while the new one loads
                currentProject.setActive(false);

                // load of different GUI, so force GUI reload
                doGuiReload = true;
            }
        }

        // Only a non-embedded load without a reload may be redirected to the GUI remembered from
        // the last run.
        if (!embedded && !doGuiReload) {
            String lastGUILocation = newSettings.getString("lastGUIURL");
            String lastStartupURL = newSettings.getStringOrDefault("lastStartupURL", "").trim();

            boolean lastStartupEmbedded = lastStartupURL.isEmpty() || lastStartupURL.startsWith("res:");
            // embedded is always false inside this block, so the startup URL counts as changed
            // when the previous one was embedded or differs ignoring case; e.g. a stored Panel.gui
            // and a requested panel.gui count as unchanged.
            boolean changedStartupURLString = !embedded && (lastStartupEmbedded || !lastStartupURL.equalsIgnoreCase(locationURLString));

            if (DEBUG) {
                logger.info(0, "-> lastGUILocation=%s lastStartupURL=%s changedStartupURL=%b rememberLastPage=%b",
                        lastGUILocation, lastStartupURL, changedStartupURLString, newSettings.getBoolean("rememberLastPage"));
            }

            // The URL this launch started with, kept by runStartupSequence
            newSettings.put("lastStartupURL", locationURLString);

            // if the startup URL has changed, don't try and load the last successful GUI
            // if the 'Remember Last Page' option is on - we will use the last successfully loaded gui file
            if (!changedStartupURLString && (newSettings.getBoolean("rememberLastPage") || locationURLString.isEmpty()) && !lastGUILocation.isEmpty()) {
                // Reached when the startup URL is unchanged, a remembered GUI exists, and either
                // rememberLastPage is on or no URL was given.
                if (DEBUG) {
                    logger.info(1, "-> 'Remember Last Page' preference is true, will attempt to load from last gui file URL : %s", lastGUILocation);
                }

                // The remembered GUI is opened from cache, without reloading the GUI or its
                // assets.
                newSettings.put("reloadGUI", false);
                newSettings.put("reloadAssets", false);
                // The last GUI shown, at the page that was on screen (its #fragment)
                hashIndex = lastGUILocation.indexOf('#');
                // e.g. a remembered x.gui#Setup loads x.gui with start page Setup; without a # the
                // page from the intent is replaced by null.
                locationURLString = hashIndex == -1 ? lastGUILocation : lastGUILocation.substring(0, hashIndex);
                pageFlip = hashIndex == -1 ? null : lastGUILocation.substring(hashIndex + 1);
                newSettings.put("gui_url", locationURLString);
            }
        }

        if (doGuiReload) {
            // a GUI reload was requested, make sure we set reloadAssets as well
            newSettings.put("reloadGUI", true);
            // Assets are always reloaded together with the GUI.
            newSettings.put("reloadAssets", true);
        }

        // create the new project to be loaded
        loadingProject = true;
        // loadingProject is set before the project is built so the load observers' assertions hold
        // however early they fire.
        try {
            if (propertiesMonitor == null) {
                // Built once with the service handler and reused by every later project.
                propertiesMonitor = new DevicePropertiesMonitor(getApplicationContext(), handler);
            }

            nextProject = new Project(getApplicationContext(), newSettings, propertiesMonitor);
            // An absent or empty page leaves the project's own start page.
            if (pageFlip != null && !pageFlip.isEmpty()) {
                nextProject.setStartPage(pageFlip);
            }

            // Listeners are registered before loadGui starts, so the success or failure
            // notification always finds an observer.
            registerLoadListeners(nextProject);

            nextProject.loadGui();

        } catch (Exception e) {
            if (DEBUG) {
                logger.logException(e);
            }

            // couldn't create or start loading the project
            nextProject = null;
            // Any exception while creating or starting the project rolls back: no next project,
            // loading cleared, and the previous project is active again.
            loadingProject = false;

            // reactivate the current project
            if (currentProject != null) {
                currentProject.setActive(true);
            }
        }
    }

    //**********************************************************************************************

    final void finishLoad(final Project project) {
        // see if we have a token defined for gui ready
        String guiReadyToken = project.getTokenValue("complete");
        // A non-empty complete token is recorded as name=milliseconds since start, e.g. token
        // ready after 2500 ms gives ready=2500; the null Locale keeps the digits unlocalized.
        if (!guiReadyToken.isEmpty()) {
            // there was a token defined to set when the GUI was ready... so set it
            String token = String.format((Locale) null, "%s=%d", guiReadyToken, project.getTimeSinceStart());
            project.recordLoadMarker(project.getBaseUrl(), token);
        }
        // Preload is marked complete even when preloading is disabled; only the PreloadingComplete
        // script event depends on isPreloadingEnabled.
        project.setPreloadComplete(true);
        if (project.isPreloadingEnabled()) {
            JsBridge bridge = project.getJsBridge();
            // Projects without a script bridge get no event.
            if (bridge != null) {
                bridge.fireEvent(EventTypes.EventType.PreloadingComplete, null);
            }
        }
    }

    //**********************************************************************************************

    private void unregisterLoadListeners(Project project) {
        // Removes both observers that registerLoadListeners added for this project, keyed by this
        // service and the project.
        NotificationCenter.removeObserverPair("guiLoadingFailed", this, project);
        NotificationCenter.removeObserverPair("guiLoadingSucceeded", this, project);
    }

    private void registerLoadListeners(final Project project) {
        // Both observers are one-shot: whichever runs first unregisters both, so each project's
        // load outcome is handled once.
        if (DEBUG) {
            logger.log(0, "Registering for project load notifications, project=%s", project.toString());
        }
        NotificationCenter.addObserver("guiLoadingFailed", project, this, new NotificationRunnable() {
            @Override
            public void run() {
                // The project is taken from the payload, not from the notification sender.
                Project sender = (Project) getNotification().getPayload();
                if (DEBUG) {
                    DebugUtils.checkAssertion(loadingProject);
                    logger.log(0, "Service received GUI_LOADING_FAILED for %s", sender.toString());
                }

                // Same rollback as handleIntent's own failure path: loading cleared and the
                // previous project reactivated.
                loadingProject = false;

                // reactivate the current project
                if (currentProject != null) {
                    currentProject.setActive(true);
                }

                nextProject = null;

                unregisterLoadListeners(sender);

                // Without an error in userInfo only the state is reset and no alert is shown.
                Throwable e = (Throwable) getNotification().getUserInfo().get("error");
                if (e != null) {
                	String msg = e.getLocalizedMessage();
                	if (msg == null) {
                		msg = e.getMessage();
                	}
                	Throwable current = e;
					// Walks the cause chain to the first non-null message, stopping at a missing
					// or self-referencing cause; e.g. an outer exception with no message whose
					// cause says timeout yields timeout.
					while (msg == null) {
	                	Throwable cause = current.getCause();
						if (cause == null || cause == current) {
							break;
						}
						current = cause;
	                	msg = current.getLocalizedMessage();
	                	if (msg == null) {
	                		msg = current.getMessage();
	                	}
					}
                	if (msg == null) {
                		// Last resort when no exception in the chain has a message: the simple
                		// class name, e.g. IOException.
                		msg = e.getClass().getSimpleName();
                	}

                    if (DEBUG) {
                        logger.info(0, "projectLoad FAILED with error: %s", msg);
                    }

                    String urlString = sender.getGuiUrl();

                    // The localized template takes the GUI URL first and the error message second.
                    msg = String.format(getApplicationContext().getString(StringRes.gui_loading_failed), urlString, msg);

                    Runnable gotoSettings = new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.postNotification("openSettings", null, null);
                        }
                    };
                    // With a URL the alert offers Retry, which reopens that URL through
                    // openGuiURL, plus Settings; without one only Settings is offered.
                    if (urlString != null) {
                        final String finalUrlString = urlString;
                        Runnable gotoGuiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.postNotification("openGuiURL", null, PooledMap.ofPairs(Uri.parse(finalUrlString), "Uri"));
                            }
                        };

                        PooledMap alertDialog = PooledMap.ofPairs(
                                1, "type",
                                StringRes.gui_loading_failed_title, "title",
                                msg, "msg",
                                this, "source",
                                StringRes.gui_loading_retry, "positiveButton", gotoGuiRunnable, "positiveButtonRunnable",
                                StringRes.gui_loading_settings, "negativeButton", gotoSettings, "negativeButtonRunnable");
                        dialogManager.enqueue(alertDialog);
                    } else {
                        PooledMap messageMap = PooledMap.ofPairs(
                                1, "type",
                                StringRes.gui_loading_failed_title, "title",
                                msg, "msg",
                                this, "source",
                                StringRes.gui_loading_settings, "positiveButton", gotoSettings, "positiveButtonRunnable");
                        dialogManager.enqueue(messageMap);
                    }
                }
                nextProject = null;
            }
        });

        // On success the project is not yet current; runStartupSequence makes it so.
        NotificationCenter.addObserver("guiLoadingSucceeded", project, this, new NotificationRunnable() {
            @Override
            public void run() {
                final Project project = (Project) getNotification().getPayload();
                if (DEBUG) {
                    checkAssertion(loadingProject);
                }
                // Loading state is cleared before the startup sequence so a new intent arriving
                // meanwhile starts a fresh load.
                loadingProject = false;
                nextProject = null;
                if (DEBUG) {
                    logger.log(0, "Service received GUI_LOADING_SUCCEEDED for %s", project.toString());
                }
                unregisterLoadListeners(project);


                // The startup sequence runs on the UI thread when an activity is attached,
                // otherwise directly on the thread that delivered the notification.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runStartupSequence(project);
                        }
                    });
                } else {
                    runStartupSequence(project);
                }
            }
        });
    }

    //**********************************************************************************************

    final void showRemoteDebuggerDialog(final Project project) {
        // Shows a waiting dialog with this device's address and the debugger port until a
        // remoteDebuggerConnected notification dismisses it; nothing is shown while the network is
        // down. Cancelling continues the load without the debugger.
        if (DEBUG) {
            checkAssertion(remoteServer != null);
        }

        // pop up a dialog telling user to launch the Remote Debugger w/ project IP here
        Runnable dialogCancelled = new Runnable() {
            @Override
            public void run() {
                // Order matters: the connect observer is dropped and the debugger stopped before
                // startRpcServer, which would otherwise return the debugger's port instead of
                // starting a new server.
                NotificationCenter.removeObserversByName("remoteDebuggerConnected", ProjectService.this);
                stopRemoteServer();

                // continue loading without the remote debugger
                Project proj = getCurrentProject();
                if (proj != null) {
                    int port = startRpcServer();
                    // false loads the project without the debugger, passing the new RPC server
                    // port.
                    proj.loadProjectAsync(false, port);
                }
            }
        };

        NetworkStatusMonitor nsm = NetworkStatusMonitor.getInstance();
        if (nsm.isConnected()) {
            PooledMap status = nsm.getStatusCopy();
            // The IPv4 address is preferred; the IPv6 one is used only when no IPv4 address is
            // reported.
            String ipAddress = status.getStringOrDefault("ipv4address", "");
            if (ipAddress.isEmpty()) {
                ipAddress = status.getStringOrDefault("ipv6address", "");
            }
            if (DEBUG) {
                checkAssertion(!ipAddress.isEmpty());
            }
            PooledMap messageMap = PooledMap.ofPairs(
                    0, "type",
                    this, "source",
                    StringRes.waiting_for_remote_debugger_title, "title",
                    String.format(getString(StringRes.waiting_for_remote_debugger), ipAddress, remoteServer.getPort()), "msg",
                    StringRes.run_without_debugger, "negativeButton", dialogCancelled, "negativeButtonRunnable");
            // The returned id lets the connect observer dismiss exactly this alert.
            final int alertId = dialogManager.enqueue(messageMap);

            final NotificationRunnable observer = new NotificationRunnable() {

                @Override
                public void run() {
                    // Runs once: it removes its own registration, then dismisses the waiting
                    // dialog.
                    NotificationCenter.removeObserversByName("remoteDebuggerConnected", ProjectService.this);
                    dialogManager.removeAlertById(alertId);
                }
            };
            // Registered with a null sender argument, unlike the project-bound load observers.
            NotificationCenter.addObserver("remoteDebuggerConnected", null, this, observer);
        }

    }

    //**********************************************************************************************

    private void runStartupSequence(final Project project) {
        // Makes project current and brings it up: stores or clears the remembered GUI, restores
        // saved tokens, sets version flags, tears down the previous project, then starts debugger,
        // scripts and preload, and finally creates the display on the UI thread.
        if (DEBUG) {
            logger.log(0, "Executing GUI startup sequence");
        }

        CacheManager cacheManager = CacheManager.getInstance();

        PooledMap guiSettings = project.getSettings();
        // The debugger is used only for writable projects with remoteDebugging on and a
        // remoteDebuggingPort set; a missing port reads as -1 and disables it.
        boolean remoteDebuggerEnabled = !project.isReadOnly() &&
                guiSettings.getBooleanOrDefault("remoteDebugging", false)
                && guiSettings.getIntOrDefault("remoteDebuggingPort", -1) != -1;

        SharedPreferences prefs = getSharedPreferences("com.braririx.droidviewer.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The remembered GUI and startup URL are kept only for non-embedded GUIs with
        // rememberLastPage on in the preferences; handleIntent reads them back from the intent's
        // settings on a later launch.
        if (!project.isEmbedded() && prefs.getBoolean("rememberLastPage", false)) {
            editor.putString("lastGUIURL", project.getGuiUrl());
            editor.putString("lastStartupURL", guiSettings.getStringOrDefault("lastStartupURL", ""));
        } else {
            editor.remove("lastGUIURL");
            editor.remove("lastStartupURL");
        }
        // commit writes synchronously, so the preferences are stored before the project is swapped
        // in.
        editor.commit();

        // now restore previously saved global variables
        Map<String, String> projTokens;
        // Tokens are restored only when the token name is found in the project's loaded scripts;
        // other saved entries are ignored.
        projTokens = cacheManager.getPersistentTokens(project.getCacheIdentifier());
        if (projTokens != null) {
            Element2 globalElement = project.getGlobalElement();
            for (Map.Entry<String, String> entry : projTokens.entrySet()) {
                String key = entry.getKey();
                if (project.getLoadedScripts().contains(key)) {
                    globalElement.setToken(key, entry.getValue());
                }
            }
            if (DebugUtils.DEBUG) {
                logger.log(0, "Restored global tokens for project");
            }
        }

        // Systems must exist before the loopback check and before the connectionError listeners
        // are attached below.
        project.createSystems();

        // Development builds: DEBUG forces full version; otherwise non-embedded projects whose
        // systems are all loopback get full and locked, and embedded ones full and unlocked.
        // Release builds only unlock the version.
        if (project.isDevelopmentBuild()) {
            // if this is debug build, we need to apply fullversion option
            if (DebugUtils.DEBUG) {
                // automatically turn on full version
                project.setLiteVersion(false);
            } else if (!project.isEmbedded()) {
                // if only systems found here are localhost, then force fullversion and versionLocked to be true

                boolean shouldBeLiteVersion = true;

                // With no systems at all the flag stays true, so such a project is also forced to
                // full and locked.
                for (NetRemoteSystem system : project.getSystems()) {
                    if (!system.getEndpoint().isLoopback()) {
                        shouldBeLiteVersion = false;
                        break;
                    }
                }

                if (shouldBeLiteVersion) {
                    if (DEBUG) {
                        logger.log(0, "Should be LITE version, but only loopback systems found -- forcing FULL version");
                    }
                    // ** load the full version
                    project.setLiteVersion(false);
                    // ** prevent changes to the lite version
                    project.setVersionLocked(true);
                }
            } else {
                // embedded GUI: force full version, unlocked
                project.setLiteVersion(false);
                project.setVersionLocked(false);
            }
        } else {
            if (DEBUG) {
                logger.log(0, "NOT setting full version (RELEASE build)");
            }
            project.setVersionLocked(false);
        }

        for (NetRemoteSystem system : project.getSystems()) {
            // Each system reports connection errors to this service through propertyChange.
            system.getNotifier().addKeyedListener("connectionError", this);
        }

        // The previous project's server and display go before the previous project is torn down,
        // so neither still refers to it.
        stopRemoteServer();

        if (displayController != null) {
            displayController.release();
            displayController = null;
        }

        if (currentProject != null) {
            if (DEBUG) {
                logger.log(1, "-> tearing down current project %s", currentProject.hashCode());
            }
            currentProject.teardown();
        }
        // From here on page flips, HTTP routes and socket sessions use the new project.
        currentProject = project;

        boolean willWaitForRemoteDebugger = false;
        if (remoteDebuggerEnabled) {
            PooledMap settings = project.getSettings();
            int port = settings.getIntOrDefault("remoteDebuggingPort", 0);
            // startRemoteDebugger may move to another port; the port actually bound, or -1, is
            // written back to the settings.
            port = startRemoteDebugger(port);
            settings.put("remoteDebuggingPort", port);
            // The load waits for the debugger only if its server actually started.
            willWaitForRemoteDebugger = (port != -1);
        }

        // Projects with neither scripts nor a debugger to wait for initialize their systems here
        // and ask for the GUI to be reanimated.
        if (!willWaitForRemoteDebugger && !project.hasScripts()) {
            // make project thread-safe before initializing systems
            project.setThreadSafe(true);
            project.initSystems();
            NotificationCenter.postNotification("reanimateGUI", this, null);
        }

        // Registered for every project and removed on its first notification; a non-null userInfo
        // marks failure, and only success calls finishLoad.
        NotificationCenter.addObserver("initializationComplete", project, this, new NotificationRunnable() {
            @Override
            public void run() {
                NotificationCenter.removeObserverPair("initializationComplete", getNotification().getSender(), project);
                boolean failed = getNotification().getUserInfo() != null;
                if (!failed) {
                    finishLoad(project);
                }
            }
        });

        // Script projects continue in ScriptsLoadedListener once scriptsLoadingComplete arrives;
        // it chooses between debugger and RPC server and handles the preload wait. The observer is
        // added before loadScripts starts.
        if (project.hasScripts()) {
            NotificationRunnable handler = new ScriptsLoadedListener(this, project);

            NotificationCenter.addObserver("scriptsLoadingComplete", project, this, handler);
            project.loadScripts();

        } else {
            if (willWaitForRemoteDebugger) {
                // Without scripts no RPC server is started and -1 is passed as the port.
                project.loadProjectAsync(true, -1);
                showRemoteDebuggerDialog(project);
            }
            // if there is a 'preload' entry on the gui to ensure project is preloaded
            if (project.preloadAssets(project.getSettings().getBooleanOrDefault("preload", false))) {
                // register ourselves to listen for when preloading is finished
                NotificationRunnable handler = new NotificationRunnable() {
                    @Override
                    public void run() {
                        NotificationCenter.removeObserverPair("assetsEndPreload", getNotification().getSender(), project);
                        finishLoad(project);
                    }
                };
                // preloadAssets returning true means assets are still loading and completion
                // arrives as assetsEndPreload; the handler removes itself before calling
                // finishLoad.
                NotificationCenter.addObserver("assetsEndPreload", project, this, handler);
            } else {
                // No preload pending, so the load finishes at once.
                finishLoad(project);
            }
        }

        // Sound is turned on only after the project has become current.
        project.getSoundPlayer().setEnabled(true);

        final ViewerActivityBase activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created on the UI thread; with no activity attached no display controller
                    // exists until a later load or refresh.
                    displayController = new DisplayController(activity, project);
                    displayController.start();
                }
            });
        }

    }

    //**********************************************************************************************

    private int findFreePort(int port) {
        // Returns the first port at or above port that no system of the current project uses as
        // its endpoint source port, e.g. with sources 49199 and 49200, asking for 49199 gives
        // 49201. Requires currentProject to be set; whether the OS can bind the port is left to
        // startServer.
        List<NetRemoteSystem> systems = currentProject.getSystems();
        boolean portInUse = false;
        int availablePort = port;
        while (true) {
            portInUse = false;
            for (NetRemoteSystem system : systems) {
                RemoteAddress endpoint = system.getEndpoint();
                if (endpoint != null && endpoint.getSourcePort() == availablePort) {
                    portInUse = true;
                    break;
                }
            }
            if (!portInUse) {
                break;
            }
            availablePort += 1;
        }
        return availablePort;
    }

    //**********************************************************************************************

    /**
     * @return the handler
     */
    public ServiceHandler getHandler() {
        // Null before onCreate and after onDestroy.
        return handler;
    }

    //**********************************************************************************************

    public void dispatchIntent(Intent intent) {
        // Intents are always handled on the service thread: directly when already on it, otherwise
        // queued as MSG_ADVENT_INTENT so they run in order with pause and resume messages.
        if (Thread.currentThread().equals(looper.getThread())) {
            // This is the service Thread - handle the advent here
            handleIntent(intent);
        } else {
            // Send the intent back to the service to be run in the service
            // thread.
            handler.sendMessage(handler.obtainMessage(MSG_ADVENT_INTENT, intent));
        }
    }

    //**********************************************************************************************

    public void setActivity(ViewerActivityBase activity) {
        if (DEBUG)
            Log.d("iViewer", String.format("ProjectService setActivity=%s", describe(activity)));
        if (DEBUG)
            logger.log(0, "ProjectService setting activity to %s", describe(activity));
        if (DEBUG) {
            logger.logState(1, "ProjectService.setActivity(%s) displayController=%s", describe(activity), describe(displayController));
        }

        // Alerts and the display follow the new activity, or detach from the old one when it is
        // null.
        if (dialogManager != null) {
            dialogManager.setActivity(activity);
        }

        if (displayController != null) {
            displayController.setActivity(activity);
        }

        // Without an activity, notifications meant for the UI are delivered on the service looper
        // instead; this switch happens only when an activity had been attached before.
        if (activity == null) {
            if (activityRef != null) {
                // switch to the service thread to handle messages
                activityRef = null;
                NotificationCenter.setupUiHandlerWithLooper(looper);
            }
        } else {
            // Attaching an activity also replays its launch intent, so every bind leads to a load,
            // a settings refresh or a page flip.
            activityRef = new WeakReference<>(activity);

            // Setup UI Handler using the activity looper
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.setupUiHandler();
                }
            });
            // handle the activity's intent
            dispatchIntent(activity.getIntent());
        }
    }

    //**********************************************************************************************

    public void stopRemoteServer() {
        // Handlers are cleared after stopping so the server keeps no reference to this service;
        // does nothing when no server runs.
        if (remoteServer != null) {
            if (DEBUG) {
                logger.log(0, "Stopping Remote Debugging Server");
            }
            remoteServer.stop();
            remoteServer.setSignalHandler(null);
            remoteServer.setRouteHandler(null);
            remoteServer = null;
        }
    }

    //**********************************************************************************************
    // Http Server RouteHandler implementation

    @Override
    public String routeForURI(String requestedUri, String method, Properties params, Properties headers) {
        if (DebugUtils.DEBUG) {
            logger.trace(1, "ProjectService: routeForURI %s %s", requestedUri, method);
        }
        // Maps a request path to a path relative to the cache root, which is the debugger server's
        // document root, or returns null for no route. Nothing is routed without a current
        // project.
        if (currentProject == null) {
            return null;
        }

        CacheManager mgr = CacheManager.getInstance();

        // Project files live under /<cache identifier>/ in the cache root.
        String localPathPrefix = "/" + currentProject.getCacheIdentifier();
        // /scripts/name goes through the project's asset resolver when scripts are local, else to
        // the project's cached scripts folder.
        if (requestedUri.startsWith("/scripts/")) {
            String script = requestedUri.substring("/scripts/".length());
            if (currentProject.isLocalScripts()) {
                String path = currentProject.resolveAssetUrl(script);
                if(path != null && path.startsWith("file://")) {
                    // if file:// we need to return a path relative to the HTTPServer cache directory
                    String cacheRootPath = mgr.getCacheRoot().getAbsolutePath();
                    path = path.substring("file://".length() + cacheRootPath.length());
                }
                return path;
            } else {
                String scriptsPath = localPathPrefix + File.separatorChar + CacheManager.scriptsFolder;
                String scriptPath = scriptsPath + File.separatorChar + script;
                // The canonical-path check refuses names such as ../x that would resolve outside
                // the scripts folder.
                if (!isWithinFolder(new File(mgr.getCacheRoot(), scriptsPath), new File(mgr.getCacheRoot(), scriptPath))) {
                    return null;
                }
                return scriptPath;
            }
        } else if(requestedUri.startsWith("/cache/")) {
            // resolve a request for a cached asset
            String cachePathFragment = requestedUri.substring("/cache/".length());
            String path = currentProject.resolveAssetUrl(cachePathFragment);
            if(path != null && path.startsWith("file://")) {
                String cacheRootPath = mgr.getCacheRoot().getAbsolutePath();
                path = path.substring("file://".length() + cacheRootPath.length());
            }
            return path;
        }

        // The root and index pages serve remotescriptview.html from the current project's scripts
        // folder.
        if (requestedUri.equals("/") || requestedUri.equalsIgnoreCase("/index.html") || requestedUri.equalsIgnoreCase("/index.htm")) {
            return Strings.joinPath(Strings.joinPath(localPathPrefix, CacheManager.scriptsFolder), "remotescriptview.html");
        }

        // Otherwise, look in debugger folder for the file
        String requestedPath = Strings.joinPath("debugger", requestedUri);
        File debuggerFolder = new File(mgr.getCacheRoot(), "debugger");
        File file = new File(mgr.getCacheRoot(), requestedPath);
        // Any other path is served only if it names an existing regular file inside
        // cacheRoot/debugger.
        if (isWithinFolder(debuggerFolder, file) && file.exists() && !file.isDirectory()) {
            return requestedPath;
        }

        return null;
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first; the separator
     * suffix keeps a sibling such as debugger2 from matching debugger. An IOException counts as
     * outside.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //**********************************************************************************************
    // Http Server SignalHandler implementation

    @Override
    public HttpServer.HttpResponse routeSignal(String requestedUri, String method, Properties params, Properties headers) {

        // wake up everyone waiting for a response
        if (requestedUri.startsWith("/sig/") && requestedUri.length() > 5) {
            // /sig/<cache identifier> is a long poll: it blocks up to 10 s in waitForScripts and
            // answers 200 when released, 408 on timeout, and 410 when the identifier is not the
            // current project's. The length check requires a non-empty identifier.
            String filename = requestedUri.substring("/sig/".length());
            // A token other than the current GUI's is a GUI that has been closed.
            JsBridge bridge = currentProject != null && filename.equals(currentProject.getCacheIdentifier())
                    ? currentProject.getJsBridge() : null;
            if (bridge == null) {
                // script project has been shut down
                return new HttpServer.HttpResponse("410 GONE", "text/plain", "GUI has been closed");
            } else {
                boolean released = bridge.waitForScripts(10000L);
                if (released) {
                    return new HttpServer.HttpResponse("200 OK", "text/plain", "");
                } else {
                    return new HttpServer.HttpResponse("408 Request Timeout", "text/plain", "");
                }
            }
        }

        // Any URI outside /sig/ gets no signal response.
        return null;
    }

    //**********************************************************************************************
    // Http Server socket session handling

    @Override
    public SessionHandler createSocketSession(Socket socket,
                                              String uri, String method, Properties headers, Properties parms,
                                              Properties files) {
        // Sockets are accepted only while a server is running: paths ending in /rpc get a
        // CommandSocket and /rtm a MonitorSocket, both bound to the current project and the
        // protocol version from the headers; anything else gets null.
        if (remoteServer != null) {
            if (uri.endsWith("/rpc")) {
                return new CommandSocket(currentProject, socket, SessionHandler.getVersion(headers));
            } else if (uri.endsWith("/rtm")) {
                return new MonitorSocket(currentProject, socket, SessionHandler.getVersion(headers));
            }
        }

        return null;
    }

    //**********************************************************************************************

    // propertyChanged on system we are listening for changes on
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // System sent us a notification of status
        if (event.getPropertyName().equals("connectionError")) {
            NetRemoteSystem system = (NetRemoteSystem) event.getSource();
        }
    }

    //**********************************************************************************************
    // Service class methods
    //**********************************************************************************************

    @Override
    public IBinder onBind(final Intent intent) {
        if (DEBUG) {
            logger.logState(0, "ProjectService.onBind, currentProject=%s nextProject=%s applicationPaused=%b activity=%s intent=%s this=%s",
                    describe(currentProject), describe(nextProject), applicationPaused, describe(activityRef), describe(intent), describe(this));
        }
        // Every bind returns the same LocalBinder.
        return binder;
    }

    //**********************************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The display is rebuilt for the new configuration before the base class handles the
        // change.
        refreshDisplay();
        super.onConfigurationChanged(newConfig);
    }

    //**********************************************************************************************

    @Override
    public void onCreate() {
        if (DEBUG) {
            if (logger == null) {
                DebugUtils.initLogger(this);
                logger.connect("192.168.0.3", 50000, true);
                logger.log(0, "ProjectService instantiated logger");
            }
            logger.logState(0, "ProjectService.onCreate this=%s", describe(this));
        }

        // All intents and pause and resume messages run on this background thread; CacheManager
        // and NetworkStatusMonitor are set up once per service creation.
        HandlerThread thread = new HandlerThread("ProjectService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        Context context = this.getApplicationContext();
        CacheManager.initialize(context);
        NetworkStatusMonitor.init(context);
    }

    //**********************************************************************************************

    @Override
    public void onDestroy() {
        if (DEBUG) {
            logger.logState(0, "ProjectService.onDestroy, currentProject=%s nextProject=%s applicationPaused=%b activity=%s this=%s",
                    describe(currentProject), describe(nextProject), applicationPaused, describe(activityRef), describe(this));
            logger.log(0, "ProjectService closing up (onDestroy)");
        }
        stopRemoteServer();
        // Both projects are torn down, but a project referenced by both fields only once.
        if (nextProject != null) {
            nextProject.teardown();
        }

        if (currentProject != null && currentProject != nextProject) {
            currentProject.teardown();
        }

        currentProject = null;

        if (propertiesMonitor != null) {
            propertiesMonitor.unregister(getApplicationContext());
            propertiesMonitor = null;
        }

        // After this, onApplicationPaused and onApplicationResumed end in their
        // NullPointerException catch blocks.
        handler = null;

        super.onDestroy();
    }

    //**********************************************************************************************

    @Override
    public void onLowMemory() {
        if (DEBUG)
            Log.d("iViewer", "ProjectService onLowMemory");
        if (DEBUG) {
            logger.log(0, "**** BEGIN LOW MEMORY WARNING PROCESSING ****");
        }
        // Low memory and every trim level post the same memoryWarningNotification.
        NotificationCenter.postNotification("memoryWarningNotification", this, null);
        super.onLowMemory();
        if (DEBUG)
            Log.d("iViewer", "ProjectService end onLowMemory processing");
        if (DEBUG) {
            logger.log(0, "**** END LOW MEMORY WARNING PROCESSING ****");
        }
    }

    //**********************************************************************************************

    @Override
    public void onRebind(Intent intent) {
        if (DEBUG) {
            logger.logState(0, "ProjectService.onRebind, currentProject=%s nextProject=%s applicationPaused=%b activity=%s intent=%s this=%s",
                    describe(currentProject), describe(nextProject), applicationPaused, describe(activityRef), describe(intent), describe(this));
            logger.log(0, "ProjectService rebinding to client, intent=%s", intent.toString());
        }

        // resume here in case the resume notification was missed
        if (applicationPaused && activityRef != null) {
            // Resumes only when an activity is still recorded; nothing is posted if pausedAtMillis
            // was already cleared.
            onApplicationResumed();
        }
    }

    //**********************************************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            logger.logState(0, "ProjectService.onStartCommand, currentProject=%s nextProject=%s applicationPaused=%b activity=%s this=%s",
                    describe(currentProject), describe(nextProject), applicationPaused, describe(activityRef), describe(this));
            logger.log(0, String.format("ProjectService starting startId=%d flags=%04x intent=%s", startId, flags, describe(intent)));
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    //**********************************************************************************************

    @Override
    public void onTrimMemory(int memClass) {
        if (DEBUG)
            Log.d("iViewer", String.format((Locale) null, "ProjectService BEGIN onTrimMemory level=%d", memClass));
        if (DEBUG) {
            logger.log(0, "**** BEGIN TRIM MEMORY level=%d ****", memClass);
        }
        NotificationCenter.postNotification("memoryWarningNotification", this, null);
        super.onTrimMemory(memClass);
        if (DEBUG)
            Log.d("iViewer", String.format((Locale) null, "ProjectService END onTrimMemory level=%d", memClass));
        if (DEBUG) {
            logger.log(0, "**** END TRIM MEMORY level=%d ****", memClass);
        }
    }

    //**********************************************************************************************

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG) {
            logger.logState(0, "ProjectService.onUnbind, currentProject=%s nextProject=%s applicationPaused=%b activity=%s intent=%s this=%s",
                    describe(currentProject), describe(nextProject), applicationPaused, describe(activityRef), describe(intent), describe(this));
        }

        // Call setActivity(null) when the activity is unbound
        setActivity(null);

        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    //**********************************************************************************************

    /**
     * Application entered the background
     */
    public void onApplicationPaused() {
        if (DEBUG) {
            Log.d("iViewer", String.format("application paused"));
            if (DEBUG) {
                logger.logState(0, "ProjectService.applicationPaused, current applicationPaused=%b activity=%s", applicationPaused, describe(activityRef));
            }
        }
        // The flag and timestamp are set on the caller's thread; the notification is posted later
        // from the service thread.
        applicationPaused = true;

        pausedAtMillis = new Date().getTime();

        try {
            handler.sendMessage(handler.obtainMessage(MSG_ADVENT_APP_PAUSE));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    //**********************************************************************************************

    /**
     * Application resumed from background
     */
    public void onApplicationResumed() {
        if (DEBUG) {
            Log.d("iViewer", String.format("application resumed, applicationPaused=%b when=%d", applicationPaused, pausedAtMillis));
            if (DEBUG) {
                logger.logState(0, "ProjectService.applicationResumed, applicationPaused=%b when=%d, activity=%s", applicationPaused, pausedAtMillis, describe(activityRef));
            }
        }

        // Resume only acts after a pause; e.g. paused at time 1000 and resumed at 4500 posts
        // suspendMillis 3500.
        if (applicationPaused) {
            applicationPaused = false;

            if (pausedAtMillis != 0L) {
                if (DEBUG)
                    Log.d("iViewer", "Posting application resume and scheduling network status updates");

                long elapsedMillis = new Date().getTime() - pausedAtMillis;
                try {
                    handler.sendMessage(handler.obtainMessage(MSG_ADVENT_APP_RESUME, elapsedMillis));

                    // Cleared only after the message is sent, so a repeated resume posts nothing
                    // more.
                    pausedAtMillis = 0;

                    // schedule network status updates
                    NetworkStatusMonitor.getInstance().scheduleForcedUpdates(handler);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //**********************************************************************************************

    public ViewerActivityBase getActivity() {
        // Null when no activity is attached or the weakly held one has been collected.
        if (activityRef == null) {
            return null;
        }

        return activityRef.get();
    }

    //**********************************************************************************************

    public Project getCurrentProject() {
        return currentProject;
    }

    //**********************************************************************************************

    public DisplayController getDisplayController() {
        // May be null between projects, and is assigned on the UI thread after runStartupSequence
        // has returned.
        return displayController;
    }

    //**********************************************************************************************

}
