/*
 * Broadcast receiver that asks the package watcher to refresh whenever it receives a package
 * change broadcast.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PackageChangeReceiver extends BroadcastReceiver {
    private final PackageWatcher watcher;

    PackageChangeReceiver(PackageWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long time = System.nanoTime();
            // packageName stays null for any action other than package removal, or when the intent
            // or its data is missing, and refreshPackage is still called with null.
            String packageName = null;
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    // For package: URIs, the scheme-specific part is the bare package name.
                    packageName = data.getSchemeSpecificPart();
                }
            }

            watcher.refreshPackage(packageName);
            DebugLogger.recordTiming("PackageChangeReceiver.onReceive", time);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
