/*
 * Checks whether the device's active network is connected and calls the listener's
 * onNetworkConnected only when it is; losing the connection produces no callback.
 * ConnectivityReceiver runs this check for each connectivity broadcast, either on its handler or
 * inline.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkCheckTask implements Runnable {
    final ConnectivityReceiver receiver;
    private final Context context;
    private final NetworkListener listener;

    NetworkCheckTask(ConnectivityReceiver receiver, Context context, NetworkListener listener) {
        this.receiver = receiver;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.nanoTime();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the system service, the check ends early and records no timing.
            if (manager == null) {
                DebugLogger.logDebug("Could not get connectivity manager");
                return;
            }

            boolean connected = false;
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            // A null active network counts as not connected.
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }

            if (connected) {
                listener.onNetworkConnected();
            }

            DebugLogger.recordTiming("NetworkReceiver", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }
}
