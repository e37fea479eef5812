/*
 * Unity player activity that passes the data of each newly delivered intent to
 * Garlador.handleDeepLink, and adopts that intent as its own only when the call returns false.
 */
package co.garlador.garlador;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.unity3d.player.UnityPlayerActivity;

@Keep
public class GarladorUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A link handled by Garlador does not replace the activity's current intent.
        if (Garlador.handleDeepLink(intent.getData())) {
            return;
        }

        // Without setIntent, later getIntent calls would still return the intent that first
        // launched the activity.
        setIntent(intent);
    }
}
