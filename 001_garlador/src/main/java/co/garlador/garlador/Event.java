/*
 * A deprecated, Java-serializable event that Gson maps through explicit @SerializedName keys. The
 * package-private constructor puts the url and referral code into a free-form data map. The public
 * getters read typed values back out of that map by key. The creation time and the share are
 * attached later through package-private setters.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class Event implements Serializable {
    @SerializedName("type")
    @NonNull @Keep
    public final EventType type;
    @SerializedName("data")
    private final Map<String, Object> data;
    @SerializedName("isFirstSession")
    private final boolean firstSession;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("share")
    private Share share;

    Event(@NonNull EventType type, boolean firstSession, @NonNull String url,
          @Nullable ReferralCode referralCode) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = new HashMap<>();
        data.put("url", url);
        data.put("referralCode", referralCode);
    }

    @Nullable
    @Keep
    public Share getShare() {
        return share;
    }

    void setShare(Share share) {
        this.share = share;
    }

    @NonNull @Keep
    public Map<String, Object> getData() {
        return data;
    }

    @Nullable
    @Keep
    public String getReceiverUserId() {
        // The value is cast on read, so a non-String stored under this key throws
        // ClassCastException.
        return (String) getData().get("receiverUserId");
    }

    @Nullable
    @Keep
    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    @Nullable
    @Keep
    public ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    @NonNull @Keep
    public String getUrl() {
        String url = (String) getData().get("url");
        // A missing or null url falls back to the root path "/", so callers get a non-null path.
        if (url == null) {
            return "/";
        } else {
            return url;
        }
    }

    @Keep
    public boolean isFirstSession() {
        // LINK_CLICKED events report false with a warning, whatever flag was stored. Every other
        // type returns the flag passed to the constructor.
        if (type == EventType.LINK_CLICKED) {
            DebugLogger.logWarning("Event.isFirstSession() is always false for "
                    + "LINK_CLICKED events, this is only useful for "
                    + "SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        } else {
            return firstSession;
        }
    }

    @Nullable @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }
}
