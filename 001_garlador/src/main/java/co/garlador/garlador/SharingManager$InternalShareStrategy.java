package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
@Keep
enum SharingManager$InternalShareStrategy {
    /**
     * Gson reads and writes these strings, so changing them changes which JSON values map here.
     */
    @SerializedName("link-gif") LINK_GIF,
    @SerializedName("link-image") LINK_IMAGE,
    @SerializedName("media-gif") MEDIA_GIF,
    @SerializedName("media-image") MEDIA_IMAGE;
}
