package ch.dalnelin.privatalk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestServer;

/** Base of the tests: the app under Robolectric, with the REST stand-in on this machine for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }
}
