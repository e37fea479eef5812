/*
 * Runs one GET on the API client's cacheClient and parses the body as a ShareBehaviorsResponse.
 * Only a parsed, non-null response reaches the listener, and I/O or JSON failures are reported to
 * DebugLogger without being rethrown.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the share behaviors from one URL and passes them to the cached listener, if set.
 */
class ShareFetchTask implements Runnable {
    final String url;
    final long startedAt;

    final ApiClient apiClient;

    ShareFetchTask(ApiClient apiClient, long startedAt, String url) {
        this.apiClient = apiClient;
        this.startedAt = startedAt;
        this.url = url;
    }

    @Override
    public void run() {
        DebugLogger.startAction("http");
        Response response = null;
        try {
            // startedAt marks when the task was queued, so the recorded wait covers the time
            // before this run.
            DebugLogger.recordQueueWait(startedAt);

            Request request = new Request.Builder().url(this.url).get().build();
            response = apiClient.cacheClient.newCall(request).execute();

            ShareBehaviorsResponse cachedResponse = null;
            try {
                cachedResponse = apiClient.gson.fromJson(
                        response.body().charStream(),
                        ShareBehaviorsResponse.class);
            } catch (JsonParseException e) {
                DebugLogger.reportError(e);
            }

            if (cachedResponse != null) {
                // cachedListener is read when the response arrives, so a listener set or cleared
                // during the request decides whether delivery happens.
                if (apiClient.cachedListener != null) {
                    apiClient.cachedListener.onShareBehaviorsLoaded(cachedResponse.behaviors);
                }
            }
        } catch (IOException e) {
            DebugLogger.reportError(e);
        } finally {
            // Closing in finally frees the response on both the success and failure paths.
            CoreUtils.closeQuietly(response);
            DebugLogger.endAction();
        }
    }
}
