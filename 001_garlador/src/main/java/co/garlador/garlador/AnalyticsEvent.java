/*
 * Describes one analytics event for Gson: its name, the local time when it was created, and a
 * SessionInfo holding the session id. Gson does not serialize the static version; SessionInfo's
 * three-argument constructor reads it.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class AnalyticsEvent {

    @SerializedName("event") public String eventName;
    @SerializedName("localTime") public String localTime;
    @SerializedName("eventData") public SessionInfo eventData;
    static String version;

    public AnalyticsEvent(String eventName, String sessionId) {
        this.eventName = eventName;
        this.localTime = CoreUtils.currentDateString();
        eventData = new SessionInfo(this, sessionId);
    }

    public static void setVersion(String version) {
        AnalyticsEvent.version = version;
    }
}
