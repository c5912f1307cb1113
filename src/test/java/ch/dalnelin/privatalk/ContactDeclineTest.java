package ch.dalnelin.privatalk;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import static ch.dalnelin.privatalk.ContactRequestTest.carolRows;
import static ch.dalnelin.privatalk.SipTest.await;

/** alice declines carol's contact request in the contact list; carol is told over SIP, and the row goes. */
public class ContactDeclineTest extends StandInTest {

    @Test
    public void declinedRequestTellsCarolAndLeavesTheList() throws Exception {

        Activity home = ContactRequestTest.answer(R.id.reject_contact, "X-PT-DeclineContact");
        RecyclerView list = home.findViewById(R.id.recyclerViewContactList);
        await(() -> carolRows(list).isEmpty(), "the declined request's row gone");

        // Asked again, carol's request is one row, and accepting it works.
        ContactRequestTest.request(home, R.id.accept_contact, "X-PT-AddContact");
        await(() -> {
            List<View> rows = carolRows(list);
            return rows.size() == 1 && rows.get(0).findViewById(R.id.accept_contact).getVisibility() != View.VISIBLE;
        }, "one accepted row of carol");
    }
}
