/*
 * Finishes a project load after asset preloading on the scripts path: removes the assetsEndPreload
 * observer pair, then calls finishLoad on the service held by its ScriptsLoadedListener.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;

class AssetsPreloadListener extends NotificationRunnable {

    final ScriptsLoadedListener outer;

    AssetsPreloadListener(ScriptsLoadedListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        NotificationCenter.removeObserverPair("assetsEndPreload", getNotification().getSender(), outer.project);
        outer.service.finishLoad(outer.project);
    }

}
