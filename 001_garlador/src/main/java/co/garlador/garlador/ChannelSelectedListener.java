package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Told which share target the user picked in the chooser.
 */
interface ChannelSelectedListener {
    void onChannelSelected(@NonNull String packageName, @NonNull String activityName);
}
