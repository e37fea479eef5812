package co.garlador.example;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.GarladorUnity;
import co.garlador.garlador.GarladorUnityPlayerActivity;

/**
 * A Unity game's part under Robolectric: its activity is GarladorUnityPlayerActivity, and its C#
 * script makes one GarladorUnity object and calls it. ExampleMain runs this with the argument "unity".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExampleRun {
    @Test
    public void run() {
        String appConfig = System.getProperty(ExampleRun.APP_CONFIG);
        // The game's Android side points the SDK at the stand-in; the script's start joins it.
        Garlador.start(RuntimeEnvironment.getApplication(), appConfig,
                new GarladorConfig().apiUrl(Uri.parse(System.getProperty(ExampleRun.API_URL))));
        GarladorUnityPlayerActivity activity =
                Robolectric.buildActivity(GarladorUnityPlayerActivity.class).setup().get();

        GarladorUnity unity = new GarladorUnity();
        unity.setActivity(activity);
        unity.start(appConfig);
        unity.setFrameRate(15.5f);
        unity.setMaxFrames(45);
        unity.setLastFrameDelay(1500);
        unity.setSharingText("Play level 3 with me");
        System.out.println("GarladorUnity returns: frame rate " + unity.getFrameRate()
                + ", playback frame rate " + unity.getPlaybackFrameRate()
                + ", max frames " + unity.getMaxFrames()
                + ", peak location " + unity.getPeakLocation()
                + ", last frame delay " + unity.getLastFrameDelay()
                + ", sharing text \"" + unity.getSharingText() + "\"");

        // Frames come from OpenGL, whose read-back stands in for a GPU here: no frames.
        unity.startRecording();
        unity.stopRecording();
        System.out.println("Preview info of the Unity recording: " + unity.getPreviewInfoForRecording(null));
        System.out.println("Shares: " + unity.getShares(null, null).size());
        unity.submitDebugData("Hello from the Unity script");
    }
}
