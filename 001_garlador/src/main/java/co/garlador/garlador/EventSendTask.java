/*
 * Executes one prepared event request on the network client and reacts by status: a 5xx code or an
 * I/O failure hands the events back through requeueEvents, a code below 300 has its body parsed as
 * a ServerConfig and applied with handleSyncResult, and other codes drop the batch.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

class EventSendTask implements Runnable {
    final List events;
    final Request request;
    final long startedAt;

    final ApiClient apiClient;

    EventSendTask(ApiClient client, long queuedAt, Request request, List events) {
        this.apiClient = client;
        this.startedAt = queuedAt;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        DebugLogger.startAction("http");
        Response response = null;
        try {
            // startedAt is the time the task was queued, so the recorded wait covers queueing up
            // to this run.
            DebugLogger.recordQueueWait(startedAt);
            response = apiClient.networkClient.newCall(request).execute();

            if (response.code() >= 500) {
                // A server-side error has occurred, re-queue the events.
                apiClient.requeueEvents(events);
            } else if (response.code() < 300) {
                ServerConfig config = null;
                try {
                    config = apiClient.gson.fromJson(
                            response.body().charStream(),
                            ServerConfig.class);
                } catch (JsonParseException e) {
                    // A malformed body is reported but leaves config null, so handleSyncResult is
                    // skipped.
                    DebugLogger.reportError(e);
                }
                if (config != null) {
                    apiClient.handleSyncResult(config);
                }
            }
        } catch (IOException e) {
            DebugLogger.reportError(e);
            apiClient.requeueEvents(events);
            DebugLogger.logWarning("Failed to send events: %s", e.getMessage());
        } finally {
            // Closing in finally releases the response on every path, including the 3xx and 4xx
            // cases that never read the body.
            CoreUtils.closeQuietly(response);
            DebugLogger.endAction();
        }
    }
}
