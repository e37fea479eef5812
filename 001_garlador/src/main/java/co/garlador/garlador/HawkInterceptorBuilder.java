package co.garlador.garlador;

/**
 * Collects settings into one HawkInterceptor: setExtra and addUnhashedType write straight into it,
 * and build() gives it a HawkAuthHeader for the id and key using HMAC-SHA256.
 */
public class HawkInterceptorBuilder {

    private final static MacAlgorithm algorithm = MacAlgorithm.HMAC_SHA256;

    private final String id;
    private final String key;

    private final HawkInterceptor interceptor = new HawkInterceptor();

    public HawkInterceptorBuilder(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public HawkInterceptorBuilder setExtra(Object extra) {
        interceptor.extra = extra;
        return this;
    }

    public HawkInterceptorBuilder addUnhashedType(String mimeType) {
        interceptor.unhashedTypes.add(mimeType);
        return this;
    }

    /**
     * Each call returns the same instance, replacing its auth header.
     */
    public HawkInterceptor build() {
        interceptor.authHeader = new HawkAuthHeader(id, key, algorithm);
        return interceptor;
    }
}
