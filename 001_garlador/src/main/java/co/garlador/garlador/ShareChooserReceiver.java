/*
 * Handles the broadcast sent after a user picks a target in the share chooser. It reads the chosen
 * component from the intent's extras and records its package and activity on a debug action. When
 * the original share intent is attached, its stream and MIME type are recorded too. Package and
 * activity name then go to the listener. A missing intent, extras or component ends processing
 * early with an outcome attribute, and the listener is not called.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

class ShareChooserReceiver extends BroadcastReceiver {

  private final ChannelSelectedListener resultListener;

  ShareChooserReceiver(ChannelSelectedListener resultListener) {
    this.resultListener = resultListener;
  }

  /**
   * EXTRA_CHOSEN_COMPONENT is delivered by the chooser only from API 22 (LOLLIPOP_MR1) on.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  @Override public void onReceive(Context context, Intent intent) {
    try {
      DebugLogger.startAction("intent-selected");
          if (intent == null) {
            DebugLogger.setActionAttribute("outcome", "missing-intent");
            return;
          }
          Bundle extras = intent.getExtras();
          if (extras == null) {
            DebugLogger.setActionAttribute("outcome", "missing-extras");
            return;
          }
          ComponentName componentName =
              extras.getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
          if (componentName == null) {
            DebugLogger.setActionAttribute("outcome", "missing-component-info");
            return;
          }
          String packageName = componentName.getPackageName();
          String activityName = componentName.getClassName();
          DebugLogger.setActionAttribute("package", packageName);
          DebugLogger.setActionAttribute("activity", activityName);
          Parcelable originalIntent =
              intent.getParcelableExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT");
          if (originalIntent instanceof Intent) {
            Intent originalShareIntent = (Intent) originalIntent;
            DebugLogger.setActionObjectAttribute("file",
                originalShareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            DebugLogger.setActionAttribute("type", originalShareIntent.getType());
          }
      resultListener.onChannelSelected(packageName, activityName);
    } catch (RuntimeException e) {
      DebugLogger.reportError(e);
    } finally {
      // Runs on every early return too, so each startAction is closed.
      DebugLogger.endAction();
    }
  }
}
