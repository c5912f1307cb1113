package ch.dalnelin.privatalk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestServer;

/** Job 13: alice declines carol's contact request in the contact list; carol is told over SIP. */
@RunWith(RobolectricTestRunner.class)
public class ContactDeclineTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void declinedRequestTellsCarol() throws Exception {

        ContactRequestTest.answer(R.id.reject_contact, "X-PT-DeclineContact");
    }
}
