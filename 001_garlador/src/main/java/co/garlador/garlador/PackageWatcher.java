package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Told by PackageChangeReceiver when packages change. A null package name asks for a full
 * refresh; a name asks for that package's entries to be removed.
 */
interface PackageWatcher {
    void refreshPackage(@Nullable String packageName);
}
