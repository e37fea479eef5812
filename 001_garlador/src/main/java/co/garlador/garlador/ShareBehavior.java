package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One entry of the share behaviors response: the strategy it applies to and the flags per target,
 * keyed "package/activity". A flag of 0 removes the target.
 */
class ShareBehavior {
    /**
     * Null when the strategy in the JSON is unknown.
     */
    @SerializedName("strategy") @Nullable SharingManager.InternalShareStrategy strategy;
    @SerializedName("targets") @Nullable Map<String, Integer> targets;
}
