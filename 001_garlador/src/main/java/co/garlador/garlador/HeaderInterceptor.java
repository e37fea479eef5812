/*
 * OkHttp interceptor that copies each entry of its mutable headers map onto every outgoing request
 * before passing the request on down the chain.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class HeaderInterceptor implements Interceptor {
    final Map<String,String> headers = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        for (Map.Entry<String,String> e : headers.entrySet()) {
            // header() replaces any existing value with the same name instead of adding a second
            // one.
            builder = builder.header(e.getKey(), e.getValue());
        }
        return chain.proceed(builder.build());
    }
}
