package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * This class tracks information about an app, such as which activityInfo should receive the intent and a name
 * to display, as well as keeps track of its frecencyScore and what share type is saved
 */
class FrecencyEntry implements Comparable {

    private final String key;
    private final CharSequence label; // Displayed name.
    private final ShareType shareType;

    private volatile long frecencyScore = 0; // Granularity: One frecencyScore unit equals one millisecond. Zero if no use so far.

    private final int iconResource;

    FrecencyEntry(String activity, CharSequence label, String packageName, int iconResource, ShareType shareType) {
        this.label = label;
        this.shareType = shareType;
        this.key = packageName + "-" + activity;
        this.iconResource = iconResource;
    }

    FrecencyEntry(FrecencyEntry other) {
        this.label = other.getLabel();
        this.shareType = other.getShareType();
        this.key = other.getKey();
        this.iconResource = other.getIconResource();
        this.frecencyScore = other.getFrecencyScore();
    }

    static String makeKey(String packageName, String activity) {
        return packageName + "-" + activity;
    }

    String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the key; score, label and share type are ignored.
        return o instanceof FrecencyEntry && getKey().equals(((FrecencyEntry) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Compares this frecencyEntry with another frecencyEntry by frecencyScore, from highest to lowest,
     * Where the elements with equal frecencyScore will be sorted alphabetically
     */
    public int compareByFrecency(@NonNull FrecencyEntry frecencyEntry) {
        // Higher scores sort first. Equal scores fall back to key order, so the order is stable.
        if (frecencyEntry.getFrecencyScore() < this.getFrecencyScore()) {
            return -1;
        } else if (frecencyEntry.getFrecencyScore() == this.getFrecencyScore()) {
            return this.getKey().compareTo(frecencyEntry.getKey());
        } else {
            return 1;
        }
    }

    public ShareType getShareType() {
        return shareType;
    }

    /**
     * Returns the label, key and frecency score.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "Label: %s, key: %s, frecencyScore: %d", label, key, frecencyScore);
    }

    /* --- Frecency utility methods --- */

    synchronized void recordUse(long now) {
        // If the score is behind the current time, restart it three days ahead of now.
        if (frecencyScore < now) {
            // The score is a point in time. The first use at now sets it to now + 3 days. An
            // immediate second use has ageDays 0 and adds the full 2.592E8 ms, giving now + 6
            // days. A third has ageDays 3 and adds 0.97^3 × 2.592E8 ≈ 2.366E8 ms.
            frecencyScore = now + 3 * 86400000L;
            return;
        }

        // The increment shrinks by a factor 0.97 for each day the score is more than three days ahead of now.
        long ageDays = (frecencyScore - now) / 86400000L - 3;
        // 2.592E8 ms is three days. An unused entry falls behind the clock and restarts at now + 3
        // days on its next use.
        double increment = 2.592E8 * Math.pow(0.97f, Math.max(ageDays, 0));
        // At least 1 ms is added, so each use still raises the score however far ahead of now it
        // is.
        frecencyScore += Math.max(1, increment);
    }

    void recordUseNow() {
        recordUse(HawkAuthHeader.currentTime());
    }

    long getFrecencyScore() {
        return frecencyScore;
    }

    synchronized void setFrecencyScore(long frecencyScore) {
        this.frecencyScore = frecencyScore;
    }

    String getName() {
        // Splits at the first '-', so this relies on the package part of the key not containing
        // '-'.
        return key.substring(key.indexOf("-") + 1);
    }

    int getIconResource() {
        return iconResource;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return key.substring(0, key.indexOf("-"));
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return this.compareByFrecency((FrecencyEntry) another);
    }
}
