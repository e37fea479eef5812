/*
 * Acts as a process-wide registry that builds each SDK service lazily on first request and hands
 * the same instance back afterwards. getInstance(Context) must run first, because the no-argument
 * getInstance throws until then. Each service has its own lock object, so building one service
 * doesn't block callers of another. The API client is the one service not built on demand:
 * createApiClient must be called before getApiClient or getEventManager, since the EventManager
 * constructor fetches the client.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * Handles initialization and management of dependencies between the different services in the SDK.
 */
class DependencyManager {
    /**
     * Set by the first getInstance(Context) call and never replaced afterwards.
     */
    private static DependencyManager instance;
    private final Context context;

    private final Object apiClientLock = new Object();
    private ApiClient apiClient;

    private final Object activityCacheLock = new Object();
    private CachedActivityManager activityCache;

    private final Object eventManagerLock = new Object();
    private EventManager eventManager;

    private final Object gsonLock = new Object();
    private Gson gson;

    private final Object recordingManagerLock = new Object();
    private RecordingManager recordingManager;

    private final Object recordingStateStoreLock = new Object();
    private RecordingStateStore recordingStateStore;

    private final Object referralTrackerLock = new Object();
    private ReferralTracker referralTracker;

    private final Object sessionTrackerLock = new Object();
    private SessionTracker sessionTracker;

    private final Object settingsLock = new Object();
    private SessionIdSource settings;

    private final Object prefsLock = new Object();
    private SharedPreferences prefs;

    private final Object shareLauncherLock = new Object();
    private ShareLauncher shareLauncher;

    private final Object sharingManagerLock = new Object();
    private SharingManager sharingManager;

    private final Object frameEncoderLock = new Object();
    private FrameEncoder frameEncoder;

    /**
     * The context is kept exactly as given, and every service built later receives this same
     * object.
     */
    private DependencyManager(Context context) {
        this.context = context;
    }

    @NonNull
    static synchronized DependencyManager getInstance(Context context) {
        if (instance == null) {
            instance = new DependencyManager(context);
        }
        return instance;
    }

    @NonNull
    static synchronized DependencyManager getInstance() {
        if (instance == null) {
            throw new RuntimeException(
                    "The DependencyManager must be initialized with a context");
        }
        return instance;
    }

    /**
     * Only the first call builds the client. Later calls ignore their arguments and return the
     * existing client. The HTTP cache goes in cacheDir/Garlador/http.
     */
    @NonNull
    ApiClient createApiClient(@NonNull AppConfig appConfig,
                              @NonNull DeviceIdProvider deviceIdProvider,
                              @NonNull String baseUrl,
                              @NonNull String appId,
                              @NonNull String appVersion,
                              @Nullable String sdkPrefix,
                              @Nullable String sdkVersion) {
        synchronized (apiClientLock) {
            if (apiClient == null) {
                File cacheDir = new File(context.getCacheDir(), "Garlador");
                apiClient = new ApiClient(appConfig, deviceIdProvider, baseUrl, appId, appVersion, sdkPrefix, sdkVersion, new File(cacheDir, "http"));
            }

            return apiClient;
        }
    }

    @NonNull
    ApiClient getApiClient() {
        synchronized (apiClientLock) {
            if (apiClient == null) {
                throw new IllegalStateException("APIClient is null!");
            }

            return apiClient;
        }
    }

    @NonNull
    CachedActivityManager getActivityCache() {
        synchronized (activityCacheLock) {
            if (activityCache == null) {
                activityCache = CachedActivityManager.create(context);
            }

            return activityCache;
        }
    }

    @NonNull
    EventManager getEventManager() {
        synchronized (eventManagerLock) {
            if (eventManager == null) {
                eventManager = new EventManager(context);
            }

            return eventManager;
        }
    }

    @NonNull
    Gson getGson() {
        synchronized (gsonLock) {
            if (gson == null) {
                // Factories are asked about every type they may handle, while registerTypeAdapter
                // binds its adapter to exactly the named class and not to its subclasses.
                gson = new GsonBuilder()
                        .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                        .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                        .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                        .registerTypeAdapter(Share.class, new ShareSerializer())
                        .registerTypeAdapter(
                                NotificationEvent.class,
                                new NotificationEventDeserializer())
                        .registerTypeAdapter(Recording.class, new RecordingSerializer())
                        .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                        .registerTypeAdapter(BaseOverflowStrategy.class,
                                new BaseOverflowStrategy.Serializer(context))
                        .registerTypeAdapter(ActionRecord.class, new InstrumentedActionSerializer())
                        .create();
            }

            return gson;
        }
    }

    /**
     * Starts the event manager's session on its thread, which sends the events queued on disk by
     * earlier runs. Needs createApiClient to have run, like getEventManager.
     */
    void startServices() {
        // Calling getEventManager here builds the manager on the caller's thread; only
        // startSession is deferred to the handler thread.
        final EventManager events = getEventManager();
        events.post(new Runnable() {
            @Override
            public void run() {
                events.startSession();
            }
        });
    }

    @NonNull
    RecordingManager getRecordingManager() {
        synchronized (recordingManagerLock) {
            if (recordingManager == null) {
                recordingManager = new RecordingManager(context);
            }

            return recordingManager;
        }
    }

    @NonNull
    RecordingStateStore getRecordingStateStore() {
        synchronized (recordingStateStoreLock) {
            if (recordingStateStore == null) {
                recordingStateStore = new RecordingStateStore(context);
            }

            return recordingStateStore;
        }
    }

    @NonNull
    ReferralTracker getReferralTracker() {
        synchronized (referralTrackerLock) {
            if (referralTracker == null) {
                referralTracker = new ReferralTracker();
            }

            return referralTracker;
        }
    }

    @NonNull
    SessionTracker getSessionTracker(@NonNull Context context, @NonNull Uri shareUri) {
        synchronized (sessionTrackerLock) {
            if (sessionTracker == null) {
                sessionTracker = new SessionTracker(context, shareUri);
            }

            return sessionTracker;
        }
    }

    @NonNull
    SessionIdSource getSettings() {
        synchronized (settingsLock) {
            if (settings == null) {
                settings = new RandomTokenSource();
            }

            return settings;
        }
    }

    @NonNull
    SharedPreferences getSharedPreferences() {
        synchronized (prefsLock) {
            // The preferences file name is fixed and MODE_PRIVATE restricts it to this app, so
            // stored values survive process restarts under that one name.
            if (prefs == null) {
                prefs = context.getSharedPreferences(
                        "garlador-shared-preferences",
                        Context.MODE_PRIVATE);
            }

            return prefs;
        }
    }

    @NonNull
    ShareLauncher getShareLauncher() {
        synchronized (shareLauncherLock) {
            if (shareLauncher == null) {
                shareLauncher = new ShareLauncher();
            }

            return shareLauncher;
        }
    }

    @NonNull
    SharingManager getSharingManager() {
        synchronized (sharingManagerLock) {
            if (sharingManager == null) {
                sharingManager = new SharingManager(context);
            }

            return sharingManager;
        }
    }

    @NonNull
    FrameEncoder getFrameEncoder() {
        synchronized (frameEncoderLock) {
            // Callers see only the FrameEncoder type, so the concrete NativeFrameEncoder is chosen
            // here alone.
            if (frameEncoder == null) {
                frameEncoder = new NativeFrameEncoder();
            }

            return frameEncoder;
        }
    }
}
