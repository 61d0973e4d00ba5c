package com.braririx.iviewercore.element;

import c.c0;

class PostRunnable implements Runnable {
    final DownloadCallback callback;
    final c0 response;
    
    PostRunnable(DownloadCallback callback, c0 response) {
        this.callback = callback;
        this.response = response;
    }
    
    @Override
    public void run() {
        // Runs on whatever thread project.handler dispatches to, not on the download callback's
        // thread.
        callback.project.onGuiDownloaded(response, callback.name);
    }
}
