package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Reusable task: removes one package when cachedActivity is set, otherwise reloads scores and
 * rebuilds the cache.
 */
class CacheRefreshTask implements Runnable {
    final CachedActivityManager cache;

    @Nullable
    private volatile String cachedActivity;

    CacheRefreshTask(CachedActivityManager cache) {
        this.cache = cache;
        cachedActivity = null;
    }

    @Override
    public void run() {
        try {
            long start = System.nanoTime();
            // Read once so the check and the removal see the same value.
            String cachedActivity = this.cachedActivity;
            if (cachedActivity != null) {
                cache.removePackage(cachedActivity);
                DebugLogger.recordTiming("CachedActivityManager.ct_remove", start);
                return;
            }

            cache.loadScores();
            cache.rebuildCache();
            DebugLogger.recordTiming("CachedActivityManager.ct_refresh", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            // Returns itself to the cache queue even after a failure, so it can be reused.
            cache.refreshers.add(this);
        }
    }

    void setCachedActivity(@Nullable String cachedActivity) {
        this.cachedActivity = cachedActivity;
    }
}
