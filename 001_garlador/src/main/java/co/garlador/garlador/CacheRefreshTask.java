/*
 * Runs one cache job per run, either dropping a single package or reloading scores and rebuilding
 * the cache, then puts itself back into cache.refreshers so the same object can be queued again,
 * even after a failure.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Reusable task: removes one package when packageToRemove is set, otherwise reloads scores and
 * rebuilds the cache.
 */
class CacheRefreshTask implements Runnable {
    final CachedActivityManager cache;

    @Nullable
    private volatile String packageToRemove;

    CacheRefreshTask(CachedActivityManager cache) {
        this.cache = cache;
        packageToRemove = null;
    }

    @Override
    public void run() {
        try {
            long start = System.nanoTime();
            // The volatile field is read once so a concurrent setPackageToRemove can't change the
            // branch mid-run; it is not cleared here, so a reused task keeps removing that package
            // until it is set back to null.
            String packageToRemove = this.packageToRemove;
            if (packageToRemove != null) {
                cache.removePackage(packageToRemove);
                DebugLogger.recordTiming("CachedActivityManager.ct_remove", start);
                return;
            }

            cache.loadScores();
            cache.rebuildCache();
            DebugLogger.recordTiming("CachedActivityManager.ct_refresh", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            cache.refreshers.add(this);
        }
    }

    void setPackageToRemove(@Nullable String packageToRemove) {
        this.packageToRemove = packageToRemove;
    }
}
