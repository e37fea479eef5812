/*
 * Holds share settings as nullable fields. The public getters fill in defaults: a fixed message, a
 * fallback image of 0, an empty recording id, the LINK strategy and the title "Share GIF".
 * createShare builds a Share from the url, the data and a referral code. toString renders the raw
 * fields, printing null rather than defaults.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

class ImmutableShareConfig {
    String recordingId;
    SharingStrategy strategy;
    /**
     * getFallbackImage turns an unset value into 0, which is never a valid Android resource id.
     */
    @DrawableRes Integer fallbackImage;
    String fallbackImageAsset;
    Uri url;
    String message;
    Map<String,String> data;
    String modalTitle;

    @NonNull
    @Keep
    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    @Keep
    public int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    @Nullable
    @Keep
    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @NonNull
    @Keep
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    @Nullable
    @Keep
    public Uri getUrl() {
        return url;
    }

    @Keep
    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    @Nullable
    @Keep
    public Map<String,String> getData() {
        return data;
    }

    @NonNull
    @Keep
    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    @NonNull
    Share createShare(@NonNull ReferralCode code) {
        // Passes the raw url and data, either of which may be null; the getter defaults are not
        // applied here.
        return new Share(url, data, code);
    }

    @Override
    public String toString() {
        // A data map holding a=1 and b=2 prints as data=(a=1,b=2), in the map's iteration order,
        // and an empty map prints as data=().
        final StringBuilder sb = new StringBuilder("ShareConfig(");
        sb.append("recordingId=").append(recordingId)
                .append(",strategy=").append(strategy == null ? "null" : strategy.name())
                .append(",fallbackImageAsset=").append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
                .append(",fallbackImage=").append(fallbackImage)
                .append(",url=").append(url == null ? "null" : url)
                .append(",data=");
        if (data == null) {
            sb.append("null");
        } else {
            sb.append("(");
            for (Map.Entry<String, String> entry : data.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue())
                        .append(",");
            }
            // Drops the comma appended after the last entry, if there is one.
            if (!data.isEmpty()) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(")");
        }
        sb.append(",modalTitle=");
        if (modalTitle == null) {
            sb.append("null");
        } else {
            // The title is the only value wrapped in quotes.
            sb.append("\"").append(modalTitle).append("\"");
        }

        sb.append(")");
        return sb.toString();
    }
}
