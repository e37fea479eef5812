package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Caches the device's share target activities with their frecency scores and refreshes them on a
 * background handler when packages change.
 */
class CachedActivityManager implements PackageWatcher {

    private static final Type frecencyType = new ScoreMapTypeToken().getType();

    /**
     * The number of FrecencyIncrementer objects to create.
     */
    private static final int incrementerCount = 2;

    /**
     * The number of CacheRefreshTask objects to create.
     */
    private static final int refresherCount = 1;

    private final Context context;
    private final PackageManager packageManager;
    private final Gson gson;
    private final SharedPreferences prefs;

    private final Handler handler = CoreUtils.createBackgroundHandler("CachedActivityManager");
    /**
     * Maps an activity path to the expiry written by recordFrecency. The keys can include
     * activities that are not installed.
     */
    private final Map<String, Long> frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * The cached share activities. Every write replaces the whole object,
     * so updates are atomic. Note that {@link #frecencyScores} are not
     * stored in this cache.
     */
    private volatile ShareTargets activityCache = new ShareTargets(new HashMap<String, CacheEntry>());

    /**
     * Tasks are taken from these pools before posting. An empty pool means every task is out:
     * refreshes are then dropped and increments wait.
     */
    final ArrayBlockingQueue<FrecencyIncrementer> incrementers = new ArrayBlockingQueue<FrecencyIncrementer>(
            incrementerCount);
    final ArrayBlockingQueue<CacheRefreshTask> refreshers = new ArrayBlockingQueue<CacheRefreshTask>(
            refresherCount);

    private CachedActivityManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.gson = DependencyManager.getInstance(context).getGson();
        this.prefs = DependencyManager.getInstance().getSharedPreferences();

        final IntentFilter packageChangeFilter = new IntentFilter();
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageChangeFilter.addDataScheme("package");
        // Package installs, removals and replacements reach the receiver for this manager.
        context.registerReceiver(new PackageChangeReceiver(this), packageChangeFilter);

        // Add our tasks
        this.incrementers.add(new FrecencyIncrementer(this));
        // Fills the queue to its capacity of incrementerCount; adding one more would throw, since
        // add fails on a full ArrayBlockingQueue.
        this.incrementers.add(new FrecencyIncrementer(this));
        this.refreshers.add(new CacheRefreshTask(this));
    }

    static CachedActivityManager create(Context context) {
        CachedActivityManager frecencyManager = new CachedActivityManager(context);
        // The first refresh is only posted, so the cache may still be empty when create returns.
        frecencyManager.refresh();
        return frecencyManager;
    }

    /**
     * Loads stored scores into the frecency map, unless scores are already loaded.
     */
    void loadScores() {
        // Saved scores are loaded only into an empty map, so existing entries are never
        // overwritten by older saved values.
        if (!this.frecencyScores.isEmpty()) {
            return;
        }

        String storedScores = this.prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        if (storedScores.isEmpty()) {
            return;
        }

        // Keys are activity paths and values are expiries, as written by saveScores.
        Map<String, Long> scores = this.gson.fromJson(storedScores, CachedActivityManager.frecencyType);
        this.frecencyScores.putAll(scores);
    }

    /**
     * Saves the current scores.
     */
    void saveScores() {
        String scoresJson = this.gson.toJson(this.frecencyScores);
        // apply writes to disk asynchronously.
        this.prefs.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", scoresJson).apply();
    }

    /**
     * Returns the cached ShareActivities. Also applies the flags for app order
     * and black listing.
     *
     * @param isGif         If false, blacklisted activities are removed.
     * @param orders        A mapping of activity path -> order. An order of 0
     *                      removes the activity.
     * @return              The filtered list of activities.
     */
    @NonNull
    List<CacheEntry> getActivities(boolean isGif, @NonNull Map<String, Integer> orders) {
        // Removals below edit the returned list, and setOrder changes the activity objects
        // themselves.
        List<CacheEntry> activities = this.activityCache.sortedValues();

        Iterator<CacheEntry> iterator = activities.iterator();
        while (iterator.hasNext()) {
            CacheEntry activity = iterator.next();

            // The blocked check applies only when isGif is false. An order of 0 removes the activity,
            // any other order is set, and a path missing from orders leaves the activity as
            // it is.
            if (!isGif && CachedActivityManager.isBlocked(activity)) {
                iterator.remove();
            } else {
                Integer value = orders.get(activity.getPath());
                if (value != null) {
                    if (value == 0) {
                        iterator.remove();
                    } else {
                        activity.setOrder(value);
                    }
                }
            }
        }

        return activities;
    }

    private static boolean isBlocked(CacheEntry activity) {
        // Blocked means the flags are exactly 8, the video flag alone. An activity with 8 plus 4
        // or 16 is not blocked.
        return activity.getFlags() == 8;
    }

    /**
     * Asynchronously refreshes the global share activity list.
     */
    void refresh() {
        refreshPackage(null);
    }

    public void refreshPackage(@Nullable String packageName) {
        // refresherCount is 1, so only one refresh can be pending; calls made while it is out are
        // dropped, not queued.
        CacheRefreshTask refresher = this.refreshers.poll();
        if (refresher == null) {
            DebugLogger.logDebug("Package refresh already in progress, ignoring request");
            return;
        }
        // refresh passes null for the package name.
        refresher.setPackageToRemove(packageName);
        this.handler.post(refresher);
    }

    /**
     * Collects all available activities from the system. Creates a map for
     * {com.facebook.katana/com.facebook.katana.NewsFeedActivity -> CacheEntry}.
     *
     * @param canHandleGif          Activities that can share gifs.
     * @param canHandleVideo        Activities that can share videos.
     * @param canHandleText         Activities that can share text.
     */
    @NonNull Map<String, CacheEntry> collectActivities(
            @NonNull List<ResolveInfo> canHandleGif,
            @NonNull List<ResolveInfo> canHandleVideo,
            @NonNull List<ResolveInfo> canHandleText) {
        // Flags add up per path: a target found by both the gif and text queries ends with 4 + 16
        // = 20.
        Map<String, CacheEntry> scoredActivities = new HashMap<>();

        for (ResolveInfo resolveInfo : canHandleGif) {
            addActivity(scoredActivities, resolveInfo, 4);
        }

        for (ResolveInfo resolveInfo : canHandleVideo) {
            addActivity(scoredActivities, resolveInfo, 8);
        }

        for (ResolveInfo resolveInfo : canHandleText) {
            addActivity(scoredActivities, resolveInfo, 16);
        }

        return scoredActivities;
    }

    private void addActivity(
            @NonNull Map<String, CacheEntry> scoredActivities,
            @NonNull ResolveInfo resolveInfo, int flag) {
        // Entries without activityInfo are skipped, since the key needs their package and class
        // names.
        if (resolveInfo.activityInfo == null) {
            return;
        }

        // The same key is used for frecency scores and cache lookups, and removePackage matches it
        // by package name plus a slash.
        String path = CacheEntry.join(
                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        CacheEntry activity = scoredActivities.get(path);

        if (activity == null) {
            activity = new CacheEntry(
                    resolveInfo.activityInfo.name,
                    resolveInfo.loadLabel(this.packageManager),
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.icon);

            scoredActivities.put(path, activity);
        }

        activity.addFlags(flag);
    }

    /**
     * Applies scores and rebuilds the map into a comparable list of activities.
     */
    @NonNull static ShareTargets applyScores(
            @NonNull Map<String, CacheEntry> scoredActivities,
            @NonNull Map<String, Long> scores) {
        // Scores for paths that are not in the collected map are skipped, but they stay in the
        // score map.
        for (Map.Entry<String, Long> entry : scores.entrySet()) {
            CacheEntry activity = scoredActivities.get(entry.getKey());
            if (activity == null) {
                continue;
            }

            activity.setExpiry(entry.getValue());
        }

        return new ShareTargets(scoredActivities);
    }

    /**
     * Rebuilds the activity cache from the share targets installed on the device.
     */
    final void rebuildCache() {
        // The package manager is queried on the calling thread. Video targets are queried only
        // when MP4 is available.
        List<ResolveInfo> canHandleGif = queryActivities(ImageFormat.GIF);

        List<ResolveInfo> canHandleText = queryActivities(ImageFormat.TEXT);

        List<ResolveInfo> canHandleVideo = ImageFormat.MP4.isAvailable(this.context)
            ? queryActivities(ImageFormat.MP4)
            : new ArrayList<ResolveInfo>();

        Map<String, CacheEntry> unscoredActivities = collectActivities(canHandleGif, canHandleVideo, canHandleText);
        // Replaced as a whole object, so readers see either the old cache or the new one.
        this.activityCache = applyScores(unscoredActivities, this.frecencyScores);
    }

    /*
     * Removes activities belonging to a package from the activity cache.
     *
     * @param packageName The name of the package to remove.
     */
    void removePackage(@NonNull String packageName) {
        // Matching entries are removed from this map in place, and a new ShareTargets is
        // published only if something was removed.
        Map<String, CacheEntry> activities = this.activityCache.copyMap();

        int count = 0;
        Iterator<Map.Entry<String, CacheEntry>> iterator = activities.entrySet().iterator();
        // The trailing slash keeps package com.a from matching entries of com.ab.
        String selector = packageName + "/";

        while (iterator.hasNext()) {
            Map.Entry<String, CacheEntry> node = iterator.next();
            if (node.getKey().startsWith(selector)) {
                iterator.remove();
                count++;
            }
        }

        if (count < 1) {
            DebugLogger.logVerbose("No activities found in cache to remove for package %s", packageName);
            return;
        }

        this.activityCache = new ShareTargets(activities);
    }

    /**
     * Increments the score of a shareActivity, asynchronously.
     *
     * @param packageName   The package name of the frecency calculated object.
     * @param className     The class name of the frecency calculated object.
     */
    void incrementFrecencyAsync(@NonNull String packageName, @NonNull String className) {
        FrecencyIncrementer incrementer;
        try {
            // Waits up to two seconds for a free incrementer; on a timeout or an interrupt the
            // increment is dropped.
            incrementer = this.incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DebugLogger.logVerbose("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.",
                    CacheEntry.join(packageName, className));
            // Restores the interrupt flag that the interrupted poll cleared.
            Thread.currentThread().interrupt();
            return;
        }
        if (incrementer == null) {
            DebugLogger.logVerbose("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.",
                    CacheEntry.join(packageName, className));
            return;
        }

        incrementer.setActivity(packageName, className);
        this.handler.post(incrementer);
    }

    /**
     * Increases the frecency score for an activity and saves the scores.
     *
     * @param packageName   The package name of the activity.
     * @param className     The class name of the activity.
     */
    void recordFrecency(String packageName, String className) {
        String path = CacheEntry.join(packageName, className);
        CacheEntry activity = this.activityCache.get(path);
        // Only cached activities are scored; a path not in the cache is logged and ignored.
        if (activity == null) {
            DebugLogger.logVerbose("No cached package found to increment frecency for key: %s", path);
            return;
        }

        activity.touch();
        // The stored score is the activity's expiry after touch, saved at once.
        this.frecencyScores.put(path, activity.getExpiry());
        saveScores();
    }

    /**
     * Queries activities that can handle sharing of a specific media type.
     *
     * @param imageFormat   The media type that we want to query for.
     * @return              A list of activities that can handle the media type.
     */
    private List<ResolveInfo> queryActivities(@NonNull ImageFormat imageFormat) {
        Intent intent = buildShareIntent(imageFormat);
        return this.packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Builds a generic share intent to query for share targets.
     *
     * @param imageFormat       The media type that we want to query for.
     * @return                  The constructed share intent.
     */
    private static Intent buildShareIntent(@NonNull ImageFormat imageFormat) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The extras hold placeholder values. Activities are matched on action and MIME type, not
        // on extras.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        shareIntent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");

        shareIntent.setType(imageFormat.getMimeType());
        return shareIntent;
    }
}
