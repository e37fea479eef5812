/*
 * Sends one prepared debug-data request synchronously through the owner's network client, on
 * whatever thread runs it, inside a debug action named http that records the queue wait since
 * startTime. A successful response only logs and returns. An unsuccessful response or an
 * IOException falls through to logging the payload so it can be submitted by hand.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

class DebugDataSubmitter implements Runnable {
    final ApiClient owner;
    final long startTime;
    final Request request;
    final String blob;

    DebugDataSubmitter(ApiClient owner, long startTime, Request request, String blob) {
        this.owner = owner;
        this.startTime = startTime;
        this.request = request;
        this.blob = blob;
    }

    @Override
    public void run() {
        DebugLogger.startAction("http");
        Response response = null;
        try {
            DebugLogger.recordQueueWait(startTime);
            response = owner.networkClient.newCall(request).execute();
            if (response.isSuccessful()) {
                DebugLogger.logWarning("Debug data submitted successfully");
                return;
            }
        } catch (IOException e) {
            DebugLogger.reportError(e);
        } finally {
            CoreUtils.closeQuietly(response);
            DebugLogger.endAction();
        }
        DebugLogger.logWarningOnly("Failed to submit debug data to Brightloop, " +
                "you can submit the following blob manually: %s", blob);
    }
}
