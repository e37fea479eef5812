/*
 * Checked exception for a feature that failed but can be recovered from; report() sends it as a
 * sampled "graceful-degradation" action carrying the feature, the reason, any cause, its own stack
 * trace and each key/value added beforehand with addContext.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * This Exception is used internally to track failures that we can recover from.
 */
final class FeatureException extends Exception {

  @NonNull
  private final String reason;
  @NonNull
  private final String feature;
  @Nullable
  private final Exception cause;
  @NonNull
  private final Map<String, Object> context;

  public FeatureException(@NonNull String feature, @NonNull String reason) {
    this(feature, reason, null);
  }

  public FeatureException(@NonNull String feature, @NonNull String reason,
      @Nullable Exception cause) {
    super(String.format("Could not apply feature '%s': %s", feature, reason), cause);
    this.feature = feature;
    this.reason = reason;
    // The cause is kept in its own field so report() can send it as a separate error.
    this.cause = cause;
    this.context = new HashMap<>();
  }

  /**
   * The finally block ends the action even if one of the logging calls throws, so a started action
   * is not left open.
   */
  public void report() {
    DebugLogger.startSampledAction("graceful-degradation", 1);
    try {
      DebugLogger.setActionAttribute("reason", reason);
      DebugLogger.setActionAttribute("feature", feature);
      if (cause != null) {
        DebugLogger.reportError(cause);
      }
      DebugLogger.setActionAttribute("stacktrace",
          DebugLogger.stackTraceToString(this));
      for (Map.Entry<String, Object> entry : context.entrySet()) {
        DebugLogger.setActionObjectAttribute(entry.getKey(), entry.getValue());
      }
    } finally {
      DebugLogger.endAction();
    }
  }

  /**
   * A repeated key overwrites the earlier value, since the context is a HashMap.
   */
  public void addContext(@NonNull String key, @NonNull Object value) {
    context.put(key, value);
  }
}
