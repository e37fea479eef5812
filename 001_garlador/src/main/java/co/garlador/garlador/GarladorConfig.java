package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The configuration object for starting the Garlador SDK.
 *
 * @see Garlador#start(android.content.Context, String, GarladorConfig)
 */
public final class GarladorConfig {

    /**
     * Creates an empty {@link GarladorConfig} object.
     */
    @Keep
    public GarladorConfig() {}

    /**
     * Sets the wrapper name and version to be used, e.g. in Unity.
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String wrapper, @NonNull String version) {
        // Setters return this so calls can be chained, e.g. new GarladorConfig().wrapper("Unity",
        // v).baseUrl(u).
        wrapperName = wrapper;
        wrapperVersion = version;
        return this;
    }

    /**
     * Sets an {@link EventListener} for events related to the Garlador SDK.
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Sets a {@link BaseEventListener} for events related to the Garlador SDK.
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener eventListener) {
        // Shares its field with eventListener(), so whichever of the two is called last wins.
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Set the base url used in Garlador shares.
     */
    @Keep
    public GarladorConfig baseUrl(@NonNull Uri baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Set the url of the API server the SDK talks to.
     */
    @Keep
    public GarladorConfig apiUrl(@NonNull Uri apiUrl) {
        this.apiUrl = apiUrl.toString();
        return this;
    }

    @NonNull
    String getApiUrl() {
        return apiUrl;
    }

    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    @Nullable
    BaseEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Null means start() builds the base URL from the app identifier instead.
     */
    @Nullable
    Uri getBaseUrl() {
        return baseUrl;
    }

    private String wrapperName;
    private String wrapperVersion;
    private BaseEventListener eventListener;
    private Uri baseUrl;
    private String apiUrl = "https://api.sharesdk.example";
}
