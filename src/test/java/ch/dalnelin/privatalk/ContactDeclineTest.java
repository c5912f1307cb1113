package ch.dalnelin.privatalk;

import org.junit.Test;

/** Job 13: alice declines carol's contact request in the contact list; carol is told over SIP. */
public class ContactDeclineTest extends StandInTest {

    @Test
    public void declinedRequestTellsCarol() throws Exception {

        ContactRequestTest.answer(R.id.reject_contact, "X-PT-DeclineContact");
    }
}
