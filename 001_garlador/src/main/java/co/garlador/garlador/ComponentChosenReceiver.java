/*
 * Receives the broadcast the system sends once an app is picked in the share chooser, reads the
 * chosen component from its extras and hands its package and class names to the listener. Each
 * exit records timing under one label, and any runtime exception is logged rather than thrown out
 * of the receiver.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * This class is the broadcast receiver that is set to receive a broadcast from Android when an
 * app is selected from the share dialog. It passes the selected
 * {@link android.content.ComponentName} on to its listener.
 */
class ComponentChosenReceiver extends BroadcastReceiver {

    private final ComponentListener listener;

    interface ComponentListener {
        void onComponentChosen(String packageName, String className);
    }

    ComponentChosenReceiver(ComponentListener listener) {
        this.listener = listener;
    }


    /**
     * Intent.EXTRA_CHOSEN_COMPONENT was added in API level 22, which is the level this annotation
     * names.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long startTimeNs = System.nanoTime();
            // With no intent or no extras there is nothing to read, so the listener is not called.
            if (intent == null || intent.getExtras() == null) {
                DebugLogger.logDebug("Unable to get component info for selected channel");
                DebugLogger.recordTiming("IntentSelectedReceiver.onReceive", startTimeNs);
                return;
            }

            ComponentName componentName = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
            if (componentName == null) {
                DebugLogger.logDebug("Unable to get component info for selected channel");
                DebugLogger.recordTiming("IntentSelectedReceiver.onReceive", startTimeNs);
                return;
            }

            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();

            // The listener runs synchronously on the receiver's thread, so the timing recorded
            // next includes the listener's own work.
            listener.onComponentChosen(packageName, className);
            DebugLogger.recordTiming("IntentSelectedReceiver.onReceive", startTimeNs);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
