/*
 * Lists a share's lifecycle states, written to JSON in lowercase, with new shares starting as
 * SENT.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum ShareState {
    @SerializedName("sent") SENT,
    @SerializedName("clicked") CLICKED,
    @SerializedName("opened") OPENED,
    @SerializedName("installed") INSTALLED,
}
