package co.garlador.garlador;

/**
 * Collects the headers a HeaderInterceptor sets on every request.
 */
class HeaderInterceptorBuilder {

    private final HeaderInterceptor interceptor = new HeaderInterceptor();

    HeaderInterceptorBuilder addHeader(String name, String value) {
        interceptor.headers.put(name, value);
        return this;
    }

    HeaderInterceptor build() {
        return interceptor;
    }
}
