package co.garlador.garlador;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

/**
 * OkHttp interceptor that signs each request with a Hawk header. On a Hawk 401 that carries a
 * server timestamp, it corrects the clock offset and retries.
 */
class HawkInterceptor implements Interceptor {
    
    private static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("ts=\"([0-9]+)\"");

    HawkAuthHeader authHeader;
    Object extra;

    // MIME types, without parameters, whose request bodies are not hashed.
    final Set<String> unhashedTypes = new HashSet<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = addAuthHeader(chain.request());
        Response response = chain.proceed(request);
        return retryOnUnauthorized(request, response, chain);
    }

    private Request addAuthHeader(Request request) throws IOException {
        long time = System.nanoTime();
        Buffer content = null;
        String contentType = null;
        RequestBody body = request.body();
        if (body != null) {
            MediaType mediaType = body.contentType();
            // Parameters such as charset are dropped, so "application/json; charset=utf-8" is
            // looked up as "application/json". A body without a media type is hashed with an
            // empty content type.
            contentType = mediaType == null ? "" : mediaType.type() + '/' + mediaType.subtype();
            if (!unhashedTypes.contains(contentType)) {
                // The body is written into a separate buffer only to hash it. The request keeps
                // its own body.
                content = new Buffer();
                BufferedSink buffered = Okio.buffer(Okio.sink(content.outputStream()));
                body.writeTo(buffered);
                buffered.close();
            }
        }
        String hawkAuth = authHeader.buildAuthHeader(
                request.url().uri(),
                request.method(),
                contentType,
                extra != null ? extra.toString() : null,
                content);
        // Any existing Authorization header is removed first, so a retried request does not carry
        // two.
        Request authenticated = request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", hawkAuth)
                .build();
        DebugLogger.recordTiming("HawkInterceptor.addAuthHeader", time);
        return authenticated;
    }

    private Response retryOnUnauthorized(
            Request request, Response response, Chain chain) throws IOException {
        if (response.code() != 401) {
            // Not an unauthorized response. Anything can have happened but we
            // can't help it.
            return response;
        }
        String authenticateHeader = response.header("www-authenticate");
        if (authenticateHeader == null) {
            // we got a 401 response but without a www-authenticate header, so
            // we can't specify to retry for Hawk reasons
            return response;
        }
        if (!authenticateHeader.startsWith("Hawk")) {
            // unauthorized response, but not w.r.t. Hawk protocol, we can't do
            // anything.
            return response;
        }
        Matcher matcher = TIMESTAMP_PATTERN.matcher(authenticateHeader);
        if (!matcher.find()) {
            // No timestamp found, nothing to retry with.
            return response;
        }
        // The header timestamp is in seconds. Multiplying by 1000 gives the milliseconds that
        // setServerTime expects.
        HawkAuthHeader.setServerTime(Long.valueOf(matcher.group(1)) * 1000);
        // The 401 response is closed before the chain proceeds a second time.
        response.close();
        // The retry's response is returned directly without another check, so there is at most one
        // retry per request.
        return chain.proceed(addAuthHeader(request));
    }
}
