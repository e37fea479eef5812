package co.garlador.garlador;

/**
 * Reusable task taken from the manager's incrementers pool: records one use of an activity and
 * returns itself to the pool, even after a failure.
 */
class FrecencyIncrementer implements Runnable {
    final CachedActivityManager manager;

    private volatile String packageName;
    private volatile String className;

    FrecencyIncrementer(CachedActivityManager manager) {
        this.manager = manager;
    }

    void setActivity(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    @Override
    public void run() {
        try {
            manager.recordFrecency(packageName, className);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            manager.incrementers.add(this);
        }
    }
}
