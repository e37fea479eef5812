/*
 * Gson model for a share upload response. getId returns the nested data id, or null when the data
 * object is absent.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareResponse {
    @SerializedName("data") @Nullable private ShareData data;

    @Nullable public String getId() {
        if (data == null) {
            return null;
        } else {
            return this.data.id;
        }
    }
}
