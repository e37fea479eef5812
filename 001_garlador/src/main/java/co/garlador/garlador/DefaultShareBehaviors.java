package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * The share behaviors used for a strategy until the server sent its own, keyed
 * "package/activity" like the server's. Empty: every target keeps the flags found when the
 * target cache was built (4 gif/png, 8 mp4, 16 text).
 */
final class DefaultShareBehaviors {
    static final Map<String, Integer> LINK_GIF = Collections.emptyMap();
    static final Map<String, Integer> LINK_IMAGE = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_IMAGE = Collections.emptyMap();

    private DefaultShareBehaviors() {
    }
}
