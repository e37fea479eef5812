package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Receives the referrer link from the install intent and forwards it to the Sdk as a deep link.
 */
public class ReferralReceiver extends BroadcastReceiver {
    @Keep
    @Override
    public void onReceive(@Nullable final Context context, @Nullable final Intent intent) {
        final long startTime = System.nanoTime();
        // Every RuntimeException is caught and logged, so a bad referrer cannot escape onReceive.
        try {
            if (intent == null) {
                DebugLogger.logDebug("Received null intent");
                return;
            }
            final String referringLink = intent.getStringExtra("referrer");
            DebugLogger.logDebug("Received the following intent " + referringLink);
            // Only referrers with parameters other than UTM ones are passed on as deep links.
            if (!CoreUtils.hasNonUtmParameters(referringLink)) {
                return;
            }
            // The referrer is a bare query string: "?" makes it the query of the parsed Uri.
            Garlador.handleDeepLink(Uri.parse("?" + referringLink));
            // Timing is recorded only when a link was handled.
            DebugLogger.recordTiming("ReferralReceiver.onReceive", startTime);
        } catch (RuntimeException e){
            DebugLogger.logThrowable(e);
        }
    }
}
