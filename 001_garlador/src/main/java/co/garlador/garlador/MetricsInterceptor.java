/*
 * OkHttp interceptor that records request metrics on the current debug action. Method, host, path,
 * server IP and DNS time are taken from the request and connection before the call. Round-trip
 * time, status and the X-Request-ID and Via headers are set after chain.proceed returns.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class MetricsInterceptor implements Interceptor {
    private final DnsResolver dnsResolver;

    MetricsInterceptor(@NonNull DnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DebugLogger.setActionAttribute("method", request.method().toUpperCase(Locale.ENGLISH));
        DebugLogger.setActionAttribute("host", request.url().host());
        DebugLogger.setActionAttribute("path", request.url().encodedPath());
        // In OkHttp, chain.connection() is null for application interceptors, so this line
        // requires the interceptor to be added as a network interceptor.
        DebugLogger.setActionAttribute("serverIp", chain.connection()
                .route()
                .socketAddress()
                .getAddress()
                .getHostAddress());

        String host = request.url().host();
        // For example, a DNS time of 2,500,000 ns is logged as 2.5 ms.
        long dnsResolveNs = dnsResolver.resolveDnsTime(host);
        // Convert from nano to milli and use float division for higher precision:
        DebugLogger.setActionDoubleAttribute("dnsResolveMs", dnsResolveNs / 1e6f);
        long startNs = System.nanoTime();
        Response response = chain.proceed(request);
        // Only chain.proceed is timed, so the value excludes the DNS lookup and attribute logging
        // done above.
        long tookNs = (System.nanoTime() - startNs);

        // Convert from nano to milli and use float division for higher precision:
        DebugLogger.setActionDoubleAttribute("requestTimeMs", tookNs / 1e6f);
        DebugLogger.setActionIntAttribute("status", response.code());
        // A header missing from the response passes null as the attribute value.
        DebugLogger.setActionAttribute("requestId", response.header("X-Request-ID"));
        DebugLogger.setActionAttribute("via", response.header("Via"));

        return response;
    }
}
