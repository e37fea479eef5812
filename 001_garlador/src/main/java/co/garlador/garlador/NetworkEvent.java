/*
 * Models one event for sending over the network: Gson serializes the event name, a local timestamp
 * from FileUtils.currentDateString and a nested EventData block under the SerializedName keys. The
 * public constructor builds EventData through its one-argument form, so only the session id is set
 * there. The device fields are filled only by the two-argument EventData constructor, which reads
 * the static app version stored by setAppVersion.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Class representation of a single event sent over the network.
 * This data structure is serialized when sent over the wire.
 */
class NetworkEvent {

    @SerializedName("event")
    public String event;

    @SerializedName("localTime")
    public String localTime;

    @SerializedName("eventData")
    public EventData eventData;

    public NetworkEvent(String eventName, String sessionId) {
        this.event = eventName;
        this.localTime = FileUtils.currentDateString();
        this.eventData = new EventData(sessionId);
    }

    /**
     * Shared by all instances. The two-argument EventData constructor copies it when it runs, so
     * the version stays null in any EventData built before setAppVersion is called.
     */
    private static String appVersion = null;

    public static void setAppVersion(String appVersion) {
        NetworkEvent.appVersion = appVersion;
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing NetworkEvent.
     */
    class EventData {
        @SerializedName("sessionId")
        String sessionId;
        @SerializedName("hardware")
        String hardware;
        @SerializedName("version")
        String version;
        @SerializedName("os")
        String os;
        @SerializedName("apiLevel")
        Integer apiLevel;
        @SerializedName("SDKVersion")
        String sdkVersion;
        @SerializedName("fromUrl")
        String fromUrl;
        @SerializedName("sharingId")
        String sharingId;
        @SerializedName("channel")
        String channel;


        /**
         * Delegates to the one-argument constructor for sessionId, then records the device model,
         * OS release and API level from Build, plus the fixed SDK version string.
         */
        EventData(String sessionId, @Nullable String fromUrl) {
            this(sessionId);
            this.fromUrl = fromUrl;
            this.hardware = Build.MODEL;
            this.version = appVersion;
            this.os = Build.VERSION.RELEASE;
            this.apiLevel = Build.VERSION.SDK_INT;
            this.sdkVersion = "4.0.2";
        }

        EventData(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            return "EventData{" +
                "hardware='" + hardware + '\'' +
                ", version='" + version + '\'' +
                ", os='" + os + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", fromUrl='" + fromUrl + '\'' +
                '}';
        }
    }

    @Override
    public String toString() {
        return "NetworkEvent{" +
            "event='" + event + '\'' +
            ", localTime='" + localTime + '\'' +
            ", eventData=" + eventData +
            '}';
    }
}
