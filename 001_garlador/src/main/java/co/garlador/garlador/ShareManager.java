/*
 * Builds and launches share flows and keeps the locally stored share records in step with the
 * server. startShare throttles callers, then posts work to a dedicated handler thread. There,
 * buildShareIntent creates a referral link, encodes the recording or picks a fallback image,
 * uploads and saves the share, and wraps a chooser of per-app intents in a ShareActivity intent.
 * Share records are kept as JSON strings in shared preferences, and every write rewrites the whole
 * set. ApiClient callbacks mark shares as submitted and merge server stats back in. Media whose
 * upload failed is moved into a retry directory and uploaded again by retryMediaUploads.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Builds share intents on a dedicated share thread and keeps the locally
 * stored shares in sync with the server.
 */
@SuppressWarnings("WeakerAccess")
class ShareManager implements ApiClient.ShareMediaListener, ApiClient.ShareSyncListener, ShareChannelTracker.ShareChannelListener {

    /**
     * Read on the caller's thread in startShare and replaced through setShareConfig from
     * elsewhere, so volatile makes a replacement visible to the next share.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

    private final Context appContext;
    private final ApiClient apiClient;
    private final EventQueue eventQueue;
    private final ReferralCodeManager referralCodeManager;
    private final RecordingManager recordingManager;
    private final Gson gson;
    private final SharedPreferences prefs;
    private final Handler handler;
    /**
     * Time of the last target cache refresh; it starts at zero, and refreshTargetCache compares
     * the current Clock.now against it.
     */
    private long lastCleanupMs = 0;
    private final SessionIdSource sessionIdSource;
    private ShareTargetCache targetCache;

    /**
     * These three statics are shared by every instance and are read and written only under the
     * ShareManager.class lock.
     */
    private static long minShareIntervalMs = 2000;
    private static long lastShareStartMs = 0;
    private static boolean shareInProgress = false;

    /**
     * A null argument resets the config to defaults, so getShareConfig never returns null.
     */
    void setShareConfig(@Nullable ShareConfig shareConfig) {
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull ShareConfig getShareConfig() {
        return this.shareConfig;
    }

    /**
     * Set by onComponentChosen when the user picks a target in the chooser.
     */
    private String selectedPackage;

    @Nullable String getSelectedPackage() {
        return this.selectedPackage;
    }

    void setSelectedPackage(@Nullable String selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    /**
     * @param appContext The default context to show share dialogues in, when an Activity can't
     *                   be passed directly.
     */
    public ShareManager(Context appContext) {
        this.appContext = appContext;
        Injector injector = Injector.getInstance();
        this.gson = injector.getGson();
        this.referralCodeManager = injector.getReferralCodeManager();
        this.recordingManager = injector.getRecordingManager();
        this.apiClient = injector.getApiClient();
        this.sessionIdSource = injector.getSessionIdSource();
        // The same instance is registered both as the share listener and as the upload failure
        // listener, which routes failed uploads to onUploadFailed.
        this.apiClient.setShareListener(this);
        this.apiClient.setUploadFailureListener(this);
        this.eventQueue = injector.getEventQueue();
        this.prefs = Injector.getInstance().getSharedPreferences();
        // All share building runs serially on this handler's thread, off the caller's thread.
        this.handler = FileUtils.createHandlerThread("ShareThread");
        this.targetCache = injector.getTargetCache();

        // Posted first, so Handler's FIFO queue runs it before any share task posted later. Builds
        // therefore see the filled MP4 set. The set is static, so each new instance adds the same
        // names again, and the HashSet ignores the duplicates.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ShareType.MP4.isAvailable(appContext)) {
                    mp4Packages.add(FACEBOOK_PACKAGE);
                    mp4Packages.add(FACEBOOK_LITE_PACKAGE);
                    mp4Packages.add("com.instagram.android");
                    mp4Packages.add("com.linecorp.linelite");
                    mp4Packages.add("com.tencent.androidqqmail");
                    mp4Packages.add("com.twitter.android");
                    mp4Packages.add("com.zing.zalo");
                    mp4Packages.add("jp.naver.line.android");
                    mp4Packages.add("com.viber.voip");
                    mp4Packages.add("com.imgur.mobile");
                    mp4Packages.add("kik.android");
                }
            }
        });
    }

    /**
     * Queues a task on the share thread; tasks run one at a time in posting order.
     */
    void post4(Runnable task) {
        this.handler.post(task);
    }

    private static final String DISCORD_PACKAGE = "com.discord";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_LITE_PACKAGE = "com.facebook.lite";
    private static final String FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca";
    private static final String FACEBOOK_MESSENGER_LITE_PACKAGE = "com.facebook.mlite";
    private static final String LINE_LITE_PACKAGE = "com.linecorp.linelite";
    private static final String LINE_PACKAGE = "jp.naver.line.android";
    private static final String KIK_PACKAGE = "kik.android";
    private static final String SNAPCHAT_PACKAGE = "com.snapchat.android";
    private static final String SKYPE_PACKAGE = "com.skype.raider";
    private static final String SLACK_PACKAGE = "com.Slack";
    private static final String REDDIT_PACKAGE = "com.reddit.frontpage";
    private static final String ZHIHU_PACKAGE = "com.zhihu.android";
    private static final String BLUE_MAIL_PACKAGE = "me.bluemail.mail";

    /**
     * Packages in this set still get a chooser entry, but queryTargetIntents attaches no media
     * file for them, so they receive text only.
     */
    private static final Set<String> excludedPackages = new HashSet<>();
    private static final List<String> messengerTargets = new ArrayList<>();
    private static final List<String> mailTargets = new ArrayList<>();
    private static final List<String> messageTargets = new ArrayList<>();
    /**
     * Packages that receive the MP4 rendering instead of their target's own share type; filled by
     * the constructor task only when MP4 is available.
     */
    private static final Set<String> mp4Packages = new HashSet<>();
    /**
     * Chooser intents for these packages get FLAG_ACTIVITY_NEW_TASK.
     */
    private static final Set<String> flaggedPackages = new HashSet<>();
    /**
     * The subset of exclusions that buildShareIntent toggles by strategy; the four other excluded
     * packages stay excluded for every share.
     */
    private static final Set<String> defaultExcludedPackages = new HashSet<>();
    private static final List<String> twitterTargets = new ArrayList<>();

    static {
        defaultExcludedPackages.add(FACEBOOK_PACKAGE);
        defaultExcludedPackages.add(FACEBOOK_LITE_PACKAGE);
        defaultExcludedPackages.add(FACEBOOK_MESSENGER_LITE_PACKAGE);
        defaultExcludedPackages.add(FACEBOOK_MESSENGER_PACKAGE);
        defaultExcludedPackages.add(LINE_LITE_PACKAGE);
        defaultExcludedPackages.add(LINE_PACKAGE);
        defaultExcludedPackages.add(KIK_PACKAGE);
        defaultExcludedPackages.add(SNAPCHAT_PACKAGE);
        defaultExcludedPackages.add(REDDIT_PACKAGE);
        synchronized (excludedPackages) {
            excludedPackages.addAll(defaultExcludedPackages);
            excludedPackages.add(SKYPE_PACKAGE);
            excludedPackages.add(SLACK_PACKAGE);
            excludedPackages.add(ZHIHU_PACKAGE);
            excludedPackages.add(BLUE_MAIL_PACKAGE);
        }
        // Target filters are substrings tested with String.contains against package names, so "gm"
        // matches any package name containing those letters, and "mail" also matches names such as
        // BLUE_MAIL_PACKAGE.
        messengerTargets.add("facebook.orca");
        messengerTargets.add("facebook.mlite");

        mailTargets.add("email");
        mailTargets.add("mail");
        mailTargets.add("gm");
        mailTargets.add("outlook");
        mailTargets.add("k9");

        messageTargets.add("messaging");
        messageTargets.add("mms");
        messageTargets.add("sms");
        messageTargets.add("conversations");

        twitterTargets.add("twitter");

        flaggedPackages.add(DISCORD_PACKAGE);
        flaggedPackages.add(SNAPCHAT_PACKAGE);
        flaggedPackages.add(FACEBOOK_LITE_PACKAGE);
    }

    /**
     * Returns at once; the intent is built and started later on the share thread. The throttle
     * drops a call only while a share is in progress and less than 2000 ms have passed since the
     * last start. Example: a start at 10000 ms, then a call at 11500 ms, is dropped (1500 < 2000),
     * while a call at 12100 ms goes ahead even if releaseShareLock was never called.
     */
    public void startShare(@Nullable final Activity activity, @Nullable final ShareConfig shareConfig, @NonNull final String source,
                           @Nullable final List<String> targetFilter, @Nullable final Bundle payload) {
        // Only one share may start within the minimum interval while another is in progress
        synchronized (ShareManager.class) {
            long now = SystemClock.elapsedRealtime();
            if (shareInProgress && now - lastShareStartMs < minShareIntervalMs) {
                Logger.logDebug("Share already in progress, aborting");
                return;
            } else {
                shareInProgress = true;
                lastShareStartMs = now;
            }
        }

        // Captured before posting so Logger.recordQueueWait can measure how long the task waited
        // on the share thread.
        final long startTime = System.nanoTime();
        ShareActivity.fullShareDuration = startTime;

        // Merged on the caller's thread, so a later setShareConfig call cannot change a share that
        // is already queued.
        final ImmutableShareConfig immutableConfig = this.shareConfig.mergeWith(shareConfig);

        this.post4(new Runnable() {
            @Override
            public void run() {
                Logger.beginTrace("SharingManager.share");
                try {
                    Logger.recordQueueWait(startTime);

                    // Select the application context if the activity was not passed; it starts
                    // the share activity in a new task.
                    Context activityContext = activity != null ? activity : appContext;
                    Intent chooserIntent = buildShareIntent(immutableConfig, source, targetFilter, payload);
                    // Starting an activity from a non-Activity context requires a new task.
                    if (activity == null) chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityContext.startActivity(chooserIntent);
                    // The share event is enqueued only after startActivity returns without
                    // throwing.
                    String sessionId = sessionIdSource.getSessionId();
                    //noinspection ConstantConditions
                    eventQueue.enqueue(EventFactory.createShareEvent(
                            sessionId, referralCodeManager.getReferralCode().getShareId()
                    ));
                } catch (RuntimeException e) {
                    // Reported rather than rethrown, so one failing share does not kill the share
                    // thread; shareInProgress is left as it was.
                    Logger.reportThrowable(e);
                } finally {
                    Logger.endTrace();
                }
            }
        });
    }

    /**
     * Clears the in-progress flag so the next startShare is not held back by the 2000 ms window.
     */
    static void releaseShareLock() {
        synchronized (ShareManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Builds the intent used to launch the share activity, wrapping the chooser intent.
     *
     * @param shareConfig The share config
     * @return A ShareActivity intent.
     */
    @NonNull Intent buildShareIntent(@NonNull ImmutableShareConfig shareConfig, @NonNull final String source, @Nullable List<String> targetFilter, @Nullable Bundle payload) {

        // Runs on the share thread; the steps must keep this order, because the referral code that
        // buildShareUri attaches is what lets saveShare persist the record.
        Share share = shareConfig.toShare();

        RecordingConfig recordingConfig = new RecordingConfig();
        recordingConfig.id(shareConfig.getRecordingId());

        Recording recording = this.recordingManager.getRecording(recordingConfig);
        if (recording.getMediaId() == null) {
            recording.setMediaId(null);
        }
        // The share carries the recording's media id so the server record and the encoded media
        // refer to the same item.
        share.setMediaId(recording.getMediaId());

        // Creates a fresh referral code and sets it on the share; persistShares drops any share
        // without one.
        Uri uri = this.buildShareUri(share, source);
        Logger.annotateBoolean("hasUrl", !Uri.parse("/").equals(share.getUrl()));

        File fallbackImageFile = null;
        Logger.annotate("media", "no-source");

        if (recording.hasFrames()) {
            List<MediaEncoder> encoders = MediaEncoder.getEncoders();
            // A barrier is created only for two or more encoders, sized to their count so each
            // encoder can wait for the others; a single encoder gets null.
            CyclicBarrier encodeBarrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
            for (MediaEncoder encoder : encoders) {
                encodeMedia(encoder, recording, shareConfig, share, encodeBarrier);
            }
            Logger.annotate("media", "encode");
        } else {
            // Without frames, a drawable resource id wins over an asset path; an id of 0 means no
            // resource was configured, and if neither is set the share is text only.
            share.markGifFallback();
            if (shareConfig.getFallbackImage() != 0) {
                fallbackImageFile = FileUtils.getDrawableCopy(appContext, shareConfig.getFallbackImage());
                Logger.annotate("fallback", "bitmap");
            } else if (shareConfig.getFallbackImageAsset() != null) {
                fallbackImageFile = FileUtils.getAssetCopy(appContext, shareConfig.getFallbackImageAsset());
                Logger.annotate("fallback", "path");
            }
        }

        // The share is uploaded and stored locally before the chooser is built.
        apiClient.uploadShare(share);
        saveShare(share);

        String uriString = uri.toString();
        String message = buildMessage(shareConfig.getMessage(), uriString);
        String htmlMessage = buildHtmlMessage(shareConfig.getMessage(), uriString);

        // This changes the static exclusion set for all later shares: MEDIA lets the
        // default-excluded apps receive media, and any other strategy puts them back to text only.
        if (shareConfig.getStrategy() == SharingStrategy.MEDIA) {
            synchronized (excludedPackages) {
                excludedPackages.removeAll(defaultExcludedPackages);
            }
        } else {
            synchronized (excludedPackages) {
                excludedPackages.addAll(defaultExcludedPackages);
            }
        }

        // The chooser travels as an extra of the ShareActivity intent together with the share id;
        // startShare then launches ShareActivity rather than the chooser itself.
        Intent chooserIntent = buildChooserIntent(recording, message, htmlMessage, share.getShareId(), fallbackImageFile, targetFilter, payload);
        Intent shareActivityIntent = new Intent(appContext, ShareActivity.class);
        shareActivityIntent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        shareActivityIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return shareActivityIntent;
    }

    /**
     * These helpers pass the static target lists themselves, because queryTargetIntents names the
     * channel by comparing list references, not contents.
     */
    void shareViaMessenger(@Nullable Activity activity, @Nullable ShareConfig shareConfig, @NonNull String source) {
        startShare(activity, shareConfig, source, messengerTargets, null);
    }

    void shareViaTwitter(@Nullable Activity activity, @Nullable ShareConfig shareConfig, @NonNull String source) {
        startShare(activity, shareConfig, source, twitterTargets, null);
    }

    void shareViaMessaging(@Nullable Activity activity, @Nullable ShareConfig shareConfig, @NonNull String source) {
        startShare(activity, shareConfig, source, messageTargets, null);
    }

    void shareViaEmail(@Nullable Activity activity, @Nullable ShareConfig shareConfig, @NonNull String source) {
        startShare(activity, shareConfig, source, mailTargets, null);
    }

    /**
     * Each call creates a new referral code, so every share gets its own link.
     */
    private Uri buildShareUri(Share share, String source) {

        ReferralCode referralCode = referralCodeManager.createCode();
        share.setReferralCode(referralCode);

        String host = "share.example";

        try {
            // Falls back to the default host when the generated R class cannot be loaded.
            host = appContext.getResources().getString(R.string.garlador_host);
        } catch (NoClassDefFoundError e) {
            Logger.logAndRecord("Failed to load link domain from string resources, using default");
        }

        return share.buildShareUri(referralCode, host, source);
    }

    /**
     * The intent set keeps the insertion order of the target cache. Its last intent becomes the
     * chooser's main target, and the rest are passed as initial intents. Example: four intents
     * give an array of three plus lastIntent as the fourth.
     */
    private Intent buildChooserIntent(@NonNull Recording recording, @NonNull String message, @NonNull String htmlMessage, @NonNull String shareId, @Nullable File fallbackImageFile, @Nullable List<String> targetFilter, @Nullable Bundle payload) {
        long start = System.nanoTime();

        Set<LabeledIntent> intentSet = queryTargetIntents(recording, message, htmlMessage, fallbackImageFile, targetFilter, payload);

        // With no matching targets, a plain system chooser is built around the fallback image, or
        // the recording's GIF file when there is none.
        if (intentSet.size() == 0) {
            Logger.logAndRecord("Unable to create Sharekit chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            Uri gifUri;
            if (fallbackImageFile != null) {
                gifUri = getFileUri(fallbackImageFile);
            } else {
                gifUri = getFileUri(ShareType.GIF.createFile(appContext, recording.getIdentifier(), recording.getMediaId()));
            }
            Intent plainChooser = populateIntent(new Intent(), gifUri, message, htmlMessage, null, null);
            return Intent.createChooser(plainChooser, "Share GIF");
        }

        // Remove last intent, this is the one that goes into the chooser (it will not be shown in the initial intent chooser)
        // At least one intent is needed, otherwise there will be no chooser.
        LabeledIntent[] intents = new LabeledIntent[intentSet.size() - 1];
        Iterator<LabeledIntent> it = intentSet.iterator();
        LabeledIntent lastIntent = null;
        // Walks the iterator once; the break at the last index leaves that intent in lastIntent
        // instead of in the array.
        for (int i = 0; i < intentSet.size(); i++) {
            lastIntent = it.next();
            if (i == intentSet.size() - 1) {
                break;
            }
            intents[i] = lastIntent;
        }
        Logger.annotateInt("packageCount", intentSet.size());

        Intent chooserIntent;

        // On API 22 and above, the chooser reports the picked component through a broadcast
        // PendingIntent carrying the share id. With request code 0 and FLAG_UPDATE_CURRENT, a
        // later share replaces the extras of the same pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intentSelectedReceiverIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            intentSelectedReceiverIntent.putExtra("EXTRA_SHARE_ID", shareId);

            chooserIntent = Intent.createChooser(
                    lastIntent,
                    "Share GIF",
                    PendingIntent.getBroadcast(
                            appContext,
                            0,
                            intentSelectedReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    ).getIntentSender()
            );
        } else {
            chooserIntent = Intent.createChooser(lastIntent, "Share GIF");
        }


        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        Logger.logTiming("getChooserIntent", start);
        return chooserIntent;
    }

    /**
     * Builds one explicit ACTION_SEND intent per cached target that passes the filter. If a filter
     * matches nothing, it retries once with no filter; that call cannot recurse again, because the
     * filter is null.
     */
    private Set<LabeledIntent> queryTargetIntents(@NonNull Recording recording, @NonNull String message, @NonNull String htmlMessage, @Nullable File fallbackImageFile, @Nullable List<String> targetFilter, @Nullable Bundle payload) {
        Set<LabeledIntent> intentSet = new LinkedHashSet<>();

        // A copy taken under the lock, so buildShareIntent can toggle exclusions while this method
        // iterates.
        Set<String> localExcludedPackages = new HashSet<>(9);

        synchronized (excludedPackages) {
            localExcludedPackages.addAll(excludedPackages);
        }

        // True whenever the recording has frames, whichever format a target ends up receiving.
        boolean includeMP4 = recording.hasFrames();

        for (ShareTarget target : this.targetCache.getCachedPackages()) {
            String packageName = target.getPackageName();

            if (targetFilter != null) {
                boolean include = false;
                for (String s : targetFilter) {
                    if (packageName.contains(s)) {
                        include = true;
                        break;
                    }
                }

                if (!include) {
                    continue;
                }
            }

            File mediaFile = null;

            // Media choice order: the fallback image first, then MP4 for MP4 packages, then the
            // target's own share type. Excluded packages, and recordings with no frames and no
            // fallback, get a null file and so a text-only intent.
            if (!localExcludedPackages.contains(packageName)) {
                if (fallbackImageFile != null) {
                    mediaFile = fallbackImageFile;
                } else if (includeMP4) {
                    if (mp4Packages.contains(packageName)) {
                        mediaFile = ShareType.MP4.createFile(appContext, recording.getIdentifier(), recording.getMediaId());
                    } else {
                        mediaFile = target.getShareType().createFile(appContext, recording.getIdentifier(), recording.getMediaId());
                    }
                }
            }

            Uri uri = getFileUri(mediaFile);
            Intent intent = populateIntent(new Intent(), uri, message, htmlMessage, payload, packageName);

            // The explicit component sends each entry straight to the cached activity instead of
            // resolving the intent again.
            intent.setComponent(new ComponentName(packageName, target.getActivityName()));

            if (flaggedPackages.contains(packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intentSet.add(new LabeledIntent(intent, packageName, target.getLabel(), target.getIcon()));
        }
        if (targetFilter != null) {
            if (intentSet.size() == 0) {
                Logger.logAndRecord("Unable to get targeted intents, defaulting to regular share");
                return this.queryTargetIntents(recording, message, htmlMessage, fallbackImageFile, null, payload);
            } else {
                // Reference comparison, so only the static lists passed by the shareVia helpers
                // are annotated; other filter lists get no channel annotation.
                if (targetFilter == mailTargets) {
                    Logger.annotate("targetChannel", "mail");
                } else if (targetFilter == messageTargets) {
                    Logger.annotate("targetChannel", "messages");
                } else if (targetFilter == messengerTargets) {
                    Logger.annotate("targetChannel", "messenger");
                } else if (targetFilter == twitterTargets) {
                    Logger.annotate("targetChannel", "twitter");
                }
            }
        }
        return intentSet;
    }

    /**
     * Requires API 18.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeMedia(@NonNull MediaEncoder encoder, @NonNull Recording recording, @NonNull ImmutableShareConfig shareConfig, @NonNull Share share, @Nullable CyclicBarrier encodeBarrier) {
        encoder.encodeAndShare(appContext, recording, shareConfig, share, this.apiClient, encodeBarrier);
    }

    @Nullable
    private Uri getFileUri(@Nullable File mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        Uri uri = null;
        String providerAuthority = getProviderAuthority();
        try {
            // The NullPointerException signals that no provider is declared with this authority.
            // It is logged and reported, and null is returned, so the share falls back to text.
            uri = GarladorFileProvider.getUriForFile(appContext, providerAuthority, mediaFile);
        } catch (NullPointerException e) {
            Logger.logAndRecord("Application is misconfigured, there's no file provider declared with " +
                    "the expected authority '%s'. If using Unity, make sure the " +
                    "AndroidManifest.xml is updated by clicking \"Save changes\" in " +
                    "the Sharekit configuration.", providerAuthority);
            Logger.reportThrowable(e);
        }
        return uri;
    }

    private String buildMessage(String text, String uriString) {
        return text + "\n" + uriString;
    }

    private String buildHtmlMessage(String text, String uriString) {
        // The visible link text is the URL without its scheme
        String twitterUriString = uriString.replaceFirst("[a-z]+://", "");
        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", text, uriString, twitterUriString);
    }

    private Intent populateIntent(@NonNull Intent shareIntent, @Nullable Uri uri, String message, String htmlMessage, @Nullable Bundle payload, @Nullable String packageName) {
        // Null becomes an empty string so the YouTube equals check below does not throw.
        if (packageName == null) {
            packageName = "";
        }
        shareIntent.setAction(Intent.ACTION_SEND);

        if (uri == null) {
            shareIntent.setType("text/plain");
        } else {
            ContentResolver cR = appContext.getContentResolver();
            // The MIME type comes from the content resolver for the provider Uri. Read access is
            // both set as an intent flag and granted explicitly to the named package.
            shareIntent.setType(cR.getType(uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // YouTube gets the message as subject and tags as text
        if (packageName.equals("com.google.android.youtube")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + FileUtils.getAppName(appContext));
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // The HTML text is added for every target, alongside the plain text.
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);

        // Payload extras are applied last, so payload keys such as EXTRA_TEXT override the values
        // set above.
        if (payload != null) {
            shareIntent.putExtras(payload);
        }
        return shareIntent;
    }

    private String getProviderAuthority() {
        // Must match the authority of the file provider declared in the manifest. Example: package
        // "com.game" gives "com.game.garlador_file_provider".
        return appContext.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Null is ignored; anything else is inserted or replaced by share id.
     */
    void saveShare(@Nullable final Share share) {
        if (share == null) {
            return;
        }

        upsertShare(share);
    }

    /**
     * Read-modify-write of the whole stored set: it replaces the first stored share with a
     * referral code and a matching share id, or appends when none matches, then rewrites
     * everything.
     */
    private void upsertShare(Share share) {

        List<Share> shares = loadShares();
        boolean foundAndUpdated = false;
        for (int i = 0; i < shares.size(); i++) {
            //noinspection ConstantConditions
            if (shares.get(i).getReferralCode() != null && shares.get(i).getShareId().equals(share.getShareId())) {
                shares.set(i, share);
                foundAndUpdated = true;
                break;
            }
        }
        if (!foundAndUpdated) {
            shares.add(share);
        }
        persistShares(shares);
    }

    @NonNull
    private List<Share> loadShares() {
        // Stored as a string set, so the load order is not the save order. Malformed entries are
        // skipped here and disappear on the next persistShares, which writes only the parsed list.
        Set<String> sharesString = prefs.getStringSet("garlador-shares", Collections.<String>emptySet());

        List<Share> shares = new ArrayList<>();
        for (String shareString : sharesString) {
            try {
                Share share = gson.fromJson(shareString, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonSyntaxException e) {
                Logger.logAndRecord("Local share JSON was malformed, skipping it");
            }
        }

        return shares;
    }

    /**
     * Shares without a referral code are dropped, and identical JSON strings collapse into one
     * entry. apply() writes asynchronously.
     */
    private void persistShares(@NonNull List<Share> shares) {
        Set<String> sharesString = new HashSet<>();
        for (Share share : shares) {
            //noinspection ConstantConditions
            if (share.getReferralCode() != null) {
                sharesString.add(gson.toJson(share));
            }
        }
        prefs.edit().putStringSet("garlador-shares", sharesString).apply();
    }

    /**
     * With a filter, only submitted shares that pass it are returned; without one, every stored
     * share is returned, unsubmitted ones included. The list holds local data. Synced stats arrive
     * later through the callback, which is never called when the list is empty.
     */
    List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        List<Share> allShares = loadShares();

        final List<Share> list = new ArrayList<>();

        if (filter != null) {
            for (Share share : allShares) {
                // Do not return unsubmitted shares to the user
                if (!share.getSubmitted()) {
                    continue;
                }
                try {
                    if (filter.accept(share)) {
                        list.add(share);
                    }
                } catch (RuntimeException e) {
                    // Exceptions thrown by the caller's filter are wrapped, so they can be told
                    // apart from this class's own failures.
                    throw new WrappedException(e);
                }
            }
        } else {
            list.addAll(allShares);
        }

        // Sync the returned shares with the server
        if (list.size() > 0) {
            syncShares(list, callback);
        }

        return list;
    }

    private void syncShares(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback fetchShareCallback) {
        apiClient.updateShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> sharesWithStats) {
                onSharesSynced(sharesWithStats, fetchShareCallback);
            }
        });
    }

    /**
     * Each share is upserted on its own, so n shares cause n loads and n writes of the preferences
     * set. The callback is then handed to FileUtils.postOrRun.
     */
    private void onSharesSynced(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback fetchShareCallback) {
        for (Share share : shares) {
            upsertShare(share);
        }

        if (fetchShareCallback != null) {
            FileUtils.postOrRun(fetchShareCallback, new Runnable() {
                @Override
                public void run() {
                    fetchShareCallback.shares(shares);
                }
            });
        }
    }

    /**
     * Keeps only shares the filter rejects and rewrites the set; a null filter throws
     * NullPointerException as soon as one stored share exists.
     */
    void removeShares(Garlador.ShareFilter shareFilter) {
        List<Share> allShares = loadShares();
        List<Share> updated = new ArrayList<>();

        for (Share share : allShares) {
            if (!shareFilter.accept(share)) {
                updated.add(share);
            }
        }

        persistShares(updated);
    }

    @Override
    public void onSharesFetched(List<Share> shareWithStats) {
        markSharesAsSent(shareWithStats);
    }

    @Override
    public void onUploadFailed(File mediaFile, Share share) {
        saveMediaFile(mediaFile, share);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        markSharesAsSent(shares);
    }

    /**
     * Shares returned by the server are flagged as submitted before being merged into local
     * storage, which makes them visible to filtered getShares calls.
     */
    private void markSharesAsSent(List<Share> shares) {
        for (Share share : shares) {
            share.setSubmitted(true);
        }
        onSharesSynced(shares, null);
    }

    /**
     * Keeps the retry directory small. Existing files with the same extension are ordered by
     * FileUtils.sortByModified and removed from the front until fewer than two remain. Example:
     * three old .mp4 files leave one, and with the new file that makes two.
     */
    void saveMediaFile(File mediaFile, Share share) {
        File retryDir = FileUtils.getRetryDir(appContext);
        final String extension = FileUtils.getExtension(mediaFile);

        File[] existingMedia = retryDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });

        if (existingMedia == null) {
            Logger.logAndRecord("Unable to delete existing media, none found");
        } else {
            List<File> existingMediaList = new ArrayList<>(Arrays.asList(existingMedia));
            existingMediaList = FileUtils.sortByModified(existingMediaList, true);

            while (existingMediaList.size() >= 2) {
                File fileToDelete = existingMediaList.remove(0);
                if (!fileToDelete.delete()) {
                    Logger.logWarning("Failed to delete file: %s", fileToDelete.getAbsolutePath());
                }
            }
        }

        // Naming the file after the share id lets retryMediaUploads recover the share from the
        // filename.
        File renamedFile = new File(retryDir.getAbsolutePath() + "/" + share.getShareId() + extension);
        if (!mediaFile.renameTo(renamedFile)) {
            Logger.logDebug("Unable to rename " + mediaFile.getPath() + " to " + renamedFile.getPath());
        }
    }

    void retryMediaUploads() {
        // A null array means the directory could not be listed, so nothing is retried.
        File[] files = FileUtils.getRetryDir(appContext).listFiles();
        if (files == null) {
            Logger.logDebug("Failed to get create get files in media retry directory");
            return;
        }
        for (File mediaFile : files) {
            ShareType type = null;
            // The first ShareType whose extension ends the name is used; files matching no type
            // are skipped.
            for (ShareType format : ShareType.values()) {
                if (mediaFile.getName().endsWith(format.extension)) {
                    type = format;
                    break;
                }
            }
            if (type == null) {
                continue;
            }
            String shareId = mediaFile.getName().replace(type.extension, "");
            Share share = null;
            // Stored shares are reloaded for each file; no break, so the last share with a
            // matching id wins.
            for (Share s : loadShares()) {
                if (s.getShareId().equals(shareId)) {
                    share = s;
                }
            }
            if (share == null) {
                // With no stored record, a placeholder share carries only a referral code built
                // from the id taken from the filename.
                share = new Share(null, null);
                share.setReferralCode(new ReferralCode(null, shareId));
            }
            apiClient.uploadGif(appContext, type, mediaFile, share);
        }
    }

    /**
     * Uploads again every stored share not yet marked submitted.
     */
    void resumeUnsentShares() {
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.getSubmitted()) {
                apiClient.uploadShare(share);
            }
        }
    }

    /**
     * Refreshes at most once per five minutes (300000 ms); the timestamp is taken after the
     * refresh, so the window starts when the refresh ends.
     */
    void refreshTargetCache() {
        long now = Clock.now();
        if (now - this.lastCleanupMs < 5L * 60L * 1000L) {
            return;
        }
        this.targetCache.refreshAll();
        this.lastCleanupMs = Clock.now();
    }

    /**
     * Called with the component picked in the chooser. It records the package, enqueues a
     * channel-selected event, and raises the frecency score of that exact package and activity
     * pair in the target cache.
     */
    @Override
    public void onComponentChosen(String packageName, String activityName) {
        this.setSelectedPackage(packageName);
        NetworkEvent event = new NetworkEvent("share-channel-selected", this.sessionIdSource.getSessionId());
        event.eventData.channel = packageName;
        eventQueue.enqueue(event);
        this.targetCache.incrementFrecency(packageName, activityName);
    }
}
