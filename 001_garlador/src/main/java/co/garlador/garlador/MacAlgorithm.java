package co.garlador.garlador;

/**
 * MAC algorithms for Hawk authentication, each with the name javax.crypto.Mac knows it by.
 */
enum MacAlgorithm {
    HMAC_SHA256("HmacSHA256");

    final String javaInstanceName;

    MacAlgorithm(String javaInstanceName) {
        this.javaInstanceName = javaInstanceName;
    }
}
