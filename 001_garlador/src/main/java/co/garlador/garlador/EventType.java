package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The kinds of {@link Event}. Gson reads and writes them under the wire names.
 */
@Keep
public enum EventType {
    @SerializedName("link-clicked") LINK_CLICKED,
    @SerializedName("sent-share-opened") SENT_SHARE_OPENED,
    @SerializedName("received-share-opened") RECEIVED_SHARE_OPENED
}
