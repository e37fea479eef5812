/*
 * Gson model for the data object of a share response, holding its optional id.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareData {
    @SerializedName("id") @Nullable String id;
}
