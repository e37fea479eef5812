package co.garlador.garlador;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: Robolectric keeps a class's static state from one test to the next, so each test
 * clears the SDK's singletons and starts it afresh against an API server stand-in of its own.
 */
final class SdkTestSupport {
    private SdkTestSupport() {}

    static void resetSdk() {
        setStatic(Garlador.class, "instance", null);
        setStatic(Garlador.class, "pendingDeepLink", null);
        setStatic(Garlador.class, "identityReset", false);
        setStatic(DependencyManager.class, "instance", null);
        setStatic(RecordingManager.class, "screenCapture", null);
        setStatic(SharingManager.class, "inProgress", false);
        setStatic(SharingManager.class, "lastShareTime", 0L);
        setStatic(ShareEventDispatcher.class, "legacyListenerSet", false);
        setStatic(HawkAuthHeader.class, "timeOffset", 0L);
        setStatic(GifWriter.class, "defaultColorTable", GifColorTable.DYNAMIC);
        HandlerHolder.handleRef.set(null);
    }

    static Garlador start(ApiServer server) {
        return start(server, new GarladorConfig());
    }

    static Garlador start(ApiServer server, GarladorConfig config) {
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        return Garlador.start(app, server.appConfig(), config.apiUrl(Uri.parse(server.baseUrl())));
    }

    /**
     * Waits until the SDK's "Recording" thread has run what is queued on it. A capture counts its
     * frame before it reads the clock and takes up a share's media id, so a test that sees a new
     * frame waits for this before it moves the clock or shares.
     */
    static void awaitRecorder(Garlador garlador) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        garlador.recorder.postToHandler(new LatchRunnable(latch));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return condition.call();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
