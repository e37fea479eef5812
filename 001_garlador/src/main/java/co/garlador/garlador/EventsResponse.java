/*
 * Gson-mapped response with a referral code, Event notifications, a URL path and an
 * instrumentation rate.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class EventsResponse {
    @SerializedName("referralCode")
    @Nullable
    public String referralCode;

    @SerializedName("notifications")
    @Nullable
    public List<Event> notifications;

    @SerializedName("urlPath")
    @Nullable
    public String urlPath;

    /**
     * Primitive int: an absent key leaves it 0.
     */
    @SerializedName("instrumentationRate")
    public int instrumentationRate;
}
