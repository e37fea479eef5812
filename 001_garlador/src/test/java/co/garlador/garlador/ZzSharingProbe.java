package co.garlador.garlador;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.garlador.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ZzSharingProbe {
    @Test
    public void probe() throws Exception {
        int failures = 0;
        for (int i = 0; i < 15; i++) {
            ApiServer server = ApiServer.start(0);
            SharesListTest t = new SharesListTest();
            java.lang.reflect.Field f = SharesListTest.class.getDeclaredField("server");
            f.setAccessible(true);
            f.set(t, server);
            Garlador g = SdkTestSupport.start(server);
            try {
                t.twoShares(g);
            } catch (Throwable e) {
                failures++;
                System.out.println("PROBE FAIL " + i + " " + DependencyManager.getInstance().getSharedPreferences().getStringSet("garlador-shares", null));
            }
            server.stop();
        }
        System.out.println("PROBE failures=" + failures);
    }
}
