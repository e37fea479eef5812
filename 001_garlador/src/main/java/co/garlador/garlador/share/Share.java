package co.garlador.garlador.share;

import android.net.Uri;
import android.support.annotation.Keep;

import co.garlador.garlador.ReferralCode;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share {
    /**
     * The JSON key "id" holds the referral code, not a separate share id.
     */
    @SerializedName("id")
    private ReferralCode referralCode;

    @SerializedName("state")
    private ShareState state;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("data")
    private Map<String,String> data;

    @SerializedName("url")
    private Uri url;

    /**
     * Creates an empty share with the root path. Sets the creation date and sets the state to "sent".
     */
    public Share() {
        this(null);
    }

    /**
     * Creates a share.
     * @param url Path to append to the base share url, e.g. /challengefriends/abc123
     */
    public Share(Uri url) {
        this(url, null);
    }

    /**
     * Creates a share.
     * @param url Path to append to the base share url, e.g. /challengefriends/abc123
     * @param data Data map to attach to created share
     */
    public Share(Uri url, Map<String,String> data) {
        // Always sets url, so url is never null after construction; a null argument becomes "/".
        normalizeUrl(url);
        this.referralCode = null;
        // New shares start as SENT. No constructor sets updatedAt, so it stays null unless filled
        // in by deserialization.
        this.state = ShareState.SENT;
        this.createdAt = new Date();
        // A null map becomes an empty HashMap. A given map is stored by reference, so later
        // changes by the caller show up here.
        this.data = data != null ? data : new HashMap<>();
    }

    @Keep
    public ReferralCode getReferralCode() {
        return this.referralCode;
    }

    @Keep
    public void setReferralCode(ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    @Keep
    public String getShareId() {
        // Returns an empty string, never null, while no referral code is set.
        if (this.referralCode == null) {
            return "";
        }

        return this.referralCode.getShareId();
    }

    @Keep
    public ShareState getState() {
        return this.state;
    }

    @Keep
    public Date getCreatedAt() {
        return this.createdAt;
    }

    @Keep
    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    @Keep
    public Map<String, String>  getData() {
        return this.data;
    }

    @Keep
    public Uri getUrl() {
        return this.url;
    }

    /**
     * - If no url was given, default to "/"
     * - If the given path has no "/" prefix (e.g. path/to/share), prepend a "/" (e.g. /path/to/share)
     */
    private void normalizeUrl(Uri userProvidedUrl) {
        // Only the path, query and fragment are kept; any scheme or authority on the given Uri is
        // dropped.
        if (userProvidedUrl != null) {
            Uri.Builder uriBuilder = new Uri.Builder();

            if (!userProvidedUrl.getEncodedPath().startsWith("/")) {
                // Example: "path/to/share" gives path "/" plus "path/to/share", so the result is
                // "/path/to/share".
                uriBuilder.path("/")
                          .appendEncodedPath(userProvidedUrl.getEncodedPath());
            } else {
                uriBuilder.encodedPath(userProvidedUrl.getEncodedPath());
            }

            this.url = uriBuilder.encodedQuery(userProvidedUrl.getEncodedQuery())
                                 .fragment(userProvidedUrl.getFragment())
                                 .build();
        } else {
            this.url = Uri.parse("/");
        }
    }

    @Override
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    /**
     * Builds a URL for the share with the given referral code, authority and base share url path
     * prefix
     *
     * - If this share URL path is "/" (root path), a trailing "/" is not added in the path
     *
     * @param referralCode -> abc123
     * @param authority -> share.example
     * @param shareBaseUrlPathPrefix -> xy
     * @return uri of the form
     *
     *      https://share.example/xy?_m=abc123
     *      https://share.example/xy/challengefriends?_m=abc123
     *      https://share.example/xy/{url.path}?_m=abc123
     */
    public Uri buildShareUrl(ReferralCode referralCode, String authority, String shareBaseUrlPathPrefix) {
        // The root path becomes empty so the prefix gets no trailing slash: prefix "xy" gives
        // "/xy", not "/xy/".
        String path = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();

        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https");
        uri.authority(authority);
        // A non-root path already starts with "/", so prefix "xy" and path "/challengefriends"
        // join to "/xy/challengefriends".
        uri.encodedPath(String.format(Locale.getDefault(), "/%s%s", shareBaseUrlPathPrefix, path));

        // The existing query is set first, so "_m" is appended after it.
        if (this.url.getEncodedQuery() != null) {
            uri.encodedQuery(this.url.getEncodedQuery());
        }

        // "_m" is added only when the referral code has a user id. Otherwise the URL has no
        // referral parameter.
        if (referralCode != null && referralCode.getUserId() != null) {
            uri.appendQueryParameter("_m", referralCode.toString());
        }

        uri.fragment(this.url.getFragment());

        return uri.build();
    }
}
