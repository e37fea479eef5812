/*
 * Builds and launches Android share choosers for a recording and keeps a local JSON record of
 * every share. share() applies a static throttle, merges configuration and posts the rest to a
 * background handler, where createShareIntent starts media encoding, uploads and saves the share,
 * and wraps a chooser in a ShareActivity intent. Chooser targets come from a cached activity list
 * ordered by one of four per-strategy behavior maps. The server replaces those maps through
 * onShareBehaviorsLoaded under mapLock; empty or missing maps fall back to built-in defaults. API
 * client callbacks mark shares submitted, move failed media into a retry directory, and feed the
 * retry methods.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

@SuppressWarnings("WeakerAccess")
class SharingManager implements ChannelSelectedListener, MediaUploadListener, ShareListener, ShareBehaviorListener {
	/**
	 * Each entry is a fragment matched with String.contains against package names, so "sms"
	 * matches a package such as a.b.sms. buildTargetedIntents also compares these arrays by
	 * reference to label the target channel.
	 */
	private static final String[] MESSENGER_PACKAGES = {"facebook.orca", "facebook.mlite"};
    private static final String[] EMAIL_PACKAGES = {"email", "mail", "gm", "outlook", "k9"};
    private static final String[] MESSAGING_PACKAGES = {"messaging", "mms", "sms", "conversations"};
    private static final String[] TWITTER_PACKAGES = {"twitter"};

    // Minimum time between share starts while a share is still marked as in progress
    private static long minDelayMs = 2000;
    /**
     * This flag is static, so the throttle spans every instance. It is read and written only under
     * the SharingManager.class lock, and clearInProgress resets it.
     */
    private static boolean inProgress = false;
    /**
     * elapsedRealtime of the last share that passed the throttle.
     */
    private static long lastShareTime;

    private final Context context;
    final ReferralTracker referralTracker;
    final ApiClient apiClient;
    final SessionIdSource settings;
    private final SharedPreferences prefs;
    private final RecordingManager recordingManager;
    private final Gson gson;
    /**
     * Holds a HawkAuthHeader.currentTime value. Because it starts at 0, the first maybeCleanup
     * call refreshes the cache.
     */
    private long lastCleanup = 0;
    private CachedActivityManager activityCache;
    final EventManager eventManager;
    /**
     * A single background thread named "ShareThread", so work posted here runs one item at a time
     * in posting order.
     */
    final Handler shareHandler;
    private String targetPackage;
    @Nullable
    private volatile Runnable completionCallback;

    // Guards the behavior maps below
    private final Object mapLock = new Object();
    @Nullable
    private Map<String, Integer> linkGifBehaviors;
    @Nullable
    private Map<String, Integer> linkImageBehaviors;
    @Nullable
    private Map<String, Integer> mediaGifBehaviors;
    @Nullable
    private Map<String, Integer> mediaImageBehaviors;

    /**
     * Never null, because setShareConfig replaces null with a fresh default ShareConfig.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

	/**
	 * Registers this instance with the API client as share, media and cached listener, so
	 * callbacks arrive here. It then schedules the delayed startup task on the share thread.
	 */
	public SharingManager(final Context context)
	{
		this.context = context;

		DependencyManager dependencies = DependencyManager.getInstance();

		gson = dependencies.getGson();
		referralTracker = dependencies.getReferralTracker();
		recordingManager = dependencies.getRecordingManager();
		this.apiClient = dependencies.getApiClient();
        settings = dependencies.getSettings();

		apiClient.setShareListener(this);
        apiClient.setMediaListener(this);
		this.eventManager = dependencies.getEventManager();
		this.prefs = DependencyManager.getInstance().getSharedPreferences();
        shareHandler = CoreUtils.createBackgroundHandler("ShareThread");
        activityCache = dependencies.getActivityCache();
        apiClient.setCachedListener(this);

        // Runs two seconds after construction on the share thread, not on the caller's thread.
        shareHandler.postDelayed(new DelayedStartupTask(this), 2000L);
    }

    void setShareConfig(@Nullable ShareConfig config) {
        if (config == null) {
            shareConfig = new ShareConfig();
        } else {
            shareConfig = config;
        }
    }

    @NonNull
    ShareConfig getShareConfig() {
        return shareConfig;
    }

    @Nullable
    String getTargetPackage() {
        return targetPackage;
    }

    void setTargetPackage(@Nullable String targetPackage) {
        this.targetPackage = targetPackage;
    }

    void postOnShareThread(Runnable r) {
        shareHandler.post(r);
    }

    /**
     * Run once, by runCompletionCallback, when the result of the share is reported.
     */
    void setCompletionCallback(@Nullable Runnable callback) {
        completionCallback = callback;
    }

    void runCompletionCallback() {
        // Copies the field to a local and clears it before running, so a later call finds null and
        // does nothing.
        Runnable callback = completionCallback;
        completionCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Calls are rejected only while a share is marked in progress and fewer than minDelayMs have
     * passed since the last accepted one. Example: accepted at 10,000 ms, a call at 11,500 is
     * rejected but one at 12,000 is accepted (12,000 − 10,000 is not below 2,000). After
     * clearInProgress every call is accepted.
     */
    public void share(
            @NonNull final Activity activity,
            @Nullable ShareConfig overrideShareConfig,
            @NonNull final Uri shareBaseUri,
            @Nullable final String[] targets,
            @Nullable final Bundle extrasForChooser
    ) {
        synchronized (SharingManager.class) {
            long now = SystemClock.elapsedRealtime();
            if (inProgress && now - lastShareTime < minDelayMs) {
                DebugLogger.logDebug("Share already in progress, aborting");
                return;
            }
            inProgress = true;
            lastShareTime = now;
        }
        // The same nanoTime start is stored for ShareActivity and handed to the task, so both time
        // from one instant.
        final long chooseTimestamp = System.nanoTime();
        ShareActivity.fullShareStart = chooseTimestamp;

        // The override may be null; the merged immutable config is what the background task reads,
        // so later setShareConfig calls don't affect this share.
        final ImmutableShareConfig config = shareConfig.mergeWith(overrideShareConfig);
        final SharingStrategy strategy = config.getStrategy();
        DebugLogger.setActionObjectAttribute("strategy", strategy);
        DebugLogger.setActionAttribute("baseUrl", shareBaseUri.getHost() + shareBaseUri.getPath());
        Locale locale = Locale.getDefault();
        DebugLogger.setActionAttribute("locale_country", locale.getCountry());
        DebugLogger.setActionAttribute("locale_language", locale.getLanguage());
        // Locale.getScript exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DebugLogger.setActionAttribute("locale_script", locale.getScript());
        }

        // Intent building, encoding and uploads happen on the share thread, so share() returns
        // quickly.
        postOnShareThread(new ShareStartTask(this, chooseTimestamp, config, shareBaseUri, targets, extrasForChooser, activity));
	}

    static void clearInProgress() {
        synchronized (SharingManager.class) {
            inProgress = false;
        }
    }

    /**
     * Must run after share() has posted its task. It creates the share with a new referral code,
     * attaches the recording's file id, starts encoding or picks a fallback image, uploads and
     * saves the share, and returns an intent for ShareActivity carrying the chooser intent and
     * share id.
     */
    @NonNull
    Intent createShareIntent(@NonNull final ImmutableShareConfig config, @NonNull final Uri shareBaseUri,
                             @Nullable final String[] targets, @Nullable final Bundle extrasForChooser) {
        Share share = config.createShare(referralTracker.createCode());
        share.setBaseUrlFromUri(shareBaseUri);
        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        Recording recording = recordingManager.getOrCreateRecording(recordingConfig);
        if (recording.getFileId() == null) {
            recording.setFileId(null);
        }
        share.setMediaId(recording.getFileId());
        final Uri url = getShareUri(shareBaseUri, share);

        // hasUrl is false only when the share's URL is exactly "/".
        boolean hasUrl = !Uri.parse("/").equals(share.getUrl());
        DebugLogger.setActionBooleanAttribute("hasUrl", hasUrl);

        File mediaSource = null;
        DebugLogger.setActionAttribute("media", "no-source");
        if (recording.hasMedia()) {
            if (recording.usesHelperOnly()) {
                runMediaEncoder(MediaEncoder.getHelper(), recording, config, share, null);
            } else {
                final List<MediaEncoder> encoderList = MediaEncoder.getEncoders(context);
                // One barrier party per encoder, passed to each encoder; with zero or one encoder
                // there is nothing to coordinate, so it is null.
                final CyclicBarrier barrier = encoderList.size() > 1 ? new CyclicBarrier(encoderList.size()) : null;

                for (final MediaEncoder e : encoderList) {
                    runMediaEncoder(e, recording, config, share, barrier);
                }
            }
            DebugLogger.setActionAttribute("media", "encode");
        } else {
            // Without recorded media a configured drawable resource (non-zero id) wins over an
            // asset path. If neither is set, mediaSource stays null and every target intent falls
            // back to text/plain.
            share.markGifFallback();
            if (config.getFallbackImage() != 0) {
                mediaSource = CoreUtils.copyDrawableToFile(context, config.getFallbackImage());
                DebugLogger.setActionAttribute("fallback", "bitmap");
            } else if (config.getFallbackImageAsset() != null) {
                mediaSource = CoreUtils.copyAssetToFile(context, config.getFallbackImageAsset());
                DebugLogger.setActionAttribute("fallback", "path");
            }
        }

        // The share is saved unsubmitted here. When the server confirms it, onSharesSubmitted
        // upserts a copy with the same shareId that replaces this entry.
        apiClient.uploadShare(share);
        saveShare(share);

        final String urlString = url.toString();
        final String message = config.getMessage();
        final String fullMessage = joinMessage(message, urlString);
        final String fullHtmlMessage = buildHtmlMessage(message, urlString);

        final Intent chooserIntent = createChooserIntent(recording, fullMessage, fullHtmlMessage, share.getShareId(), config, mediaSource, targets, extrasForChooser);

        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        intent.putExtra("EXTRA_SHARE_ID", share.getShareId());

        return intent;
    }

    void shareWithDefaultTargets(
            @NonNull final Activity activity,
            @Nullable ShareConfig overrideShareConfig,
            @NonNull final Uri shareBaseUri
    ) {
        share(activity, overrideShareConfig, shareBaseUri, MESSENGER_PACKAGES, null);
    }

    void shareWithTwitter(
            @NonNull final Activity activity,
            @Nullable ShareConfig overrideShareConfig,
            @NonNull final Uri shareBaseUri
    ) {
        share(activity, overrideShareConfig, shareBaseUri, TWITTER_PACKAGES, null);
    }

    void shareWithMessaging(
            @NonNull final Activity activity,
            @Nullable ShareConfig overrideShareConfig,
            @NonNull final Uri shareBaseUri
    ) {
        share(activity, overrideShareConfig, shareBaseUri, MESSAGING_PACKAGES, null);
    }

    void shareWithEmail(
            @NonNull final Activity activity,
            @Nullable ShareConfig overrideShareConfig,
            @NonNull final Uri shareBaseUri
    ) {
        share(activity, overrideShareConfig, shareBaseUri, EMAIL_PACKAGES, null);
    }

    private Uri getShareUri(final @NonNull Uri baseUri, @NonNull Share share) {
        return share.buildUrl(baseUri.getHost(), baseUri.getPath());
    }

	/**
	 * Turns the targeted intents into one chooser. The last intent becomes the chooser's main
	 * intent and the rest become initial intents shown alongside it.
	 */
	private Intent createChooserIntent(@NonNull Recording recording,
									   @NonNull String message,
									   @NonNull String htmlMessage,
									   @NonNull String shareId,
                                       @NonNull final ImmutableShareConfig config,
									   @Nullable File mediaSource,
									   @Nullable String[] targets,
									   @Nullable Bundle extrasForChooser) {
        final long start = System.nanoTime();
        final List<LabeledIntent> intents = buildTargetedIntents(recording, message, htmlMessage, mediaSource, targets, extrasForChooser, config.getStrategy());
		// When no cached activity matched, a generic chooser is built for the fallback file or the
		// recording's GIF. If getFileUri returns null, the intent is text only.
		if (intents.isEmpty()) {
            DebugLogger.logWarning("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            final Uri mediaUri;
            if (mediaSource != null) {
                mediaUri = getFileUri(mediaSource);
            } else {
                mediaUri = getFileUri(ImageFormat.GIF.getMediaFile(context, recording.getIdentifier(), recording.getFileId()));
            }
            return Intent.createChooser(
                    populateSendIntent(new Intent(), mediaUri, message, htmlMessage, null, null),
                    config.getModalTitle()
            );
		}
		LabeledIntent mainIntent = null;
		// For intents [a, b, c] this gives mainIntent = c and rest = [a, b]. With one intent, rest is empty
		// and mainIntent is that intent.
		final LabeledIntent[] rest = new LabeledIntent[intents.size() - 1];
		int i = 0;
		final Iterator<LabeledIntent> it = intents.iterator();
		while (it.hasNext()) {
			mainIntent = it.next();
			if (!it.hasNext()) {
				break;
			}
			rest[i] = mainIntent;
			i++;
		}
        DebugLogger.setActionIntAttribute("activityCount", intents.size());
        Intent chooserIntent;
        // From API 22 the chooser reports the picked component through a broadcast that carries
        // the share id and the main intent. Request code 0 with FLAG_UPDATE_CURRENT means each new
        // share overwrites the extras of the previous pending broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            intent.putExtra("EXTRA_SHARE_ID", shareId);
            intent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", mainIntent);
			IntentSender sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
            chooserIntent = Intent.createChooser(mainIntent, config.getModalTitle(), sender);
        } else {
			 chooserIntent = Intent.createChooser(mainIntent, config.getModalTitle());
        }
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, rest);

        DebugLogger.recordTiming("getChooserIntent", start);
		return chooserIntent;
	}

    /**
     * Builds one explicit ACTION_SEND intent per cached activity, in cache order. The behavior map
     * chosen by strategy and media kind supplies the order, and each entry's flags decide the
     * media and task flags.
     */
    private List<LabeledIntent> buildTargetedIntents(@NonNull Recording recording,
                                                     @NonNull String message,
                                                     @NonNull String htmlMessage,
                                                     @Nullable File mediaSource,
                                                     @Nullable String[] targets,
                                                     @Nullable Bundle extras,
                                                     @NonNull SharingStrategy strategy) {
        final Map<String, Integer> packageMap = selectBehaviorMap(strategy, recording);

        // Recordings count as GIF only when they have GIF frames and MP4 is available;
        // selectBehaviorMap repeats this test so both pick matching maps.
        boolean isGif = recording.hasGifFrames() && ImageFormat.MP4.isAvailable(context);
        List<CacheEntry> packages = activityCache.getActivities(isGif, packageMap);
        List<LabeledIntent> intents = new ArrayList<LabeledIntent>(packages.size());

        String id = recording.getIdentifier();
        String fileId = recording.getFileId();
        Uri pngUri = getFileUri(ImageFormat.PNG.getMediaFile(context, id, fileId));
        Uri gifUri = getFileUri(ImageFormat.GIF.getMediaFile(context, id, fileId));
        Uri mp4Uri = null;
        // mp4Uri stays null when MP4 is unavailable, so pickMediaUri never chooses it.
        if (ImageFormat.MP4.isAvailable(context)) {
            mp4Uri = getFileUri(ImageFormat.MP4.getMediaFile(context, id, fileId));
        }
        Uri userAttachedUri = getFileUri(mediaSource);

        for (CacheEntry pkg : packages) {
            String packageName = pkg.getPackageName();
            // With null targets every cached activity is kept; otherwise only packages containing
            // one of the fragments.
            if (!matchesTargets(targets, packageName)) {
                continue;
            }
            int flags = pkg.getEffectiveOrder();
            Uri mediaUri = pickMediaUri(flags, userAttachedUri, recording, pngUri, gifUri, mp4Uri);
            Intent intent = populateSendIntent(new Intent(), mediaUri, message, htmlMessage, extras, packageName);
            intent.setComponent(new ComponentName(packageName, pkg.getName()));
            // Flag 1 starts the target in a new task
            if ((flags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intents.add(new LabeledIntent(intent, packageName, pkg.getLabel(), pkg.getIcon()));
        }
        // If a targeted share found no matching app, it retries once with null targets. That call
        // skips this block, so the recursion stops after one level.
        if (targets != null) {
            if (intents.isEmpty()) {
                DebugLogger.logWarning("Unable to get targeted intents, defaulting to regular share");
                return buildTargetedIntents(recording, message, htmlMessage, mediaSource, null, extras, strategy);
            } else if (targets == EMAIL_PACKAGES) {
                DebugLogger.setActionAttribute("targetChannel", "mail");
            } else if (targets == MESSAGING_PACKAGES) {
                DebugLogger.setActionAttribute("targetChannel", "messages");
            } else if (targets == MESSENGER_PACKAGES) {
                DebugLogger.setActionAttribute("targetChannel", "messenger");
            } else if (targets == TWITTER_PACKAGES) {
                DebugLogger.setActionAttribute("targetChannel", "twitter");
            }
        }
        return intents;
    }

    @NonNull
    private Map<String, Integer> selectBehaviorMap(@NonNull SharingStrategy strategy, @NonNull Recording recording) {
        boolean isGif = recording.hasGifFrames() && ImageFormat.MP4.isAvailable(context);
        // The lock pairs with onShareBehaviorsLoaded, which swaps all four fields together, so a
        // lookup never sees a mix of old and new maps.
        synchronized (mapLock) {
            if (strategy == SharingStrategy.LINK) {
                if (isGif) {
                    DebugLogger.setActionAttribute("behavior", "link-gif");
                    return linkGifMap();
                } else {
                    DebugLogger.setActionAttribute("behavior", "link-image");
                    return linkImageMap();
                }
            } else {
                if (isGif) {
                    DebugLogger.setActionAttribute("behavior", "media-gif");
                    return mediaGifMap();
                } else {
                    DebugLogger.setActionAttribute("behavior", "media-image");
                    return mediaImageMap();
                }
            }
        }
    }

    /** All methods looking up values must lock on mapLock */
    @NonNull
    private Map<String, Integer> linkGifMap() {
        return orDefault(linkGifBehaviors, DefaultShareBehaviors.LINK_GIF);
    }

    /** All methods looking up values must lock on mapLock */
    @NonNull
    private Map<String, Integer> linkImageMap() {
        return orDefault(linkImageBehaviors, DefaultShareBehaviors.LINK_IMAGE);
    }

    /** All methods looking up values must lock on mapLock */
    @NonNull
    private Map<String, Integer> mediaGifMap() {
        return orDefault(mediaGifBehaviors, DefaultShareBehaviors.MEDIA_GIF);
    }

    /** All methods looking up values must lock on mapLock */
    @NonNull
    private Map<String, Integer> mediaImageMap() {
        return orDefault(mediaImageBehaviors, DefaultShareBehaviors.MEDIA_IMAGE);
    }

    @NonNull
    private Map<String, Integer> orDefault(@Nullable Map<String, Integer> map, @NonNull Map<String, Integer> defaultMap) {
        // An empty server map counts as missing, so the target list is never built from an empty
        // ordering.
        if (map == null || map.isEmpty()) {
            return defaultMap;
        }
        return map;
    }

    /**
     * Null targets mean no filter and match everything; an empty array matches nothing.
     */
    private static boolean matchesTargets(@Nullable String[] targets, @NonNull String packageName) {
        if (targets == null) {
            return true;
        }
        for (String pkg : targets) {
            if (packageName.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    // Picks the media to attach from the target's behavior flags (2 = no media, 4 and 8 select the media kind)
    @Nullable
    private static Uri pickMediaUri(int flags, @Nullable Uri userAttachedUri, @NonNull Recording recording, @Nullable Uri pngUri, @Nullable Uri gifUri, @Nullable Uri mp4Uri) {
        boolean hasMedia = recording.hasMedia();
        if (userAttachedUri != null && (flags & 4) != 0) {
            return userAttachedUri;
        } else if (hasMedia && (flags & 2) == 0) {
            if (recording.usesHelperOnly() && (flags & 4) != 0) {
                return pngUri;
            } else if ((gifUri != null) && (flags & 4) != 0) {
                return gifUri;
            } else if ((mp4Uri != null) && (flags & 8) != 0) {
                return mp4Uri;
            } else {
                return gifUri;
            }
        } else {
            return null;
        }
    }

    @RequiresApi(18)
    private void runMediaEncoder(@NonNull MediaEncoder encoder,
                                 @NonNull Recording recording,
                                 @NonNull final ImmutableShareConfig config,
                                 @NonNull Share share,
                                 @Nullable final CyclicBarrier barrier) {
        // Passes the barrier through unchanged, so every encoder from one createShareIntent call
        // shares the same barrier.
        encoder.encodeAndShare(context, recording, config, share, apiClient, barrier);
    }

    @Nullable
    Uri getFileUri(@Nullable File mediaSource) {
        if (mediaSource == null) {
            return null;
        }

        final String authority = getProviderAuthority();
        Uri uri = null;
        try {
            uri = GarladorFileProvider.getUriForFile(context, authority, mediaSource);
        } catch (NullPointerException e) {
            DebugLogger.logWarning("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", authority);
            DebugLogger.logThrowable(e);
        }
        return uri;
    }

    private static String joinMessage(String message, String url) {
        return message + "\n" + url;
    }

    private static String buildHtmlMessage(String message, String url) {
        final String shortName = url.replaceFirst("[a-z]+://", "");  // link text without the scheme
        return message + "<br /><a href=\"" + url + "\">" + shortName + "</a>";
    }

    /**
     * Fills and returns the given intent rather than a copy. A null package becomes "", which is
     * then used both for the URI permission grant and for the package comparison below.
     */
    private Intent populateSendIntent(@NonNull Intent parent,
                                      @Nullable Uri uri,
                                      String message,
                                      String htmlMessage,
                                      @Nullable Bundle extras,
                                      @Nullable String targetPackage) {
        if (targetPackage == null) {
            targetPackage = "";
        }
        Intent intent = parent;
        intent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // The MIME type comes from the content resolver for the provider URI, so it matches
            // the file the provider serves.
            String type = context.getContentResolver().getType(uri);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Also grant the target package read access to the media URI
            context.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (targetPackage.equals("com.google.android.youtube")) {
            // YouTube gets the message as subject and keywords as text
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + CoreUtils.getAppName(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
        if (extras != null) {
            // Caller extras are applied last, so they overwrite EXTRA_TEXT, EXTRA_SUBJECT or
            // EXTRA_STREAM set above when the keys match.
            intent.putExtras(extras);
        }
        return intent;
    }

    private String getProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

	void saveShare(@Nullable Share share) {
        if (share == null) {
            return;
        }
		upsertShare(share);
	}

	/**
	 * Synchronized on this instance, like removeShares, so two read-modify-write passes over the
	 * stored set can't drop each other's entries. Matching is by shareId; an unknown id is
	 * appended.
	 */
	private synchronized void upsertShare(Share toUpsert) {
		boolean updated = false;
		List<Share> shares = loadShares();

		for (int i = 0; i < shares.size(); i++) {
			Share share = shares.get(i);
			if (share.getShareId().equals(toUpsert.getShareId())) {
				updated = true;
				shares.set(i, toUpsert);
				break;
			}
		}

		if (!updated) {
			shares.add(toUpsert);
		}
		storeShares(shares);
	}

	@NonNull
	private List<Share> loadShares() {
		// Shares are stored as an unordered set of JSON strings, so order is restored by sorting
		// with Share's natural ordering. Malformed or null entries are skipped, not removed, and
		// stay in storage until the next store rewrites the set.
		Set<String> jsons = prefs.getStringSet("garlador-shares", Collections.<String>emptySet());
		List<Share> shares = new ArrayList<>();
		for (String json : jsons) {
			try {
				Share share = gson.fromJson(json, Share.class);
				if (share != null) {
					shares.add(share);
				}
			} catch (JsonParseException e) {
				DebugLogger.logWarning("Local share JSON was malformed, skipping it (got %s)", e);
			}
		}
		Collections.sort(shares);
		return shares;
	}

	private void storeShares(@NonNull List<Share> shares) {
		// Identical JSON strings collapse to one entry in the set.
		Set<String> jsons = new HashSet<>();
		for (Share share : shares) {
			String json = gson.toJson(share);
			jsons.add(json);
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following loadShares already sees this set.
		prefs.edit().putStringSet("garlador-shares", jsons).apply();
	}

	/**
	 * Returns only submitted shares whose referral code has a user id and that pass the filter,
	 * which defaults to ShareRateLimitFilter. A filter's RuntimeException is rethrown wrapped.
	 * Non-empty results are also sent to the server, whose reply is saved and forwarded to the
	 * callback later.
	 */
	List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable final Garlador.ShareFilter filter) {
		List<Share> shares = loadShares();
		List<Share> result = new ArrayList<>();

        Garlador.ShareFilter realFilter = filter;
        if (realFilter == null) {
            realFilter = new ShareRateLimitFilter(this);
        }

        for (Share share : shares) {
            if (!share.isSubmitted()) {
				continue;
			}
            if (!share.getReferralCode().hasUserId()) {
                continue;
            }
            try {
                if (realFilter.accept(share)) {
                    result.add(share);
                }
            } catch (RuntimeException e) {
                throw new WrappedException(e);
            }
        }
        if (!result.isEmpty()) {
            processSharesAsync(result, callback);
        }
		return result;
	}

	private void processSharesAsync(@NonNull List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
		apiClient.updateShares(shares, new ShareCallbackForwarder(this, callback));
	}

	/**
	 * Each share is upserted one by one, then the callback gets the list through
	 * CoreUtils.runOnHandler. A null callback means save only.
	 */
	void saveAndNotify(@NonNull List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
		for (Share share : shares) {
			upsertShare(share);
		}
		if (callback != null) {
            CoreUtils.runOnHandler(callback, new ShareCallbackNotifier(this, callback, shares));
		}
	}

	/**
	 * Keeps the shares the filter rejects and rewrites storage with just those.
	 */
	synchronized void removeShares(Garlador.ShareFilter shouldRemove) {
		List<Share> shares = loadShares();
		List<Share> result = new ArrayList<Share>();
		for (Share share : shares) {
			if (!shouldRemove.accept(share)) {
				result.add(share);
			}
		}
		storeShares(result);
	}

	@Override
	public void onSharesSubmitted(List<Share> shares) {
		markAndSave(shares);
	}

    @Override
    public void onMediaUploadFailed(File file, Share share) {
        saveMediaFile(file, share);
    }

	@Override
	public void onSharesUpdated(List<Share> shares) {
		markAndSave(shares);
	}

    @Override
    public void onShareBehaviorsLoaded(List<ShareBehavior> behaviors) {
        Map<String, Integer> linkGifTargets = null;
        Map<String, Integer> linkImageTargets = null;
        Map<String, Integer> mediaGifTargets = null;
        Map<String, Integer> mediaImageTargets = null;
        for (ShareBehavior b : behaviors) {
            if (b.strategy == null) {
                DebugLogger.logWarning("Skipping share behaviors that failed to deserialize");
                continue;
            }
            switch (b.strategy) {
                case LINK_GIF:
                    linkGifTargets = b.targets;
                    break;
                case LINK_IMAGE:
                    linkImageTargets = b.targets;
                    break;
                case MEDIA_GIF:
                    mediaGifTargets = b.targets;
                    break;
                case MEDIA_IMAGE:
                    mediaImageTargets = b.targets;
                    break;
            }
        }
        synchronized (mapLock) {
            this.linkGifBehaviors = linkGifTargets;
            this.linkImageBehaviors = linkImageTargets;
            this.mediaGifBehaviors = mediaGifTargets;
            this.mediaImageBehaviors = mediaImageTargets;
        }
    }

	private void markAndSave(List<Share> shares) {
		for (Share share : shares) {
			share.setSubmitted(true);
		}
		saveAndNotify(shares, null);
	}

    /**
     * Prunes older retry files with the same extension by deleting from the front of the
     * modification-sorted list until one remains. It then renames the new file to
     * "<shareId><extension>", e.g. ".gif" for share "abc" gives "abc.gif", which retryPendingMedia
     * parses back.
     */
    void saveMediaFile(File file, Share share) {
        File directory = CoreUtils.getRetryDirectory(context);
        String extension = CoreUtils.getFileExtension(file);
        File[] matches = directory.listFiles(new FileSuffixFilter(this, extension));
        if (matches == null) {
            DebugLogger.logWarning("Unable to delete existing media, none found");
        } else {
            List<File> sorted = CoreUtils.sortByModified(new ArrayList<>(Arrays.asList(matches)), true);
            while (sorted.size() >= 2) {
                File fileToDelete = sorted.remove(0);
                if (!fileToDelete.delete()) {
                    DebugLogger.logVerbose("Failed to delete file: %s", fileToDelete.getAbsolutePath());
                }
            }
        }
        File newPath = new File(directory.getAbsolutePath() + "/" + share.getShareId() + extension);
        if (!file.renameTo(newPath)) {
            DebugLogger.logDebug("Unable to rename " + file.getPath() + " to " + newPath.getPath());
        }
    }

	/**
	 * Each file takes the first ImageFormat whose extension ends its name, and files with no match
	 * are skipped. Stripping the extension gives the share id. If no stored share has that id, a
	 * minimal share whose referral code carries the id is uploaded instead.
	 */
	void retryPendingMedia() {
		File retryDir = CoreUtils.getRetryDirectory(context);
		File[] files = retryDir.listFiles();
		if (files == null) {
			DebugLogger.logDebug("Failed to get files in media retry directory");
			return;
		}

		for (File file : files) {
            ImageFormat format = null;
			for (ImageFormat f : ImageFormat.values()) {
				if (file.getName().endsWith(f.extension)) {
					format = f;
					break;
				}
			}
			if (format == null) {
				continue;
			}

			String shareId = file.getName().replace(format.extension, "");

			Share toUpload = null;
			// Reloaded for every file.
			List<Share> shares = loadShares();
			for (Share share : shares) {
				if (share.getShareId().equals(shareId)) {
					toUpload = share;
					break;
				}
			}
            if (toUpload == null) {
                toUpload = new Share(null, null, new ReferralCode(null, shareId));
            }
            apiClient.uploadMedia(context, format, file, toUpload);
		}
	}

	/**
	 * Re-uploads every stored share not yet marked submitted; success comes back through
	 * onSharesSubmitted.
	 */
	void retryFailedShares() {
		List<Share> shares = loadShares();
		for (Share share : shares) {
			if (!share.isSubmitted()) {
                apiClient.uploadShare(share);
            }
		}
	}

	/**
	 * Refreshes the activity cache at most once per 300 × 1000 units of
	 * HawkAuthHeader.currentTime; calls inside that window return at once.
	 */
	void maybeCleanup() {
		if (HawkAuthHeader.currentTime() - lastCleanup < 300*1000) {
			return;
		}

		activityCache.refresh();

		lastCleanup = HawkAuthHeader.currentTime();
	}

	@Override
	public void onChannelSelected(@NonNull String packageName, @NonNull String activityName) {
		String component = CacheEntry.join(packageName, activityName);
		setTargetPackage(component);

		AnalyticsEvent e = new AnalyticsEvent("share-channel-selected", settings.getSessionId());
		e.eventData.channel = component;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			e.eventData.packageVersion = packageInfo.versionName;
		} catch (NameNotFoundException err) { }

        eventManager.addEvent(e);
        activityCache.incrementFrecencyAsync(packageName, activityName);
	}

    @SuppressWarnings("UnusedDeclaration")
    @Keep
    enum InternalShareStrategy {
        @SerializedName("link-gif") LINK_GIF,
        @SerializedName("link-image") LINK_IMAGE,
        @SerializedName("media-gif") MEDIA_GIF,
        @SerializedName("media-image") MEDIA_IMAGE;
    }
}
