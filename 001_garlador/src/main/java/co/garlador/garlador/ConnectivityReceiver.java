/*
 * Tells a NetworkListener when connectivity is regained, in one of two ways. When the
 * network-state permission is granted, the receiver registers for connectivity broadcasts, and
 * each broadcast runs a NetworkCheckTask, either on a background handler thread or inline. Without
 * that permission, callers use scheduleRetry instead, which posts a delayed RetryTask. Both flags
 * are static, so all receiver instances share them.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

class ConnectivityReceiver extends BroadcastReceiver {
    private final Handler receiverHandler = CoreUtils.createBackgroundHandler("NetworkReceiver");
    private final NetworkCheckTask networkCheck;
    private final Context context;
    final NetworkListener listener;

    ConnectivityReceiver(@NonNull Context context, @NonNull NetworkListener listener) {
        this.context = context;
        this.listener = listener;
        this.networkCheck = new NetworkCheckTask(this, context, listener);
    }

    private boolean hasNetworkPermission() {
        // Below Android 6 this returns false, so registration is skipped and retries are used
        // instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  // checkSelfPermission exists since Android 6
            && context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    void registerReceiver() {
        if (!hasNetworkPermission()) {
            DebugLogger.logWarning("Network status detection unavailable. To enable, request the \"android.permission.ACCESS_NETWORK_STATE\" permission in yourapp's AndroidManifest.xml");
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    /**
     * Schedules a connectivity check in five minutes, unless the receiver can be used instead.
     */
    void scheduleRetry() {
        // 5 * 60 * 1000 = 300000 ms.
        scheduleRetryAfter(5 * 60 * 1000);
    }

    void scheduleRetryAfter(long afterMs) {
        // With the permission, broadcasts already report reconnection, so no retry is posted.
        if (hasNetworkPermission()) return;
        // Only one retry can be pending: while the flag is already set, later calls return without
        // posting anything.
        if (retryScheduled.getAndSet(true)) return;

        postToRetryHandler(new RetryTask(this), afterMs);
    }

    public void onReceive(Context context, Intent intent) {
        try {
            // When the flag is cleared, the check runs synchronously on the broadcast thread
            // rather than on the handler.
            if (handlerEnabled.get()) {
                postToHandler(networkCheck);
            } else {
                networkCheck.run();
            }
        } catch (RuntimeException err) {
            // Errors from the check are reported rather than thrown out of onReceive. logThrowable
            // still rethrows a WrappedException.
            DebugLogger.logThrowable(err);
        }
    }

    void postToHandler(Runnable task) {
        receiverHandler.post(task);
    }

    private static final Handler retryHandler = CoreUtils.createBackgroundHandler("NetworkRetry");

    void postToRetryHandler(Runnable task, long delayMs) {
        retryHandler.postDelayed(task, delayMs);
    }

    static final AtomicBoolean handlerEnabled = new AtomicBoolean(true);
    static final AtomicBoolean retryScheduled = new AtomicBoolean(false);
}
