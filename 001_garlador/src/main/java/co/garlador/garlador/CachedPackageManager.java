package co.garlador.garlador;

import android.content.BroadcastReceiver;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Caches the results of {@link PackageManager#queryIntentActivities(Intent, int)} for the supported share types.
 * <p>
 * In addition to caching, this class tracks how often shares are made through particular activities to apps,
 * so that the apps the user shares to the most can be listed first.
 * <p>
 * An increment takes a {@link FrecencyIncrementer} from the queue {@link #incrementers}, assigns the package
 * and activity to it and posts it to the handler {@link #handler}. After being done, the incrementer
 * re-inserts itself to the queue.
 */
class CachedPackageManager {
    /**
     * Resolved targets from these packages are skipped when the cache is built, and so are
     * activities matched by fully qualified class name, so they never appear in the share list.
     */
    private static final Set<String> BLOCKED_PACKAGES;
    private static final Set<String> BLOCKED_ACTIVITIES;

    /**
     * Gson needs the reflected generic type to read the persisted scores as a HashMap of String to
     * Long instead of a raw map.
     */
    private static final Type FRECENCY_TYPE = new TypeToken<HashMap<String, Long>>() {
    }.getType();

    static {
        BLOCKED_PACKAGES = new HashSet<>(4, 1);
        BLOCKED_PACKAGES.add("com.android.bluetooth");
        BLOCKED_PACKAGES.add("com.android.nfc");
        BLOCKED_PACKAGES.add("com.google.android.apps.docs");
        BLOCKED_PACKAGES.add("com.google.android.apps.translate");
        BLOCKED_ACTIVITIES = new HashSet<>(3, 1);
        BLOCKED_ACTIVITIES.add("com.google.android.apps.hangouts.phone.VideoShareIntentActivity");
        BLOCKED_ACTIVITIES.add("com.google.android.apps.messaging.ui.conversationlist.VideoShareIntentActivity");
        BLOCKED_ACTIVITIES.add("com.facebook.lite.composer.activities.ShareIntentMultiPhotoAlphabeticalAlias");
    }

    private final Handler handler;
    private final Context context;
    private final Gson gson;
    private final PackageManager packageManager;
    /**
     * Keyed like FrecencyEntry keys, "package-activity". It is written on the handler thread and
     * serialized by saveScores, hence the synchronized wrapper.
     */
    private final Map<String, Long> frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Capacity two: at most two increments can be pending on the handler at once, and a third
     * caller waits in incrementFrecency.
     */
    private final ArrayBlockingQueue<FrecencyIncrementer> incrementers = new ArrayBlockingQueue<>(2);
    /**
     * Holds at most one refresher, so only one refresh can be queued or running. The queue starts
     * empty. The refresher posted by create adds itself only after its first run, so requests
     * before that are dropped.
     */
    private final ArrayBlockingQueue<PackageRefresher> refreshers = new ArrayBlockingQueue<>(1);
    private final SharedPreferences prefs;

    /**
     * Replaced as a whole, never mutated, so readers on other threads always see a complete
     * snapshot. The FrecencyEntry objects inside are shared between snapshots and are changed in
     * place.
     */
    private volatile PackageSnapshot cache = new PackageSnapshot(new HashMap<String, FrecencyEntry>());

    private CachedPackageManager(Context context) {
        this.handler = FileUtils.createHandlerThread("CachedPackageManager");
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.gson = DependencyManager.getInstance(context).getGson();
        this.prefs = DependencyManager.getInstance().getSharedPreferences();

        // This will subscribe to notifications that some packages have changed.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Package broadcasts carry the package name in a "package:" data URI, and the filter only
        // matches them with this scheme added.
        context.registerReceiver(new PackageChangeReceiver(this), filter);

        // Both incrementers must be queued here. incrementFrecency only takes from the queue, and
        // each incrementer puts itself back after running.
        incrementers.add(new FrecencyIncrementer());
        incrementers.add(new FrecencyIncrementer());
    }

    static CachedPackageManager create(Context context) {
        final CachedPackageManager inst = new CachedPackageManager(context);
        // The first refresh runs on the handler thread, so getCachedPackages returns an empty list
        // until it finishes.
        inst.handler.post(new PackageRefresher(inst)); // Initialize cache.
        return inst;
    }

    /**
     * Load frecency scores from shared preferences, if first time loading.
     *
     * Should be called inside the handler thread.
     */
    void loadScores() {
        // Scores are read from disk only while the in-memory map is empty. Once any score is in
        // memory, that map is what gets saved. If nothing is stored, the map stays empty and the
        // next call reads the preferences again.
        if (!frecencyScores.isEmpty()) {
            return;
        }

        final String json = prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        if (json.isEmpty()) {
            return;
        }
        frecencyScores.putAll((HashMap<String, Long>) gson.fromJson(json, FRECENCY_TYPE));
    }

    /**
     * Save frecency scores in shared preferences.
     */
    void saveScores() {
        final String json = gson.toJson(frecencyScores);
        prefs.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", json).apply();
    }

    /**
     * Returns a snapshot of the cached package list. The snapshot will not change during iteration,
     * but it is immutable and may therefore be outdated.
     *
     * @return Immutable snapshot of cached packages.
     */
    List<FrecencyEntry> getCachedPackages() {
        return cache.sortedValues();
    }

    /**
     * Requests immediate refresh of all packages within share type
     */
    void refreshAll() {
        requestRefresh(null, false);
    }

    /**
     * Initiates an asynchronous re-scanning of the packages. It will happen automatically if any
     * of the packages have changed.
     */
    void requestRefresh(String packageName, boolean removal) {
        // Does not block. If the refresher is out of the queue, a refresh is already queued or
        // running, and this request is dropped, not merged.
        final PackageRefresher refresher = refreshers.poll();
        if (refresher == null) {
            DebugLog.logDebug("Package refresh already in progress, ignoring request");
            return;
        }

        // A removal without a package name is handled as a full refresh.
        refresher.setPending(packageName, removal && packageName != null);
        handler.post(refresher);
    }

    /**
     * Build a list of packages, given the share type and if we want to replace the existing list fully or partially
     * @param type - The potentially changed share type
     * @param resolves - List of newly resolved apps
     * @param replace - Shall the values in the parameter be added to all existing values, or replace the ones with matching {@link ShareType}
     */
    void cachePackages(ShareType type, List<ResolveInfo> resolves, boolean replace) {
        // An empty query result keeps the previous entries, so a lookup that finds nothing does
        // not clear the share list.
        if (resolves.size() < 1) {
            DebugLog.logDebug("No packages to cache. Aborting");
            return; // Don't update cache with empty data.
        }

        // Load scores from disk if not already loaded.
        loadScores();

        final Map<String, FrecencyEntry> map; // Map of all entries.
        // With replace, entries of this type that the query no longer returns stay in the map;
        // single-package refreshes use this. Without it, every entry of this type is dropped and
        // rebuilt from the query, so a full refresh removes targets that are gone.
        if (replace) {
            // Update a copy of the current cache.
            map = cache.copyMap();

        } else {
            // Keep only the entries of other share types.
            map = new HashMap<>(cache.size());
            for (final FrecencyEntry entry : cache.copyMap().values()) {
                if (entry.getShareType() != type) {
                    map.put(entry.getKey(), entry);
                }
            }
        }

        for (final ResolveInfo resolve : resolves) {
            final String packageName = resolve.activityInfo.packageName;
            if (BLOCKED_PACKAGES.contains(packageName)) {
                continue;
            }

            final String activity = resolve.activityInfo.name;
            if (BLOCKED_ACTIVITIES.contains(activity)) {
                continue;
            }

            final String packageKey = FrecencyEntry.makeKey(packageName, activity);
            // Reusing the existing entry keeps its label and icon without loading them again from
            // the package manager.
            FrecencyEntry cacheEntry = cache.get(packageKey);

            if (cacheEntry == null) {
                cacheEntry = new FrecencyEntry(
                        activity,
                        resolve.loadLabel(packageManager),
                        resolve.activityInfo.packageName,
                        resolve.icon,
                        type);
            }

            // Set cachedEntry frecency score from loaded information.
            long score = 0L;
            // Unboxing a missing score throws NullPointerException. It is caught, so targets never
            // shared to keep a score of 0.
            try {
                score = frecencyScores.get(packageKey);
            } catch (NullPointerException e) {
                // Ignore if missing.
            }
            cacheEntry.setFrecencyScore(score);
            map.put(packageKey, cacheEntry);
        }

        // Published once after all targets are processed, so readers never see a half-built map.
        cache = new PackageSnapshot(map);
    }

    /**
     * Remove all packages from the cache where the package name matches
     * @param packageName - For what packages shall we remove entries from our caching list
     */
    private void removePackage(String packageName) {
        final Map<String, FrecencyEntry> map = cache.copyMap();
        int count = 0;
        final Iterator<Map.Entry<String, FrecencyEntry>> it = map.entrySet().iterator();
        // Keys are "package-activity", and the trailing '-' keeps a package "a.b" from also
        // removing the entries of "a.bc".
        final String match = packageName + "-";

        while (it.hasNext()) {
            if (it.next().getKey().startsWith(match)) {
                it.remove();
                count++;
            }
        }
        if (count < 1) {
            DebugLog.logVerbose("No packages found in cache to remove for package %s", packageName);
            return;
        }

        cache = new PackageSnapshot(map);
    }

    /**
     * Increments the frecency of the given package name (and activity className).
     * The frecency is incremented asynchronously. This method will block
     * until a frecency incrementer is available, or a timeout was reached.
     * <p>
     * The increment is applied on the handler thread, so it may happen after this call has returned.
     *
     * @param packageName The className of the package to increment.
     * @param activity    The activity className of the package to increment.
     */
    void incrementFrecency(String packageName, String activity) {
        final FrecencyIncrementer incrementer;

        try {
            // Blocks the caller for up to two seconds when both incrementers are in use.
            incrementer = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DebugLog.logVerbose("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, activity);
            // Restores the interrupt flag cleared by poll, so code further up can still see it.
            Thread.currentThread().interrupt();
            return;
        }

        if (incrementer == null) {
            DebugLog.logVerbose("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, activity);
            return;
        }

        incrementer.setPackageName(packageName);
        incrementer.setActivityName(activity);
        handler.post(incrementer);
    }

    /**
     * Increments the frecency of the given key.
     *
     * @param packageName The className of the app to increment.
     * @param activity    The activity className of the package to increment.
     */
    void applyIncrement(String packageName, String activity) {
        final String key = FrecencyEntry.makeKey(packageName, activity);
        // Keys missing from the current snapshot are ignored, and no score is recorded for them.
        final FrecencyEntry match = cache.get(key);

        if (match == null) {
            DebugLog.logVerbose("No cached package found to increment frecency for key: %s", key);
            return;
        }

        // Changes the entry shared with the published snapshot, so readers see the new score
        // without a new snapshot being built.
        match.recordUseNow();
        frecencyScores.put(key, match.getFrecencyScore());
        // Persists on every increment. SharedPreferences.apply writes to disk asynchronously.
        saveScores();
    }

    /**
     * Query package manager for all apps that can receive a share intent
     * with the wildcard mime type of the given ShareType
     *
     * @param shareType The type of media to share
     * @return A list of all resolve infos matching the query
     */
    private List<ResolveInfo> queryShareTargets(@NonNull ShareType shareType, @Nullable String packageName) {
        return packageManager.queryIntentActivities(createShareIntent(shareType, packageName), 0);
    }

    /**
     * Instantiate a share intent
     * @param shareType The type of media to share
     * @return Intent for that mime type
     */
    private Intent createShareIntent(@NonNull ShareType shareType, @Nullable String packageName) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        shareIntent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        shareIntent.setType(shareType.getWildcardMimeType());

        // An empty name counts as null and queries all packages.
        if (packageName != null && !packageName.isEmpty()) {
            shareIntent.setPackage(packageName);
        }
        return shareIntent;
    }

    /**
     * Receives package change broadcasts and requests a refresh of the cache for the changed package.
     */
    static class PackageChangeReceiver extends BroadcastReceiver {
        private CachedPackageManager manager;

        PackageChangeReceiver(CachedPackageManager manager) {
            this.manager = manager;
        }

        public void onReceive(Context context, Intent intent) {
            try {
                final long start = System.nanoTime();
                String packageName = null;
                boolean removal = false;

                if (intent != null && intent.getData() != null) {
                    // For the "package" scheme the scheme-specific part is the package name:
                    // "package:com.example.app" gives "com.example.app".
                    packageName = intent.getData().getSchemeSpecificPart();
                    // Only PACKAGE_REMOVED drops entries. Added and replaced packages are queried
                    // again.
                    removal = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
                }

                manager.requestRefresh(packageName, removal);
                DebugLog.logTiming("PackageChangeReceiver.onReceive", start);
            } catch (RuntimeException e) {
                // Reported, not rethrown, since an exception escaping onReceive would crash the
                // app.
                DebugLog.reportThrowable(e);
            }
        }
    }

    /**
     * Helper class for incrementing the frecency score of a package name.
     * <p>
     * See {@link CachedPackageManager} class documentation for how it is used.
     */
    private class FrecencyIncrementer implements Runnable {
        private volatile String packageName;
        private volatile String activityName;

        @Override
        public void run() {
            CachedPackageManager.this.applyIncrement(packageName, activityName);
            CachedPackageManager.this.incrementers.add(this);
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        void setActivityName(String activityName) {
            this.activityName = activityName;
        }

    }

    /**
     * A refresher that updates the package cache.
     */
    private static class PackageRefresher implements Runnable {
        private final CachedPackageManager owner;
        private String pendingPackage = null;
        private boolean removal = false;

        PackageRefresher(CachedPackageManager owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Synchronized with setPending, so the package name and the removal flag are read as a
            // pair.
            synchronized (this) {
                try {
                    final long t0 = System.nanoTime();

                    // Only the removal flag is reset here. pendingPackage keeps its value until
                    // the next setPending sets both fields.
                    if (removal) {
                        removal = false; // Reset
                        owner.removePackage(pendingPackage);
                        DebugLog.logTiming("CachedPackageManager.ct_remove", t0);

                    } else {
                        final List<ResolveInfo> shareTargetsGif = owner.queryShareTargets(ShareType.GIF, pendingPackage);
                        // A single-package refresh merges into the existing cache (replace is
                        // true). A full refresh (package null) rebuilds each type.
                        owner.cachePackages(ShareType.GIF, shareTargetsGif, pendingPackage != null);

                        // MP4 targets are queried only when an MP4 encoder exists. Text targets
                        // are always queried, whatever TEXT.isAvailable returns.
                        if (ShareType.MP4.isAvailable(owner.context)) {
                            final List<ResolveInfo> shareTargetsMp4 = owner.queryShareTargets(ShareType.MP4, pendingPackage);
                            owner.cachePackages(ShareType.MP4, shareTargetsMp4, pendingPackage != null);
                        }

                        final List<ResolveInfo> shareTargetsText = owner.queryShareTargets(ShareType.TEXT, pendingPackage);
                        owner.cachePackages(ShareType.TEXT, shareTargetsText, pendingPackage != null);

                        DebugLog.logTiming("CachedPackageManager.ct_refresh", t0);
                    }

                } catch (RuntimeException e) {
                    DebugLog.reportThrowable(e);
                } finally {
                    // Back in the queue even after a failure, so later refresh requests still get
                    // through.
                    owner.refreshers.add(this);
                }
            }
        }

        synchronized void setPending(String pendingPackage, boolean removal) {
            this.pendingPackage = pendingPackage;
            this.removal = removal;
        }
    }
}
