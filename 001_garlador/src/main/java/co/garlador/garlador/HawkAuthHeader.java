package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Builds Hawk Authorization headers. The clock offset is static, so one server time correction
 * applies to every instance.
 */
class HawkAuthHeader {
    private static long timeOffset = 0;

    private final String id;
    private final String key;
    private final MacAlgorithm algorithm;

    /**
     * A HawkAuthHeader instance can construct authentication header for a specified set of
     * methods, namely the MAC (message authentication code) algorithm to use, key to use
     * for the MAC and the user ID.
     */
    public HawkAuthHeader(@NonNull String id, @NonNull String key,
                          @NonNull MacAlgorithm algorithm) {
        this.id = id;
        this.key = key;
        this.algorithm = algorithm;
    }

    /**
     * To prevent clock drift from making communication impossible,
     * the difference between the local time and the server time should
     * be recorded. This allows the client to send timestamps with
     * authentication requests and pass authentication.
     * @param serverTimeMillis Current server epoch time in milliseconds
     */
    public static void setServerTime(long serverTimeMillis) {
        // Example: a server time of 1,000,000 ms and a local clock of 999,000 ms give an offset of
        // +1,000, which currentTime then adds to every later reading.
        HawkAuthHeader.timeOffset = serverTimeMillis - System.currentTimeMillis();
    }

    /**
     * Sets the time offset manually.
     */
    public static void setTimeOffset(long offsetMillis) {
        HawkAuthHeader.timeOffset = offsetMillis;
    }

    public static long getTimeOffset() {
        return HawkAuthHeader.timeOffset;
    }

    public static long currentTime() {
        return System.currentTimeMillis() + HawkAuthHeader.timeOffset;
    }

    /**
     * Builds a Hawk authentication header for a request, ex.:
     *
     * <pre>
     * {@code
     *   "Authorization: Hawk id=dh37fgj492je, ts="1353832234",
     *   nonce="j4h3g2", ext="$some-app-ext-info",
     *   mac="6R4rV5iE+NPoym+WwjeHzjAGXUtLNIxmo1vpMofpLAE="
     * }
     * </pre>
     *
     * @param uri      URI of the request, only host and path used.
     * @param method   HTTP method of the request
     * @param extra    Optionally add additional extra information (can pass null).
     * @return The fully built Hawk authentication header containing the
     *         id, timestamp, nonce, extra information and hash.
     */
    public String buildAuthHeader(@NonNull URI uri,
                                  @NonNull String method,
                                  @Nullable String contentType,
                                  @Nullable String extra,
                                  @Nullable Buffer content) throws IOException {
        // Hawk timestamps are whole seconds. The corrected millisecond clock is truncated by
        // integer division.
        long timestamp = currentTime() / 1000;
        String nonce = randomNonce();

        // The payload is hashed only when both a body and its content type are given. Otherwise
        // the hash line of the normalized string stays empty.
        String payloadHash = null;
        if (null != content && null != contentType) {
            payloadHash = computePayloadHash(contentType, content);
        }

        String hmac = computeHeaderMac(timestamp, uri, nonce, method, payloadHash, extra);

        StringBuilder header = new StringBuilder(1024);

        // Build the actual authentication header...
        header.append("Hawk id=\"");
        header.append(id);
        header.append("\", ts=\"");
        header.append(timestamp);
        header.append("\", nonce=\"");
        header.append(nonce);
        if (content != null) {
            header.append("\", hash=\"");
            header.append(payloadHash);
        }

        // An empty ext is left out of the header. The normalized string still gets its empty ext
        // line, so both sides sign the same text.
        if (extra != null && !"".equals(extra)) {
            header.append("\", ext=\"");
            header.append(extra);
        }
        // The mac attribute always comes last and closes the quote opened by the attribute before
        // it.
        header.append("\", mac=\"");
        header.append(hmac);
        header.append('"');

        return header.toString();
    }

    private final static String SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final int alphabetLength = SYMBOLS.length();

    /**
     * Six symbols from a 62-letter alphabet give 62^6, about 5.7e10, possible nonces.
     */
    private static final int NONCE_LENGTH = 6;

    private static String randomNonce() {
        StringBuilder result = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++)
            result.append(SYMBOLS.charAt(random.nextInt(alphabetLength)));
        return result.toString();
    }

    /**
     * Constructs the "normalized string" of the auth data fields and returns its MAC.
     */
    private String computeHeaderMac(long timestamp,
                                    @NonNull URI uri,
                                    @NonNull String nonce,
                                    @NonNull String method,
                                    String payloadHash,
                                    String extra) {
        // The field order and the newline after every field must match the hawk.1.header layout
        // exactly. Any change alters every mac.
        StringBuilder normalized = new StringBuilder(1024);
        normalized.append("hawk.1.header\n");
        normalized.append(timestamp);
        normalized.append('\n');
        normalized.append(nonce);
        normalized.append('\n');
        // Locale.ENGLISH keeps upper-casing independent of the device locale.
        normalized.append(method.toUpperCase(Locale.ENGLISH));
        normalized.append('\n');
        // The raw, still-encoded path and query are signed, so they must match what is sent on the
        // wire.
        normalized.append(uri.getRawPath());
        if (null != uri.getQuery()) {
            normalized.append('?');
            normalized.append(uri.getRawQuery());
        }
        normalized.append('\n');
        normalized.append(uri.getHost().toLowerCase(Locale.ENGLISH));
        normalized.append('\n');
        // The port is always signed as 443, whatever port the URI names.
        normalized.append("443");
        normalized.append('\n');

        if (null != payloadHash) {
            normalized.append(payloadHash);
        }
        normalized.append('\n');
        if (null != extra) {
            normalized.append(extra);
        }
        normalized.append('\n');

        return computeMac(normalized.toString());
    }

    private String computeMac(String normalized) {
        try {
            // The algorithm's Java name is used both to get the Mac and to label the key spec.
            Mac hmac = Mac.getInstance(algorithm.javaInstanceName);
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"),
                    algorithm.javaInstanceName);

            hmac.init(secretKey);
            return base64Encode(hmac.doFinal(normalized.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException noSuchAlg) {
            // There are some exceptions in the JAVA API we should never
            // encounter. If we reach this code, the application cannot
            // work correctly (Java crypto classes not available)
            throw new AssertionError(noSuchAlg);
        } catch (InvalidKeyException invalidKey) {
            // There are some exceptions in the JAVA API we should never
            // encounter. If we reach this code, the application cannot
            // work correctly (Java crypto classes not available)
            throw new AssertionError(invalidKey);
        } catch (UnsupportedEncodingException likeWhatEncodingIsNotSupported) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(likeWhatEncodingIsNotSupported);
        }
    }

    @NonNull
    private String computePayloadHash(@NonNull String contentType,
                                      @NonNull Buffer payload) throws IOException {
        // The hash input is "hawk.1.payload\n", the content type, a newline, the body bytes and a
        // closing newline. It is hashed with SHA-256 and base64 encoded.
        final byte[] newline = CoreUtils.toUtf8Bytes("\n");

        Buffer payloadBuffer = new Buffer();

        payloadBuffer.write(CoreUtils.toUtf8Bytes("hawk.1.payload\n"));
        payloadBuffer.write(CoreUtils.toUtf8Bytes(contentType));
        payloadBuffer.write(newline);
        // Reading through payload.inputStream() consumes the caller's buffer, so its bytes are
        // gone after this call.
        payloadBuffer.readFrom(payload.inputStream());
        payloadBuffer.write(newline);

        return payloadBuffer.sha256().base64();
    }

    private String base64Encode(@NonNull byte[] text) {
        // NO_WRAP keeps the mac on one line, as a header value requires.
        return Base64.encodeToString(text, Base64.NO_WRAP);
    }
}
