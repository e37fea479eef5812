/*
 * Checks that settings made through GarladorUnity reach the started SDK's default recording and
 * share configs, and that its calls before any start return null, 0 or empty values instead of
 * throwing. It also checks that GarladorUnityPlayerActivity takes SDK share links out of
 * onNewIntent while letting other intents replace its own. Each test gets its own ApiServer,
 * started in setUp and stopped in tearDown.
 */
package co.garlador.garlador;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GarladorUnityTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gameScriptSettingsReachTheSdkDefaults() {
        // The host app's start points the SDK at the stand-in; the script's start then joins it.
        Garlador garlador = SdkTestSupport.start(server);
        GarladorUnity unity = new GarladorUnity();
        unity.setContext(RuntimeEnvironment.getApplication());
        unity.start(server.appConfig());

        // 24.9 comes back as 24, both from getFrameRate and from the SDK's recording config, so
        // the rate is truncated to a whole number, not rounded to 25.
        unity.setFrameRate(24.9f);
        unity.setMaxFrames(40);
        unity.setLastFrameDelay(700);
        unity.setSharingText("Beat my score");

        assertEquals(24f, unity.getFrameRate(), 0f);
        assertEquals(40, unity.getMaxFrames());
        assertEquals(700, unity.getLastFrameDelay());
        assertEquals("Beat my score", unity.getSharingText());
        // These are read from the Garlador that SdkTestSupport.start returned, so they show that
        // unity's setters reached that same instance.
        assertEquals(24, garlador.getDefaultRecordingConfig().getFrameRate());
        assertEquals("Beat my score", garlador.getDefaultShareConfig().getMessage());
        assertTrue(unity.getShares(null, null).isEmpty());
    }

    @Test
    public void callsBeforeStartDoNotCrash() {
        // resetSdk leaves no started SDK, and unity.start is never called; every setter and action
        // below must return quietly, and the getters give null or 0.
        SdkTestSupport.resetSdk();
        GarladorUnity unity = new GarladorUnity();
        unity.setFrameRate(30f);
        unity.startRecording();
        unity.share();
        assertNull(unity.getSharingText());
        assertEquals(0, unity.getMaxFrames());
        assertNull(unity.getPreviewInfoForRecording("level-1"));
        assertTrue(unity.getShares(null, null).isEmpty());
    }

    @Test
    public void playerActivityHandsShareLinksToTheSdkAndKeepsOtherIntents() {
        Garlador garlador = SdkTestSupport.start(server);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        GarladorUnityPlayerActivity activity =
                Robolectric.buildActivity(GarladorUnityPlayerActivity.class, launch).setup().get();

        // A link on the SDK's own linkBaseUrl with an _m parameter is consumed: afterwards
        // getIntent is still the launch intent.
        Uri shareLink = garlador.linkBaseUrl.buildUpon().appendPath("level").appendQueryParameter("_m", "abcdefgh1234").build();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, shareLink));
        assertSame(launch, activity.getIntent());

        // A link on another host is not the SDK's, so onNewIntent lets it replace the activity's
        // intent.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/page"));
        activity.onNewIntent(other);
        assertSame(other, activity.getIntent());
    }
}
