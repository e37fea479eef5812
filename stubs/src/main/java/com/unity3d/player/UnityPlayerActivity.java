// Stand-in for Unity's UnityPlayerActivity: Unity is a whole engine and is not rebuilt here. This is a
// plain Activity, the one Unity class the SDK uses (GarladorUnityPlayerActivity extends it); the SDK
// compiles against it and tests run through it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
