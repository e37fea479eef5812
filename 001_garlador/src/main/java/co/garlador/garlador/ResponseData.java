/*
 * Reads the id nested under a JSON "data" object, giving null when that object or its id is
 * absent.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ResponseData {
    @SerializedName("data")
    @Nullable
    private DataPayload data;

    @Nullable
    public String getDataId() {
        return data != null ? data.id : null;
    }

    private static class DataPayload {
        @SerializedName("id")
        @Nullable
        String id;
    }
}
