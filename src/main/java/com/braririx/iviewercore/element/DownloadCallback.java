/*
 * Receives the outcome of an OkHttp download. On success it streams the response body into the
 * target file, then posts a PostRunnable to the project's handler so the project gets the response
 * and name. HTTP errors, file write errors and transport failures go to the project's
 * reportLoadFailure instead.
 */
package com.braririx.iviewercore.element;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class DownloadCallback implements Callback {
    final Project project;
    final File file;
    final String name;
    
    DownloadCallback(Project project, File file, String name) {
        this.project = project;
        this.file = file;
        this.name = name;
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // When isSuccessful() is false, the failure is reported with code() and message(), where a null message() becomes
        // empty. Nothing is written to the file.
        if (!response.isSuccessful()) {
            String msg = response.message();
            if (msg == null)
                msg = "";
            project.reportLoadFailure(new Exception(String.format((Locale)null, "%d %s", response
                    .code(), msg)));
            return;
        }

        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            sink.writeAll(response.body().source());
            // Closing here flushes the buffer, so a write error raised by the final flush is also
            // caught and reported as a load failure.
            sink.close();
        }
        catch (IOException e) {
            try {
                sink.close();
            }
            catch (IOException ignored) {
            }
            project.reportLoadFailure(e);
            return;
        }
        try {
            // posting may fail with a NullPointerException
            project.handler.post(new PostRunnable(this, response));
        }
        catch (NullPointerException e_) {
            // Only a stack trace is printed here, so no failure is reported and the file that was
            // written stays in place.
            e_.printStackTrace();
        }
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
        project.reportLoadFailure(e);
    }
}
