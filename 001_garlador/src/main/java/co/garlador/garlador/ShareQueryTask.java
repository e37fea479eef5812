/*
 * Looks up shares by id in batches of at most 25 per GET to baseUrl/shares, collecting
 * notification events and updated shares from every successful response. Whatever was collected,
 * even after an I/O failure partway, is dispatched to the API client and then handed to the
 * callback on its handler in the finally block. A failed run also asks pollScheduler for a retry
 * when one is set.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

class ShareQueryTask implements Runnable {
    final long startedAt;
    final Queue queue;
    final Garlador.ShareCallback callback;

    final ApiClient apiClient;

    ShareQueryTask(ApiClient apiClient,
                   long startedAt,
                   Queue queue,
                   Garlador.ShareCallback callback) {
        this.apiClient = apiClient;
        this.startedAt = startedAt;
        this.queue = queue;
        this.callback = callback;
    }

    @Override
    public void run() {
        DebugLogger.startAction("http");
        List<NotificationEvent> notifications = new ArrayList<>();
        List<Share> updates = new ArrayList<>();
        try {
            DebugLogger.recordQueueWait(startedAt);

            // Split the ids into batches of at most 25 per request
            final int MAX_IDS_QUERY = 25;
            // numBatches only sizes the list; the loop below decides the real split.
            int numBatches = (int) Math.ceil(queue.size() / (float) MAX_IDS_QUERY);
            List<Queue> batches = new ArrayList<>(numBatches);
            int remaining = queue.size();
            // Example: 60 ids give batches of 25, 25 and the remaining 10, while exactly 25 ids
            // skip the loop and go out as one batch. The loop drains the caller's queue with
            // remove(), so that queue object ends up holding only the last batch.
            while (remaining > MAX_IDS_QUERY) {
                Queue batch = new ArrayDeque<String>(MAX_IDS_QUERY);
                for (int i = 0; i < MAX_IDS_QUERY; i++) {
                    batch.add(queue.remove());
                }

                batches.add(batch);
                remaining = queue.size();
            }
            batches.add(queue);

            for (Queue q : batches) {
                // Each batch's ids are joined with commas into a single ids parameter.
                String param = "?ids=" + CoreUtils.join(q, ",");
                Request request = new Request.Builder().url(
                        apiClient.baseUrl + "/shares" + param).get().build();

                Response response = null;
                try {
                    response = apiClient.networkClient.newCall(request).execute();

                    // Unsuccessful statuses are skipped without a retry; only an IOException
                    // aborts the remaining batches.
                    if (response.isSuccessful()) {
                        SharesResponse result = null;
                        try {
                            result = apiClient.gson.fromJson(
                                    response.body().charStream(),
                                    SharesResponse.class);
                        } catch (JsonParseException e) {
                            DebugLogger.reportError(e);
                        }

                        if (result != null && result.notifications != null) {
                            notifications.addAll(result.notifications);
                        }

                        if (result != null && result.shares != null) {
                            updates.addAll(result.shares);
                        }
                    }
                } finally {
                    CoreUtils.closeQuietly(response);
                }
            }
        } catch (IOException e) {
            DebugLogger.reportError(e);
            DebugLogger.logWarning("Failed to update shares: %s", e.getMessage());
            if (apiClient.pollScheduler != null) {
                apiClient.pollScheduler.scheduleRetry();
            }
        } finally {
            // These calls and the callback runnable run on success and failure alike, with
            // whatever lists were gathered; the null check inside the runnable covers callers that
            // pass no callback.
            apiClient.dispatchNotificationEvents(notifications);
            apiClient.handleShareUpdates(updates);
            CoreUtils.runOnHandler(callback, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.shares(updates);
                    }
                }
            });
            DebugLogger.endAction();
        }
    }
}
