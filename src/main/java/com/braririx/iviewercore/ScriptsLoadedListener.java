package com.braririx.iviewercore;

import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;

/**
 * Continues runStartupSequence once the project's scripts have loaded. It removes itself, so it
 * runs once per load.
 */
class ScriptsLoadedListener extends NotificationRunnable {

    final Project project;
    final ProjectService service;

    ScriptsLoadedListener(ProjectService service, Project project) {
        this.service = service;
        this.project = project;
    }

    @Override
    public void run() {
        NotificationCenter.removeObserverPair("scriptsLoadingComplete", getNotification().getSender(), project);
        final boolean remoteDebuggerEnabled = service.remoteServer != null;

        // Without the debugger an RPC server is started. Its port, or -1 when the debugger is
        // present, goes to loadProjectAsync.
        int port = -1;
        if (!remoteDebuggerEnabled) {
            // without the remote debugger, start an rpc signalling server
            port = service.startRpcServer();
        }

        project.loadProjectAsync(remoteDebuggerEnabled, port);

        if (remoteDebuggerEnabled) {
            service.showRemoteDebuggerDialog(project);
        }

        // if there is a 'preload' entry on the gui to ensure project is preloaded
        boolean preloadAssets = project.getSettings().getBooleanOrDefault("preload", false);
        if (project.preloadAssets(preloadAssets)) {
            // register ourselves to listen for when preloading is finished
            NotificationRunnable handler = new AssetsPreloadListener(this);
            // The preload listener removes itself and then calls finishLoad.
            NotificationCenter.addObserver("assetsEndPreload", project, this, handler);
        } else {
            service.finishLoad(project);
        }
    }

}
