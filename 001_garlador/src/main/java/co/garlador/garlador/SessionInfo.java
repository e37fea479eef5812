/*
 * Holds the Gson-serialized session and device fields nested inside an AnalyticsEvent. The
 * two-argument constructor sets only the event link and sessionId; the three-argument one chains
 * to it and then fills in the URL and device fields.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class SessionInfo {
    @SerializedName("sessionId") String sessionId;
    @SerializedName("fromUrl") String fromUrl;
    @SerializedName("hardware") String hardware;
    @SerializedName("version") String version;
    @SerializedName("os") String os;
    @SerializedName("apiLevel") Integer apiLevel;
    @SerializedName("SDKVersion") String sdkVersion;
    @SerializedName("channel") String channel;
    @SerializedName("packageVersion") String packageVersion;
    @SerializedName("sharingId") String sharingId;

    /**
     * Transient, so Gson skips this back-reference and does not serialize the event again inside
     * its own eventData.
     */
    final transient AnalyticsEvent event;

    /**
     * Fills in the device fields. version is copied from AnalyticsEvent.version as it stands at
     * construction time.
     */
    SessionInfo(AnalyticsEvent event, String sessionId, @Nullable String fromUrl) {
        this(event, sessionId);
        this.fromUrl = fromUrl;
        this.hardware = Build.MODEL;
        this.version = AnalyticsEvent.version;
        this.os = Build.VERSION.RELEASE;
        this.apiLevel = Build.VERSION.SDK_INT;
        this.sdkVersion = "4.3.0";
    }

    /**
     * The constructor AnalyticsEvent uses; it leaves fromUrl and all device fields null.
     */
    SessionInfo(AnalyticsEvent event, String sessionId) {
        this.event = event;
        this.sessionId = sessionId;
    }
}
