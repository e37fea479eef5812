package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An entry identified by package name and activity name, ordered by expiry.
 */
class CacheEntry implements Comparable {
    private final CharSequence label;
    private final String path;
    private final int icon;
    private volatile long expiry = 0;
    private volatile Integer order;
    private volatile int flags;

    CacheEntry(String activityName, CharSequence label, String packageName, int icon) {
        this.label = label;
        this.path = join(packageName, activityName);
        this.icon = icon;
        this.flags = 0;
    }

    /**
     * Flags are not copied and start at 0; label, path, icon, expiry and order carry over.
     */
    CacheEntry(CacheEntry from) {
        this.label = from.getLabel();
        this.path = from.getPath();
        this.icon = from.getIcon();
        this.expiry = from.getExpiry();
        this.order = from.order;
    }

    /**
     * getName and getPackageName split at the first slash, so the package name must not
     * contain one.
     */
    static String join(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use the path only; label, icon, expiry and flags do not affect
        // identity.
        return obj instanceof CacheEntry && getPath().equals(((CacheEntry) obj).getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    /**
     * Later expiry sorts first; equal expiries fall back to path order, so distinct paths never
     * compare equal.
     */
    public int compareByPriority(@NonNull CacheEntry other) {
        if (other.getExpiry() < getExpiry()) {
            return -1;
        } else if (other.getExpiry() == getExpiry()) {
            return getPath().compareTo(other.getPath());
        } else {
            return 1;
        }
    }

    /**
     * Get the order set through setOrder. If no order has been set, the flags are returned.
     *
     * @return the effective order
     */
    int getEffectiveOrder() {
        return order != null ? order : flags;
    }

    int getFlags() {
        return flags;
    }

    void addFlags(int flags_) {
        flags |= flags_;
    }

    /**
     * Sets an order that overrides the flags in getEffectiveOrder.
     *
     * @param order_ the order of this recording
     */
    void setOrder(int order_) {
        order = order_;
    }

    /**
     * Synchronized so reading and updating expiry happen as one step.
     */
    synchronized void extendExpiry(long now) {
        if (expiry < now) {
            // Three days from now
            expiry = now + 259200000L;
        } else {
            // Extension shrinks with each day the expiry lies more than three days ahead, but is at least 1 ms
            double extension = 2.592E8 * Math.pow(0.97f, Math.max((expiry - now) / 86400000L - 3L, 0L));
            // Example: expiry five days ahead gives exponent 2, so extension is 2.592E8 * 0.97^2,
            // about 2.44E8 ms.
            expiry = (long) (expiry + Math.max(1.0, extension));
        }
    }

    void touch() {
        extendExpiry(HawkAuthHeader.currentTime());
    }

    synchronized long getExpiry() {
        return expiry;
    }

    synchronized void setExpiry(long expiry_) {
        expiry = expiry_;
    }

    String getName() {
        return path.substring(path.indexOf("/") + 1);
    }

    int getIcon() {
        return icon;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return path.substring(0, path.indexOf("/"));
    }

    @Override
    public int compareTo(@NonNull Object o2) {
        // Throws ClassCastException for anything that is not a CacheEntry.
        return compareByPriority((CacheEntry) o2);
    }
}
