package co.garlador.garlador;

import java.util.List;

/**
 * Receives the share behaviors read from the cache or the server.
 */
interface ShareBehaviorListener {
    void onShareBehaviorsLoaded(List<ShareBehavior> behaviors);
}
