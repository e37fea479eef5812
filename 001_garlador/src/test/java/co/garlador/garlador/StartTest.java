package co.garlador.garlador;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void startSendsSessionStartedToTheServer() throws Exception {
        Garlador garlador = SdkTestSupport.start(server);
        assertNotNull(garlador);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> event : server.events()) {
                    if ("session-started".equals(event.get("event"))) return true;
                }
                return false;
            }
        }, 10000));
        System.out.println(server.events());
    }
}
