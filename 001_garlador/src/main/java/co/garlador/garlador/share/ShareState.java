/*
 * Lists the states a share can be in, with the lowercase names Gson uses to read and write them.
 */
package co.garlador.garlador.share;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum ShareState {
    @SerializedName("sent")
    SENT,

    @SerializedName("clicked")
    CLICKED,

    @SerializedName("opened")
    OPENED,

    @SerializedName("installed")
    INSTALLED
}
