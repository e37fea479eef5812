/*
 * Uploads one share with a prepared OkHttp request and routes the result through ApiClient. On
 * success, the body is parsed into a ShareResponse and passed to handleShareUploaded if parsing
 * worked, then the share is reported through handleShareUpdates. Failed responses and I/O errors
 * go to the single-share path or to a retry. The finally block closes the response and ends the
 * debug action on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;

class ShareUploadTask implements Runnable {
    final ApiClient apiClient;
    final long startTime;
    final Request request;
    final Share share;

    ShareUploadTask(
        final ApiClient apiClient,
        final long startTime,
        final Request request,
        final Share share
    ) {
        this.apiClient = apiClient;
        this.startTime = startTime;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        DebugLogger.startAction("http");
        Response response = null;
        try {
            DebugLogger.recordQueueWait(this.startTime);
            // execute runs the call synchronously on the current thread, so this task has to run
            // off the Android main thread.
            response = this.apiClient.networkClient.newCall(this.request).execute();
            if (response.isSuccessful()) {
                ShareResponse shareResponse = null;
                try {
                    shareResponse = this.apiClient.gson.fromJson(
                        response.body().charStream(),
                        ShareResponse.class
                    );
                } catch (final JsonParseException e) {
                    DebugLogger.reportError(e);
                }
                // A body that fails to parse leaves this null, so only the referral code it
                // would carry is skipped; the share was still uploaded.
                if (shareResponse != null) {
                    this.apiClient.handleShareUploaded(shareResponse);
                }
                this.apiClient.handleShareUpdates(Collections.singletonList(this.share));
            } else {
                DebugLogger.logVerbose("Failed to upload share, got %d", response.code());
                // A status below 500 hands the share to handleSingleShareUpdate; a 5xx status,
                // like an IOException, only schedules a retry.
                if (response.code() < 500) {
                    this.apiClient.handleSingleShareUpdate(this.share);
                } else if (this.apiClient.pollScheduler != null) {
                    this.apiClient.pollScheduler.scheduleRetry();
                }
            }
        } catch (final IOException e) {
            DebugLogger.reportError(e);
            DebugLogger.logWarning("Failed to submit share: %s", e.getMessage());
            // With no poll scheduler set, no retry happens and the failure is only reported and
            // logged.
            if (this.apiClient.pollScheduler != null) {
                this.apiClient.pollScheduler.scheduleRetry();
            }
            // The return still runs the finally block below, so the response is closed and the
            // debug action ended.
            return;
        } finally {
            CoreUtils.closeQuietly(response);
            DebugLogger.endAction();
        }
    }
}
