/*
 * Builds the session-started analytics event. Its SessionInfo payload carries the session id and,
 * when a resolved link is given, that link or a redacted form of it. redactUrl keeps the link in
 * full when CoreUtils recognises it as a share link for the app URI, or when it has no query and
 * an empty or root path. Otherwise it keeps only the scheme and host.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

class SessionStartedEvent extends AnalyticsEvent {

    private SessionStartedEvent(String sessionId, @Nullable Uri appUri, @Nullable Uri resolvedLink) {
        super("session-started", sessionId);
        // Without a resolved link, the url in the payload stays null.
        String urlString = null;
        if (resolvedLink != null) {
            urlString = this.redactUrl(appUri, resolvedLink);
        }
        this.eventData = new SessionInfo(this, sessionId, urlString);
    }

    /**
     * If the original url is a share link for the app, attach it in full,
     * otherwise strip its path and query, keeping domain and scheme only.
     */
    private String redactUrl(@NonNull Uri appUri, @Nullable Uri originalUrl) {
        if (originalUrl == null) {
            return null;
        }

        if (CoreUtils.resolveShareLink(appUri, originalUrl) != null) {
            return originalUrl.toString();
        } else {
            String scheme = originalUrl.getScheme();
            String path = originalUrl.getPath();
            if ((path == null || path.equals("/") || path.equals(""))
                    && originalUrl.getQuery() == null) {
                return originalUrl.toString();
            } else {
                // The full URL reaches the log only while debug logging is enabled.
                if (DebugLogger.isEnabled()) {
                    Log.d("Garlador", "Redacting details from potentially sensitive url: " +
                        originalUrl.toString());
                }
                String host = originalUrl.getHost() == null ? "" : originalUrl.getHost();
                return scheme == null ? String.format(Locale.ENGLISH, "%s/<REDACTED>", host) :
                            String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
            }
        }
    }


    public static SessionStartedEvent create(String sessionId, @NonNull Uri uri,
            @Nullable Uri resolvedLink) {
        return new SessionStartedEvent(sessionId, uri, resolvedLink);
    }
}
