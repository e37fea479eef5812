/*
 * Builds authenticated OkHttp clients and turns SDK calls (events, share behaviors, share updates,
 * media and share uploads, debug reports) into JSON requests, each wrapped in a task object and
 * queued on one background Handler through post(). Each task is handed this client. The handle*,
 * requeueEvents and saveForLater methods forward results to whichever listener was registered
 * through the setters, and drop the result when that listener is null. networkClient and
 * cacheClient share one interceptor chain, but only cacheClient has a disk cache.
 * fetchShareBehaviors reads that cache through fetchCachedResponse before it decides whether to
 * queue a network fetch.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ApiClient implements DataSink {
    /**
     * Sent as the Accept header and used as the content type of every POST body built here.
     */
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/vnd.garlador.v2+json");

    private static final Type eventListType = new EventListTypeToken().getType();
    /**
     * Type token used when serializing the share upload body.
     */
    private static final Type shareMapType = new ShareMapTypeToken().getType();

    final Gson gson = DependencyManager.getInstance().getGson();
    /**
     * Work queued through post() runs on this Handler one message at a time, in posting order.
     */
    private final Handler handler = CoreUtils.createBackgroundHandler("APIClient");
    /**
     * networkClient has no cache; cacheClient is derived from it in the constructor and adds a
     * disk cache.
     */
    final OkHttpClient networkClient;
    final OkHttpClient cacheClient;

    final String baseUrl;

    /**
     * Receives share behaviors read from the disk cache in fetchCachedResponse; when null, cached
     * results are not delivered.
     */
    @Nullable
    ShareBehaviorListener cachedListener;
    private ShareEventHandler referralListener;
    private EventQueueListener notificationListener;
    MediaUploadListener mediaListener;
    private ShareListener shareListener;

    /**
     * Wall-clock millis of the last accepted debug submission; it starts at 0, so the first
     * submission always passes the 30 s throttle.
     */
    private long debugSubmittedAt;

    /**
     * Volatile so that a scheduler set through setPollScheduler is seen by whichever thread later
     * calls requeueEvents or saveForLater; when null, no retry is scheduled.
     */
    volatile ConnectivityReceiver pollScheduler;

    private final String appIdentifier;

    public ApiClient(@NonNull AppConfig config,
                     DeviceIdProvider deviceIdProvider,
                     String baseUrl,
                     @NonNull String appId,
                     @NonNull String appVersion,
                     @Nullable String sdkPrefix,
                     @Nullable String sdkVersion,
                     @NonNull File cacheDir) {
        this.appIdentifier = config.getAppIdentifier();

        // The device id is attached as extra data to the authentication interceptor.
        HawkInterceptorBuilder hawkBuilder = new HawkInterceptorBuilder(config.getSecretId(), config.getSecretKey())
                .setExtra(deviceIdProvider.getDeviceId());

        // Register the mime type of every media format with the interceptor builder.
        for (ImageFormat format: ImageFormat.values()) {
            hawkBuilder.addUnhashedType(format.mimeType);
        }

        // Example: "Garlador/4.3.0 com.example.app/1.2 Android/28 (Model) prefix/2.0". sdkVersion
        // is only appended when sdkPrefix is set.
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append("Garlador/").append("4.3.0");
        userAgentBuilder.append(" ");
        userAgentBuilder.append(appId).append("/").append(appVersion);
        userAgentBuilder.append(" Android/").append(Build.VERSION.SDK_INT);
        userAgentBuilder.append(" (").append(Build.MODEL).append(")");
        if (sdkPrefix != null) {
            userAgentBuilder.append(" ").append(sdkPrefix);
            if (sdkVersion != null) {
                userAgentBuilder.append("/").append(sdkVersion);
            }
        }

        HeaderInterceptorBuilder headerInterceptorBuilder = new HeaderInterceptorBuilder()
                .addHeader("Accept", JSON_MEDIA_TYPE.toString())
                .addHeader("User-Agent", userAgentBuilder.toString());
        HeaderInterceptor headerInterceptor = headerInterceptorBuilder.build();

        // The same TimingDns instance is the client's resolver and is also handed to
        // MetricsInterceptor. Application interceptors run in the order added, so the
        // authentication interceptor sees each request before HeaderInterceptor adds Accept and
        // User-Agent; the network interceptor runs after both.
        TimingDns dns = new TimingDns();
        networkClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new MetricsInterceptor(dns))
                .addInterceptor(hawkBuilder.build())
                .addInterceptor(headerInterceptor)
                .dns(dns)
                .build();

        // 2 * 1024 * 1024 = 2,097,152 bytes. newBuilder keeps networkClient's interceptors, DNS
        // and connection pool, so the cached client differs only in having this cache.
        Cache cache = new Cache(cacheDir, 2 * 1024 * 1024);
        cacheClient = networkClient.newBuilder().cache(cache).build();
        this.baseUrl = baseUrl;
    }

    void setPollScheduler(ConnectivityReceiver pollScheduler) {
        this.pollScheduler = pollScheduler;
    }

    /**
     * The body is {"data": events}, plus a "metrics" entry when DebugLogger has a report. A false
     * maySendNotifications adds includeNotifications=false to the query. The request is only built
     * here; EventSendTask runs it later on the handler.
     */
    void sendEvents(List<AnalyticsEvent> events, boolean maySendNotifications) {
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("data", events);
        Map<String, Object> report = DebugLogger.getDebugReport();
        if (report != null) {
            eventData.put("metrics", report);
        }

        final String uncompressedRequest = gson.toJson(eventData);

        Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
        // path() replaces any path already present in baseUrl, so a base whose path is /v2 ends up
        // with path /events, unlike the concatenated URLs in the other methods.
        urlBuilder.path("events");
        if (!maySendNotifications) {
            urlBuilder.appendQueryParameter("includeNotifications", "false");
        }
        final Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .post(RequestBody.create(JSON_MEDIA_TYPE, uncompressedRequest))
                .build();
        long submittedAt = System.nanoTime();
        post(new EventSendTask(this, submittedAt, request, events));
    }

    /**
     * Serves cached behaviors first and queues a network fetch only when fetchCachedResponse
     * reports the cache missing, stale or unreadable. Attributes set in fetchCachedResponse are
     * recorded on the get-share-behaviors action opened here, and the finally closes that action
     * on every path.
     */
    void fetchShareBehaviors() {
        DebugLogger.startAction("get-share-behaviors");
        try {
            String url = baseUrl + "/apps/" + appIdentifier + "/share-behaviors/android";
            if (!fetchCachedResponse(url)) {
                return;
            }
            long submittedAt = System.nanoTime();
            post(new ShareFetchTask(this, submittedAt, url));
        } finally {
            DebugLogger.endAction();
        }
    }

    /**
     * Reads the share behaviors for the given url from the cache only and hands them to the cached listener.
     * @return true if there was no usable cached response or it was stale, false if it is still fresh
     */
    boolean fetchCachedResponse(String url) {
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build();
        Response response = null;
        try {
            response = cacheClient.newCall(request).execute();
            // Under FORCE_CACHE, OkHttp answers a cache miss with an unsuccessful 504 response
            // instead of going to the network.
            if (!response.isSuccessful()) {
                DebugLogger.setActionAttribute("cached", "none");
                return true;
            }
            // maxAgeSeconds() is -1 when the entry has no max-age, which gives -1000 ms, so such
            // an entry always counts as stale. Example: max-age 600 gives 600000 ms; an entry
            // received at 1,000,000 is fresh at now = 1,500,000 and stale at 1,700,000.
            int maxAge = response.cacheControl().maxAgeSeconds() * 1000;
            long now = System.currentTimeMillis();
            DebugLogger.setActionIntAttribute("maxAge", maxAge / 1000);
            DebugLogger.setActionLongAttribute("age", (now - response.receivedResponseAtMillis())/1000);
            boolean stale = now > response.receivedResponseAtMillis() + maxAge;
            ShareBehaviorsResponse responseObject = null;
            ResponseBody body = response.body();
            try {
                // A parse failure marks the entry stale so that the caller refetches;
                // responseObject stays null and the listener is not called.
                responseObject = gson.fromJson(body.charStream(), ShareBehaviorsResponse.class);
            } catch (JsonParseException e) {
                stale = true;
                DebugLogger.reportError(e);
            }
            // Stale cached behaviors are still delivered; only the return value tells the caller
            // to refetch.
            if (responseObject != null && cachedListener != null) {
                DebugLogger.setActionAttribute("cached", stale ? "stale" : "fresh");
                cachedListener.onShareBehaviorsLoaded(responseObject.behaviors);
            }
            return stale;
        } catch (IOException e) {
            DebugLogger.reportError(e);
            return true;
        } finally {
            // Runs on every path, including the early returns, so the response is always closed.
            CoreUtils.closeQuietly(response);
        }
    }

    /**
     * Clears the submitted flag on every share, even on shares skipped for lacking a user id. Only
     * the referral codes of shares with a user id are queried, and if none has one, nothing is
     * posted. The handler is stored in ShareCallback.handleRef before the task is posted.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback callback) {
        if (shares.isEmpty()) {
            DebugLogger.logDebug("No shares given for update, ignoring");
            return;
        }

        // Collect the referral codes of the shares whose user is known.
        Queue<String> referralCodes = new ArrayDeque<String>();
        for (Share share : shares) {
            if (share.getReferralCode().hasUserId()) {
                referralCodes.add(share.getReferralCode().toString());
            }
            // Reset the submitted flag.
            share.setSubmitted(false);
        }
        if (referralCodes.isEmpty()) {
            DebugLogger.logDebug("No shares with userId known, skipping update");
            return;
        }

        long submittedAt = System.nanoTime();
        Garlador.ShareCallback.handleRef.set(CoreUtils.createHandlerOrNull("share"));
        post(new ShareQueryTask(this, submittedAt, referralCodes, callback));
    }

    /**
     * The upload works on a copy in the upload directory rather than on the caller's file; a
     * failed copy aborts without queueing anything.
     */
    void uploadMedia(Context context, ImageFormat format, File path, Share share) {
        if (path != null && share != null) {
            File fileCopy = CoreUtils.copyToUploadDirectory(context, path);
            if (fileCopy == null) {
                DebugLogger.logDebug("Failed to copy media for upload, aborting");
                return;
            }
            long submittedAt = System.nanoTime();
            post(new MediaUploadTask(this, submittedAt, share, format, fileCopy));

        } else {
            DebugLogger.logWarning("Error: Attempted GIF upload, but file or share object was null");
        }
    }

    void uploadShare(Share share) {
        if (share == null) {
            DebugLogger.logWarning("Error: Attempted to upload share, but was null");
            return;
        }
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("data", share);
        final String uncompressedRequest = gson.toJson(eventData, shareMapType);
        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(JSON_MEDIA_TYPE, uncompressedRequest))
                .build();
        long submittedAt = System.nanoTime();
        post(new ShareUploadTask(this, submittedAt, request, share));
    }

    @Override
    public void submitDebugData(Map<String, Object> data) {
        if (data == null) {
            DebugLogger.logDebug("Ignoring null debug data");
            return;
        }
        long now = System.currentTimeMillis();
        if (now - debugSubmittedAt < 30000) {
            DebugLogger.logDebug("Not submitting debug data since it was recently submitted");
            return;
        }
        debugSubmittedAt = now;
        String body = gson.toJson(data);
        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(JSON_MEDIA_TYPE, body))
                .build();
        long submittedAt = System.nanoTime();
        post(new DebugDataSubmitter(this, submittedAt, request, body));
    }

    void setCachedListener(ShareBehaviorListener listener) {
        this.cachedListener = listener;
    }

    void setReferralListener(ShareEventHandler listener) {
        this.referralListener = listener;
    }

    void setNotificationListener(EventQueueListener listener) {
        this.notificationListener = listener;
    }

    public void setMediaListener(MediaUploadListener listener) {
        this.mediaListener = listener;
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    /**
     * Forwards the first eight characters of the returned share id as the referral code; nothing
     * happens without an id or a referral listener.
     */
    void handleShareUploaded(ShareResponse share) {
        if (share.getId() != null && referralListener != null) {
            referralListener.onReferralLinkReceived(share.getId().substring(0, 8));
            DebugLogger.logDebug("Got referral code through share upload: " + share.getId());
        }
    }

    /**
     * Notifies the queue listener first. Then, if a poll scheduler is set, it asks for a retry
     * after 300,000 ms (5 minutes), or after 10,000 ms as soon as one event has a non-null
     * fromUrl.
     */
    void requeueEvents(List<AnalyticsEvent> events) {
        if (notificationListener != null) {
            notificationListener.onEventsSent(events);
        }
        if (pollScheduler != null) {
            // Retry sooner if any event carries a link (a session started from a share link).
            long throttleTimeMs = 60 * 5 * 1000;
            for (AnalyticsEvent event : events) {
                if (event.eventData.fromUrl != null) {
                    throttleTimeMs = 10 * 1000;
                    break;
                }
            }
            pollScheduler.scheduleRetryAfter(throttleTimeMs);
        }
    }

    /**
     * Hands the media back to the listener as failed, then asks the scheduler for a retry through
     * scheduleRetry().
     */
    void saveForLater(File path, Share share) {
        if (mediaListener != null) {
            mediaListener.onMediaUploadFailed(path, share);
        }
        if (pollScheduler != null) {
            pollScheduler.scheduleRetry();
        }
    }


    void handleShareUpdates(List<Share> updatedShares) {
        if (shareListener != null) {
            shareListener.onSharesUpdated(updatedShares);
        }
    }

    /**
     * Wraps one share in a single-element immutable list, because the submitted callback takes a
     * list.
     */
    void handleSingleShareUpdate(Share updatedShare) {
        if (shareListener != null) {
            shareListener.onSharesSubmitted(Collections.singletonList(updatedShare));
        }
    }

    /**
     * Without a referral listener the whole result is ignored, including the instrumentation rate.
     * Otherwise the notification events go first, then the referral code if present, then the
     * debug level.
     */
    void handleSyncResult(ServerConfig config) {
        if (referralListener == null) {
            return;
        }
        dispatchNotificationEvents(config.notifications);
        if (config.referralCode != null) {
            referralListener.onReferralLinkReceived(config.referralCode);
        }
        DebugLogger.setDebugLevel(config.instrumentationRate);
    }

    /**
     * Relies on referralListener being non-null, which handleSyncResult checks first. Events of
     * any other NotificationEvent type are skipped.
     */
    final void dispatchNotificationEvents(@Nullable List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        for (NotificationEvent e : events) {
            if (e instanceof SentShareOpenedEvent) {
                referralListener.sentShareOpened((SentShareOpenedEvent)e);
            } else if (e instanceof ReceivedShareOpenedEvent) {
                referralListener.receivedShareOpened((ReceivedShareOpenedEvent)e);
            }
        }
    }

    /**
     * Every request path in this class goes through here, so all tasks are serialized on the one
     * handler.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

}
