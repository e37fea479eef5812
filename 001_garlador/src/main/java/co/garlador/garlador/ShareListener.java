package co.garlador.garlador;

import java.util.List;

/**
 * Told by ApiClient when shares were submitted to the server or updated from it.
 */
interface ShareListener {
    void onSharesSubmitted(List<Share> shares);

    void onSharesUpdated(List<Share> shares);
}
