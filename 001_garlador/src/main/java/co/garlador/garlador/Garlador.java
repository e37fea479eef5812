/*
 * Public entry point of an SDK that records views into frames for GIF previews, shares them with
 * referral links and handles incoming deep links. A static start method builds one process-wide
 * instance. Its constructor wires services obtained from DependencyManager (preferences, API
 * client, recorder, sharing manager, session and referral trackers) and registers lifecycle and
 * broadcast receivers. handleDeepLink may be called before start: the link is parked in a static
 * field and replayed by the next start call. Most public methods time themselves with DebugLogger
 * and log a RuntimeException instead of throwing it, returning a fallback value; recording methods
 * return early below API 18.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Garlador {

    /**
     * Set by resetIdentity and read only in the constructor, where it triggers a device id reset
     * and is cleared. Because the constructor runs at most once per process, setting it after the
     * first successful start has no effect.
     */
    private static boolean identityReset = false;

    private final Object lock = new Object();
    @NonNull
    final Uri linkBaseUrl;
    final Context appContext;
    final EventManager eventManager;
    final RecordingManager recorder;
    final SharingManager sharingManager;
    final ApiClient client;
    private final ConnectivityReceiver connectivityReceiver;
    private final ShareEventDispatcher referralHandler;
    private final SessionTracker sessionTracker;
    private final ReferralTracker referralTracker;
    /**
     * Static because it must exist before any instance. Each pre-start handleDeepLink call
     * overwrites it, so only the latest link is kept, and start clears it after replaying it.
     */
    private static Uri pendingDeepLink;
    private ReferralCode currentReferralCode;
    /**
     * Volatile so the unlocked null check in start sees either null or a fully constructed
     * instance.
     */
    private static volatile Garlador instance = null;

    /**
     * Start Garlador, the single entry point for all integrators.
     * The instance can be reused and need not be held.
     *
     * @param context   any Context, this will be converted to Application.
     * @param appConfig String found in your app settings.
     * @return an instance of the Garlador SDK
     */
    @Keep @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String appConfig) {
        // Uses a fresh default config, so no listener, wrapper or base URL is set.
        return start(context, appConfig, new GarladorConfig());
    }

    /**
     * Start Garlador, the single entry point for all integrators.
     * The instance can be reused and need not be held.
     *
     * @param context         any Context, this will be converted to Application.
     * @param appConfig       An application ID string found in your app settings.
     * @param onEventListener An optional listener for events related to shares and
     *                        referrals.
     * @return an instance of the Garlador SDK
     */
    @Deprecated @Keep @Nullable
    public static Garlador start(
            @NonNull Context context,
            @NonNull String appConfig,
            @Nullable OnEventsReceivedListener onEventListener
    ) {
        // Null wrapper and version make the wrapper branch of the next overload skip, leaving only
        // the listener applied.
        return start(context, appConfig, onEventListener, null, null);
    }

    /**
     * Start Garlador, the single entry point for all integrators.
     * The instance can be reused and need not be held.
     *
     * @param context        any Context, this will be converted to Application.
     * @param appConfig      An application ID string found in your app settings.
     * @param eventListener  An optional listener for events related to the Garlador SDK.
     * @param wrapper        The name of the Garlador wrapper built around the Garlador native SDK,
     *                       e.g. 'Unity'.
     * @param wrapperVersion The version of the Garlador wrapper built around the Garlador native
     *                       SDK.
     * @return an instance of the Garlador SDK
     */
    @Deprecated @SuppressWarnings("ConstantConditions") @Keep @Nullable
    public static Garlador start(
            @NonNull Context context,
            @NonNull String appConfig,
            @Nullable OnEventsReceivedListener eventListener,
            @Nullable String wrapper,
            @Nullable String wrapperVersion
    ) {
        GarladorConfig garladorConfig = new GarladorConfig();
        // The wrapper is applied only when both name and version are given; if only one is given,
        // both are dropped.
        if (wrapper != null && wrapperVersion != null)
            garladorConfig.wrapper(wrapper, wrapperVersion);
        if (eventListener != null) {
            // Sets a static flag on ShareEventDispatcher, then adapts the old listener interface
            // to the config's event listener through EventsListenerAdapter.
            ShareEventDispatcher.legacyListenerSet = true;
            garladorConfig.eventListener(new EventsListenerAdapter(eventListener));
        }
        return start(context, appConfig, garladorConfig);
    }

    /**
     * Double-checked locking on the volatile instance, so only one Garlador is ever built. Only
     * the thread that created it calls setupListeners. The config defaults to an empty
     * GarladorConfig when null. A RuntimeException is logged and whatever instance exists is
     * returned, which is null if construction failed.
     */
    @Keep
    public static @Nullable Garlador start(
            @NonNull Context context,
            @NonNull String appConfig,
            @Nullable GarladorConfig config
    ) {
        long timingStart = System.nanoTime();
        try {
            boolean newInstanceCreated = false;
            // Double-checked locking: the outer check avoids taking the class lock once an
            // instance exists. When an instance already exists, appConfig and config are not used
            // at all.
            if (instance == null) {
                synchronized (Garlador.class) {
                    if (instance == null) {
                        if (config == null) config = new GarladorConfig();
                        instance = new Garlador(context, appConfig, config);
                        newInstanceCreated = true;
                    }
                }
                // Runs after the lock is released and only in the thread that created the
                // instance.
                if (newInstanceCreated) instance.setupListeners();
            }
            // A link parked by handleDeepLink before start is replayed here, even when the
            // instance already existed. If the constructor threw, control jumps to the catch and
            // the link stays parked for a later start.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
            DebugLogger.recordTiming("start", timingStart);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
        // Returned even after a caught exception. It is null if construction failed before the
        // assignment.
        return instance;
    }

    /**
     * Order matters throughout. DebugLogger gets the package name first. linkBaseUrl is needed by
     * both the session tracker and the link resolution in handleDeepLink. The client is created
     * before it receives the referral listener, is made the logger's data sink and gets the poll
     * scheduler. Services are started before the recorder and sharing manager are fetched.
     */
    Garlador(
            @NonNull Context context,
            @NonNull String appConfigString,
            @NonNull GarladorConfig garladorConfig
    ) {
        DebugLogger.setPackageName(context.getPackageName());
        DebugLogger.flushNativeBuffers();
        SharedPreferences preferences;
        AppConfig appConfig = AppConfig.parse(appConfigString);
        // The application context is kept instead of the caller's context, so an Activity passed
        // in is not retained by this long-lived object. It is later cast to Application.
        appContext = context.getApplicationContext();

        // Create global singletons
        DependencyManager manager = DependencyManager.getInstance(appContext);
        {
            preferences = manager.getSharedPreferences();
            referralTracker = manager.getReferralTracker();

            DeviceIdProvider idProvider = new DeviceIdProvider(context);
            if (identityReset) {
                idProvider.resetDeviceId();
                identityReset = false;
            }
            Uri baseUrl = garladorConfig.getBaseUrl();
            // A base URL from the config wins. Otherwise the share URI is built from the parsed
            // app identifier and the app's resources.
            if (baseUrl != null)
                linkBaseUrl = baseUrl;
            else
                linkBaseUrl = CoreUtils.buildShareUri(appConfig.getAppIdentifier(), appContext.getResources());

            // Restores a stored clock offset for request signing, defaulting to 0 when none has
            // been saved.
            HawkAuthHeader.setTimeOffset(preferences.getLong("garlador-local-time-offset", 0L));

            String packageName = appContext.getPackageName();
            // Fallback sent to the API client if the package lookup throws; on success it is
            // replaced by versionName.
            String packageVersion = "NA";
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
                packageVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Cannot happen, we use own package name
            }

            client = manager.createApiClient(appConfig, idProvider, garladorConfig.getApiUrl(),
                    packageName, packageVersion, garladorConfig.getWrapperName(), garladorConfig.getWrapperVersion());
            referralHandler = new ShareEventDispatcher(referralTracker, preferences, garladorConfig.getEventListener());
            client.setReferralListener(referralHandler);
            DebugLogger.setDataSink(client);
            eventManager = manager.getEventManager();

            manager.startServices();

            recorder = manager.getRecordingManager();
            sharingManager = manager.getSharingManager();
            // The connectivity receiver doubles as the client's poll scheduler. Its broadcast
            // registration waits until setupListeners.
            connectivityReceiver = new ConnectivityReceiver(appContext, new ConnectivityCallback(this));
            client.setPollScheduler(connectivityReceiver);
            sessionTracker = manager.getSessionTracker(appContext, linkBaseUrl);
            {
                String version = getAppVersion(context);
                // The version is left unset when the package lookup fails. It is set before the
                // first session-started event is built, which reads it.
                if (version != null) AnalyticsEvent.setVersion(version);
            }
            LifecycleCallbacks callback = new LifecycleCallbacks(sessionTracker);
            ((Application) appContext).registerActivityLifecycleCallbacks(callback);

            // If the context is actually an Activity, get events without having the user to implement callbacks
            if (context instanceof Activity) {
                callback.onActivityCreated((Activity) context, null);
                callback.onActivityStarted((Activity) context);
                callback.onActivityResumed((Activity) context);
            }
        }

        // The receiver for the share-selected broadcast is registered only from API 22
        // (LOLLIPOP_MR1), the level at which a chooser can report the selected target through an
        // IntentSender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ShareChooserReceiver receiver = new ShareChooserReceiver(sharingManager);
            IntentFilter filter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            appContext.registerReceiver(receiver, filter);
        }
        // May pass null when the config has no listener; setShareListener can later replace this
        // value.
        manager.getShareLauncher().setListener(garladorConfig.getEventListener());
    }

    /**
     * Called once, by the thread that created the instance. Among other steps, it deletes any
     * recording left under the fixed screenshot recording id.
     */
    private void setupListeners() {
        connectivityReceiver.registerReceiver();
        client.setNotificationListener(new NotificationListenerImpl(this));
        sharingManager.postOnShareThread(new ShareThreadTask(this));
        recorder.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
    }

    /**
     * Returns versionName, or null when the lookup fails, in which case the constructor leaves
     * AnalyticsEvent's version unset.
     */
    @Nullable
    private String getAppVersion(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    @Nullable
    @Keep
    public static Garlador getInstance() {
        return instance;
    }

    /**
     * Returns true only when the URI resolves to a share link under linkBaseUrl and processing
     * completes. Null input, a call before start (the link is parked), a non-matching URI or a
     * RuntimeException all return false. On a match, the referral code is resolved, stored as
     * currentReferralCode, and a session is started with the original URI before the dispatcher is
     * told of the click.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri url) {
        long startTime = System.nanoTime();
        try {
            if (null == url) return false;
            Garlador garlador = Garlador.getInstance();
            if (null == garlador) {
                // Will be picked up in start()
                pendingDeepLink = url;
                DebugLogger.logDebug("Saving pre-start() url for later");
                return false;
            }
            // The link is matched against this instance's linkBaseUrl, so links built on another
            // base are ignored.
            ShareLink shareLink = CoreUtils.resolveShareLink(garlador.linkBaseUrl, url);
            if (null == shareLink) {
                Log.d("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", url.toString()));
                return false;
            }

            ReferralCode code = garlador.referralTracker.resolveCode(shareLink.referralCode);
            LinkClickedEvent event = new LinkClickedEvent(
                    Uri.parse(shareLink.url), code
            );
            garlador.currentReferralCode = code;
            garlador.sessionTracker.startSession(url, true);
            garlador.referralHandler.linkClicked(event);

            DebugLogger.recordTiming("handleDeepLink", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return false;
        }
        return true;
    }

    @Keep
    public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    /**
     * Recording and encoding need API 18 (JELLY_BEAN_MR2); below it this only logs a warning. The
     * start is handed to the recorder's scheduleStart with a possibly null config.
     */
    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recorder.scheduleStart(view, config);
            DebugLogger.recordTiming("startRecording", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void captureFrame(@Nullable View view) {
        captureFrame(view, null, false);
    }

    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        captureFrame(view, config, false);
    }

    /**
     * The view, config and forceAdd flag are forwarded as given to captureScheduledFrame; the
     * shorter overloads pass null and false.
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean forceAdd) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recorder.captureScheduledFrame(view, config, forceAdd);
            DebugLogger.recordTiming("captureFrame", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recorder.pause();
            // The sharing manager's cleanup runs only above N_MR1, i.e. API 26 and later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) sharingManager.maybeCleanup();
            DebugLogger.recordTiming("pauseRecording", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recorder.stop();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) sharingManager.maybeCleanup();
            DebugLogger.recordTiming("stopRecording", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    /**
     * The id is forwarded unchanged, including null.
     */
    @Keep
    public void deleteRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recorder.deleteRecording(recordingId);
            DebugLogger.recordTiming("deleteRecording", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Writes a static field on GifWriter, so the table applies process-wide, not just to this
        // instance.
        GifWriter.defaultColorTable = colorTable;
    }

    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    @Keep
    public void registerScoreChange(int scoreDelta) {
        long startTime = System.nanoTime();
        // The delta goes to the recorder's setOverflowLimit; the no-argument overload passes 1.
        // Unlike most methods here, a RuntimeException is not caught.
        recorder.setOverflowLimit(scoreDelta);
        DebugLogger.recordTiming("registerScoreChange", startTime);
    }

    @Nullable
    @Keep
    public GifImageView renderPreviewOfGif() {
        // Passes an empty string rather than null as the recording id.
        return renderPreviewOfGif("");
    }

    @Nullable
    @Keep
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return null;
        }
        // Pauses before reading preview data. This also records a pauseRecording timing and, on
        // API 26+, may run share cleanup. The timing recorded below covers only the preview step.
        this.pauseRecording();
        long startTime = System.nanoTime();
        try {
            PreviewData previewData = this.getPreviewDataForRecording(recordingId);
            // No view is built when the recorder has no preview data for the id.
            if (previewData == null) return null;
            GifImageView view = new GifImageView(appContext, previewData);
            DebugLogger.recordTiming("renderPreviewOfGif", startTime);
            return view;
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return null;
        }
    }

    @Keep
    public int getNumberOfFrames(@Nullable String recordingId) {
        long startTime = System.nanoTime();
        try {
            // Returns 0 if the recorder throws. The finally block records timing on every exit
            // path, including the return.
            return recorder.getFrameCount(recordingId);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return 0;
        } finally {
            DebugLogger.recordTiming("getNumberOfFrames", startTime);
        }
    }

    @Keep
    public int getRecordingScore(@Nullable String recordingId) {
        long startTime = System.nanoTime();
        try {
            Recording recording = recorder.findRecording(recordingId);
            if (null == recording) {
                DebugLogger.logWarning("No recording");
                // -1 marks both a missing recording and a thrown exception, so callers cannot tell
                // the two apart.
                return -1;
            }
            return recording.getRecordingScore();
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return -1;
        } finally {
            DebugLogger.recordTiming("getRecordingScore", startTime);
        }
    }

    @Keep
    public int getFrameRate(@Nullable String recordingId) {
        long startTime = System.nanoTime();
        try {
            return recorder.getFrameRateFor(recordingId);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            // Falls back to 10 when the recorder throws.
            return 10;
        } finally {
            DebugLogger.recordTiming("getFrameRate", startTime);
        }
    }

    @Nullable
    @Keep
    public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DebugLogger.logWarning("Recording and encoding require at least API 18");
            return null;
        }
        // Uses an action scope instead of a timing; endAction sits in finally so the scope is
        // closed on both success and exception.
        DebugLogger.startAction("preview");
        try {
            return recorder.getPreviewData(recordingId);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return null;
        } finally {
            DebugLogger.endAction();
        }
    }

    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
        recorder.setConfig(config);
    }

    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recorder.getConfig();
    }

    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig config) {
        sharingManager.setShareConfig(config);
    }

    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return sharingManager.getShareConfig();
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        recorder.setEnabled(keepCompletedRecordings);
    }

    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod) {
        // Delegates with a scale factor of 0.
        setCaptureMethod(captureMethod, 0);
    }

    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod, double scaleFactor) {
        long startTime = System.nanoTime();
        try {
            // A static call on RecordingManager, so the method applies globally rather than to
            // this instance's recorder.
            RecordingManager.setCaptureMethod(captureMethod, scaleFactor);
            DebugLogger.recordTiming("setCaptureMethod", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void share(@NonNull Activity activity) {
        shareInternal(activity, null, null);
    }

    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareInternal(activity, config, null);
    }

    /**
     * Package-private variant that also forwards a saved-instance Bundle; both public share
     * overloads pass null. The recorder is paused before the share UI is launched.
     */
    void shareInternal(@NonNull Activity activity, @Nullable ShareConfig config, @Nullable Bundle savedInstanceState) {
        DebugLogger.startAction("share");
        try {
            recorder.pause();
            sharingManager.share(activity, config, linkBaseUrl, null, savedInstanceState);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View view) {
        shareScreenshot(activity, view, null, null);
    }

    @Keep
    public void shareScreenshot(
            @NonNull final Activity activity,
            @Nullable final View view,
            @Nullable final RecordingConfig recordingConfig,
            @Nullable final ShareConfig shareConfig
    ) {
        DebugLogger.startAction("share-screenshot");
        try {
            // Below API 18 no screenshot can be captured, so this falls back to a plain share with
            // the same ShareConfig.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                share(activity, shareConfig);
                return;
            }
            long startTime = System.nanoTime();
            // The share happens in ScreenshotShareTask once the recorder has paused. startTime is
            // handed to the task rather than recorded here, and the action scope ends as soon as
            // pauseWithCallback returns.
            recorder.pauseWithCallback(new ScreenshotShareTask(this, startTime, recordingConfig, view, shareConfig, activity));
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Deprecated @Keep
    public void shareToMessenger(@NonNull Activity activity) {
        shareToMessenger(activity, null);
    }

    @Deprecated @Keep
    public void shareToTwitter(@NonNull Activity activity) {
        shareToTwitter(activity, null);
    }

    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Like the other targeted share methods below, this pauses the recorder, then calls one
     * sharing manager method with the given config and linkBaseUrl. Any RuntimeException is
     * logged.
     */
    @Deprecated @Keep
    public void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig config) {
        DebugLogger.startAction("share");
        try {
            recorder.pause();
            sharingManager.shareWithDefaultTargets(activity, config, linkBaseUrl);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Deprecated @Keep
    public void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig config) {
        DebugLogger.startAction("share");
        try {
            recorder.pause();
            sharingManager.shareWithTwitter(activity, config, linkBaseUrl);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config) {
        DebugLogger.startAction("share");
        try {
            recorder.pause();
            sharingManager.shareWithMessaging(activity, config, linkBaseUrl);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config) {
        DebugLogger.startAction("share");
        try {
            recorder.pause();
            sharingManager.shareWithEmail(activity, config, linkBaseUrl);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }

    @NonNull
    @Keep
    public List<Share> getShares(@Nullable ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Returns the sharing manager's current list at once; a callback, if given, receives server
     * updates. handleRef is a field on an interface and therefore static, so each call with a
     * callback replaces the handler for all earlier callbacks. On a RuntimeException, an immutable
     * empty list is returned.
     */
    @NonNull
    @Keep
    public List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            if (null != callback) {
                ShareCallback.handleRef.set(CoreUtils.createHandlerOrNull("ShareCallback"));
            }
            List<Share> shares = sharingManager.getShares(callback, filter);
            DebugLogger.recordTiming("getShares", startTime);
            return shares;
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
            return Collections.emptyList();
        }
    }

    @Keep
    public void deleteShares(@NonNull ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            // The filter decides which shares are removed; an exception is logged and nothing is
            // reported back.
            sharingManager.removeShares(filter);
            DebugLogger.recordTiming("deleteShares", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Deprecated @Keep
    public void setShareListener(@Nullable final ShareListener listener) {
        // Replaces the share launcher listener set from the config in the constructor; null clears
        // it. The DependencyManager is fetched without a context here, unlike in the constructor.
        if (listener == null) {
            DependencyManager.getInstance().getShareLauncher().setListener(null);
        } else {
            DependencyManager.getInstance().getShareLauncher().setListener(new ShareListenerAdapter(this, listener));
        }
    }

    @Keep
    public static void resetIdentity() {
        identityReset = true;
    }

    @NonNull
    Context getContext() {
        return appContext;
    }

    /**
     * The listener is not stored here; it is handed straight to the referral dispatcher's
     * getUserId.
     */
    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener onUserIdReceivedListener) {
        referralHandler.getUserId(onUserIdReceivedListener);
    }

    @Keep
    public static void setDebug(boolean enabled) {
        DebugLogger.setEnabled(enabled);
    }

    @Keep
    public static void submitDebugData(@Nullable String message) {
        DebugLogger.submitDebugData(message);
    }

    /**
     * Static passthrough to JNI. Like notifyRenderComplete below, it goes through JNI's selected
     * bridge, which is a NoopNativeBridge when the native library failed to load.
     */
    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    /**
     * How frames are captured: by drawing a View, or by reading the OpenGL ES 2 or 3 frame buffer.
     */
    @Keep
    public enum CaptureMethod {
        VIEW, OPENGLES2, OPENGLES3
    }

    @Keep
    public interface OnEventsReceivedListener {

        /**
         * Called with link clicks and share openings as {@link Event}s.
         **/
        void onEventsReceived(@NonNull List<Event> events);

    }

    @Keep
    public interface OnUserIdReceivedListener extends HandlerHolder {

        /**
         * Called with the user id once it is known.
         **/
        void onUserIdReceived(@NonNull String userId);

    }

    @Keep
    public interface ShareCallback extends HandlerHolder {

        /**
         * Called with the shares as updated from the server.
         **/
        void shares(@NonNull List<Share> shares);

    }

    @Keep
    public interface ShareFilter {

        /**
         * Whether the share is selected.
         **/
        boolean accept(@NonNull Share share);

    }

    /** @deprecated **/
    @Deprecated @Keep
    public interface ShareListener extends HandlerHolder {

        /**
         * Called when the user chose a share target (e.g. SMS)
         *
         * For some targets, this is invoked before the user completes the share, hence the method name.
         * This callback will not be invoked for all share targets.
         **/
        void didPossiblyCompleteShare();

        /**
         * Called when the user closed the share screen.
         *
         * This is called even if the user did not choose a share target.
         **/
        void didCompleteShare();

        /**
         * Called when the user dismissed the share screen.
         *
         * This will not happen if the share target (e.g. SMS) was chosen.
         * See {@link ShareListener#didPossiblyCompleteShare()} for that case.
         **/
        void didDismissShare();

    }
}
