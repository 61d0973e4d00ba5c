/*
 * Carries a successful download's response and name onto the thread of the project's handler,
 * where run passes both to the project's onGuiDownloaded.
 */
package com.braririx.iviewercore.element;

import okhttp3.Response;

class PostRunnable implements Runnable {
    final DownloadCallback callback;
    final Response response;
    
    PostRunnable(DownloadCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }
    
    @Override
    public void run() {
        callback.project.onGuiDownloaded(response, callback.name);
    }
}
