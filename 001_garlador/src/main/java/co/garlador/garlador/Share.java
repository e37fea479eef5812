/*
 * Holds one share as a serializable record: its referral code, lifecycle state, creation and
 * update dates, a string-to-string data map, a relative url, a submitted flag, a gif fallback
 * marker, a media id and a base url. The constructor starts every new share in SENT with both
 * dates set to the same current date, and keeps only the path, query and fragment of the given
 * url. buildUrl later joins that stored relative url to a caller-supplied host and base path to
 * form an https link. Natural ordering sorts shares newest first by creation date.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    @NonNull
    private ReferralCode referralCode;

    @SerializedName("state")
    private ShareState state;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("data")
    private Map<String, String> data;

    @SerializedName("url")
    private Uri url;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    @SerializedName("gifState")
    private String gifState;

    @SerializedName("mediaId")
    private String mediaId;

    @SerializedName("baseUrl")
    private String baseUrl;

    Share(@Nullable Uri url, @Nullable Map<String, String> data, @NonNull ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;

        // updatedAt starts as the same Date object as createdAt, so a fresh share reads as never
        // updated.
        this.createdAt = CoreUtils.currentDate();
        this.updatedAt = createdAt;

        // A null map is replaced by an empty one, so getData and the JSON writer can iterate it
        // without a null check.
        this.data = data != null ? data : new HashMap<String, String>();

        // Both branches of sanitizeUrl assign a url, so getUrl has a value for every constructed
        // share.
        sanitizeUrl(url);
    }

    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @NonNull
    String getShareId() {
        return referralCode.getShareId();
    }

    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Keep
    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * Keeps only the path, query and fragment of the given Uri, dropping scheme, host, port and
     * user info. Falls back to "/" when the Uri is missing or invalid.
     */
    private void sanitizeUrl(@Nullable Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
        } else {
            try {
                Uri.Builder builder = new Uri.Builder();
                builder.encodedPath(url.getEncodedPath());
                builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
                this.url = builder.build();
            } catch (RuntimeException e) {
                DebugLogger.logThrowable(e);
                this.url = Uri.parse("/");
            }
        }
    }

    void markGifFallback() {
        gifState = "fallback";
    }

    boolean isGifFallback() {
        // The constant comes first in the comparison, so a gifState that was never set reads as
        // false rather than throwing.
        return "fallback".equals(gifState);
    }

    /**
     * Sets the baseUrl to the uri's host followed by its path.
     * @param uri
     */
    void setBaseUrlFromUri(@NonNull Uri uri) {
        // Scheme, port, query and fragment are dropped. For example, host "h" and path "/p" give
        // "h/p".
        this.baseUrl = uri.getHost() + uri.getPath();
    }

    void setBaseUrl(@NonNull String url) {
        this.baseUrl = url;
    }

    String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    @NonNull
    public String toString() {
        // Locale.ENGLISH keeps the output the same on every device locale, and both dates are
        // printed in the ISO form from IsoDateFormat.
        DateFormat format = IsoDateFormat.get();
        return String.format(
                Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state, referralCode.toString(true), url, data, format.format(createdAt), format.format(updatedAt));
    }

    /**
     * Builds an https url on the given authority and base path, followed by this share's own
     * path, query and fragment.
     */
    @NonNull
    Uri buildUrl(@NonNull String azureBaseUrl, @Nullable String basePath) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(azureBaseUrl);
        // A null or empty base path becomes "/", so the link always has a rooted path.
        if (basePath != null && !basePath.isEmpty()) {
            builder.encodedPath(basePath);
        } else {
            builder.encodedPath("/");
        }
        // A bare "/" path counts as no path, so nothing is appended after the base path.
        String path = url.getEncodedPath();
        if (url.getEncodedPath().equals("/")) {
            path = "";
        }
        // The leading slash is dropped before appending. For example, "/level/3" is appended as
        // "level/3" after the base path.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.isEmpty()) {
            builder.appendEncodedPath(path);
        }
        // The stored query is set before _m is appended, because encodedQuery replaces the whole
        // query and would otherwise erase the _m parameter.
        if (url.getEncodedQuery() != null) {
            builder.encodedQuery(url.getEncodedQuery());
        }
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(url.getFragment());
        return builder.build();
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    void setSubmitted(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    public int compareByCreatedAt(@NonNull Share other) {
        // The operands are reversed, so later dates sort first. For example, if this share was
        // created at 10:00 and the other at 11:00, the result is positive and this share sorts
        // after the other.
        return other.createdAt.compareTo(createdAt);
    }

    @Override
    public int compareTo(@NonNull Object other) {
        // The raw Comparable interface accepts any object, but the argument is cast, so only Share
        // instances may be compared.
        return compareByCreatedAt((Share) other);
    }
}
