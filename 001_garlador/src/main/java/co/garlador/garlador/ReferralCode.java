package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identifies the referring user and share of a referral.
 */
public class ReferralCode implements Serializable {

    private static final long serialVersionUID = 1;

    private final String userId;
    private final String shareId;

    ReferralCode(@Nullable final String userId, @Nullable final String shareId) {
        // Ids shorter than 8 characters are dropped, so resolveUserId falls back to the stored
        // preference.
        if (userId == null || userId.length() < 8) {
            this.userId = null;
        } else {
            this.userId = userId;
        }
        this.shareId = shareId;
    }

    /**
     * The referring user id
     *
     * @return the user id, or an empty string if there is none
     */
    @Keep
    @NonNull
    public String getUserId() {
        // Any RuntimeException from the lookup is logged and turned into "", keeping the @NonNull
        // contract.
        try {
            final String userId = this.resolveUserId();
            return (userId != null) ? userId : "";
        } catch (final RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
        return "";
    }

    /**
     * Test if this has a user id set
     *
     * @return true if userId is set
     */
    boolean hasUserId() {
        return this.resolveUserId() != null;
    }

    /** Falls back to the stored referral user id when none was given. */
    @Nullable
    private String resolveUserId() {
        if (this.userId != null) {
            return this.userId;
        }
        // Read on every call without caching, so the result can change if the preference changes.
        return DependencyManager.getInstance().getSharedPreferences().getString("garlador-referral-link", null);
    }

    /**
     * The id of the referring share.
     *
     * @return the share id, or an empty string if there is none
     */
    @Keep
    @NonNull
    public String getShareId() {
        return (shareId != null) ? shareId : "";
    }


    @Override
    public boolean equals(@Nullable final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final ReferralCode that = (ReferralCode) object;
        // Equality compares the non-verbose strings, so it includes the preference fallback and
        // uses "" for missing values.
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * @return A human readable representative string of the {@code ReferralCode} object.
     */
    @NonNull
    @Override
    public String toString() {
        return this.toString(false);
    }

    /**
     * @param verboseString whether the string representation should include labels while showing
     *                      the properties
     * @return the string representation of the {@code ReferralCode} object,
     * verbosely indicating which property is which.
     */
    @NonNull
    @Keep
    public String toString(final boolean verboseString) {
        if (!verboseString) {
            // Plain concatenation of user id and share id, with no separator.
            return getUserId() + getShareId();
        }
        return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")", getUserId(), getShareId());
    }
}
