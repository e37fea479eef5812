/*
 * Gson target for a shares reply: the "data" array maps to shares, plus an optional
 * "notifications" array.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class SharesResponse {
  @SerializedName("data")
  List<Share> shares;
  @SerializedName("notifications")
  @Nullable
  List<NotificationEvent> notifications;

  private SharesResponse() {}
}
