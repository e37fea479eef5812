/*
 * Gson fills behaviors from the "behaviors" key; it stays null when that key is absent.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped share behaviors response.
 */
class ShareBehaviorsResponse {
    @SerializedName("behaviors")
    @Nullable
    List<ShareBehavior> behaviors;
}
