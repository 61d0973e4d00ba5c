package com.braririx.iviewercore.element;

import c.c0;
import c.e;
import c.f;
import d.d_2;
import d.l;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class DownloadCallback implements f {
    final Project project;
    final File file;
    final String name;
    
    DownloadCallback(Project project, File file, String name) {
        this.project = project;
        this.file = file;
        this.name = name;
    }
    
    @Override
    public void a(e call, c0 response) throws IOException {
        // When H() is false, the failure is reported with g() and I(), where a null I() becomes
        // empty. Nothing is written to the file.
        if (!response.H()) {
            String msg = response.I();
            if (msg == null)
                msg = "";
            project.reportLoadFailure(new Exception(String.format((Locale)null, "%d %s", response
                    .g(), msg)));
            return;
        }

        // The body is fully written and the sink closed before anything is posted.
        d_2 sink = l.a(l.d(file));
        sink.j(response.a().F());
        sink.close();
        try {
            // posting may fail with a NullPointerException
            project.handler.post(new PostRunnable(this, response));
        }
        catch (NullPointerException e_) {
            // A failed post is only logged, so onGuiDownloaded is not called for this download.
            e_.printStackTrace();
        }
    }
    
    @Override
    public void b(e call, IOException e) {
        project.reportLoadFailure(e);
    }
}
