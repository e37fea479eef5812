package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class represents the configuration that we get from the server
 */
class ServerConfig {
    @SerializedName("notifications") public @Nullable List<NotificationEvent> notifications;
    @SerializedName("referralCode") public @Nullable String referralCode;
    /**
     * Gson leaves a primitive at 0 when its key is absent. Used as a sampling rate, 0 records
     * nothing.
     */
    @SerializedName("instrumentationRate") public int instrumentationRate;
}
