/*
 * Tells a ConnectionListener when the device has an active, connected network. Broadcasts are
 * registered only when ACCESS_NETWORK_STATE is granted. Otherwise scheduleRetry calls onConnected
 * once after a delay, without checking the network. Each broadcast runs NetworkChecker, either on
 * this instance's own handler thread or directly on the broadcast thread, depending on the shared
 * postChecks flag. retryHandler and retryScheduled are static, so retries are coordinated across
 * every receiver instance.
 */
package co.garlador.garlador;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A BroadcastReceiver to listen to changes in the phone's networking status.
 * Requires the ACCESS_NETWORK_STATE permission to function.
 */
class NetworkStatusReceiver extends BroadcastReceiver {

    private static final Handler retryHandler = FileUtils.createHandlerThread("NetworkRetry");
    /**
     * True while a retry is pending. It is cleared only after that retry has called onConnected.
     */
    private static AtomicBoolean retryScheduled = new AtomicBoolean(false);
    private final Handler receiverHandler = FileUtils.createHandlerThread("NetworkReceiver");

    private final ConnectionListener listener;
    private final NetworkChecker networkChecker;
    /**
     * Static, so switching it off makes every instance run checks synchronously inside onReceive.
     */
    static final AtomicBoolean postChecks = new AtomicBoolean(true);
    private Context context;

    NetworkStatusReceiver(@NonNull Context context, @NonNull ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.networkChecker = new NetworkChecker(context, listener);
    }

    private boolean hasNetworkPermission() {
        // Below API 23 this is false whatever the manifest declares. In that case register only
        // logs, and scheduleRetry goes ahead.
        return (
            Build.VERSION.SDK_INT >= 23 &&
                context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        );
    }

    void register() {
        if (hasNetworkPermission()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this, intentFilter);
        } else {
            DebugLog.logAndRecord(
                "Network status detection unavailable. To enable, request the \"" +
                    Manifest.permission.ACCESS_NETWORK_STATE +
                    "\" permission in your" +
                    "app's AndroidManifest.xml"
            );
        }
    }

    void scheduleDefaultRetry() {
        // 5 * 60 * 1000 = 300000 ms.
        scheduleRetry(5 * 60 * 1000); //5 minutes
    }

    void scheduleRetry(long retryMillis) {
        // With the permission granted, connectivity broadcasts drive the listener, so no blind
        // retry is queued.
        if (hasNetworkPermission()) {
            return;
        }

        // getAndSet lets only one caller queue a retry. If it is called at 0 and again at 1 minute
        // with the default delay, the listener fires once, at 5 minutes, and the second request is
        // dropped.
        if (!retryScheduled.getAndSet(true)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                    retryScheduled.set(false);
                }
            }, retryMillis);
        }
    }

    /**
     * Performs the network check, on a background thread unless {@code postChecks} is off,
     * and calls the listener if the device has an active network connection. If the device
     * is not connected to a network, no action is taken.
     * @param context the context
     * @param intent the received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Posting keeps the ConnectivityManager query off the thread that delivered the
            // broadcast.
            if (postChecks.get()) {
                post(networkChecker);
            } else {
                networkChecker.run();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        }
    }

    void post(Runnable runnable) {
        receiverHandler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delayMillis) { retryHandler.postDelayed(runnable, delayMillis);}

    private class NetworkChecker implements Runnable {
        private final Context context;
        private final ConnectionListener listener;

        NetworkChecker(Context context, ConnectionListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Timing is logged only when the check completes. It is skipped when the manager is
            // missing or an exception is thrown.
            final long now = System.nanoTime();

            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager == null) {
                    DebugLog.logDebug("Could not get connectivity manager");
                    return;
                }

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A null result means there is no active network. Connected or not, no disconnect
                // callback exists, so the listener is simply not called.
                boolean isConnected = networkInfo != null && networkInfo.isConnected();

                if (isConnected) {
                    listener.onConnected();
                }

                DebugLog.logTiming("NetworkReceiver", now);
            } catch (RuntimeException e) {
                DebugLog.reportThrowable(e);
            }
        }
    }

    /**
     * Callback interface for when a network connection is established
     */
    interface ConnectionListener {

        void onConnected();
    }
}
