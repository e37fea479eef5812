package co.garlador.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.Garlador$OnUserIdReceivedListener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric hosts ExampleActivity here, as a device would: ExampleMain runs this class with
 * JUnitCore and passes the stand-in's app config and URL as system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    static final String APP_CONFIG = "example.appConfig";
    static final String API_URL = "example.apiUrl";

    @Test
    public void run() throws Exception {
        // The host app's version, which its manifest would give.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).versionName = "1.0";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_APP_CONFIG, System.getProperty(APP_CONFIG))
                .putExtra(ExampleActivity.EXTRA_API_URL, System.getProperty(API_URL));
        ActivityController<ExampleActivity> activity =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        Garlador garlador = activity.get().garlador;
        System.out.println("Garlador.start returned " + garlador
                + (garlador == Garlador.getInstance() ? ", the same as Garlador.getInstance()" : ""));

        final String[] userId = new String[1];
        garlador.setOnUserIdReceivedListener(new Garlador$OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String id) {
                userId[0] = id;
            }
        });
        assertTrue("no user id", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userId[0] != null;
            }
        }));
        System.out.println("User id: " + userId[0]);

        Garlador.submitDebugData("Hello from the example app");
        assertTrue("debug data not submitted", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
                    if (item.msg.contains("Debug data submitted successfully")) return true;
                }
                return false;
            }
        }));
        System.out.println("submitDebugData: the SDK reports the debug data submitted");

        activity.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }
}
