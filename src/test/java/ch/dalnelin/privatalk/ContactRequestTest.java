/*
 * Robolectric test of a contact request from carol to alice over SIP. answer logs alice in, passes
 * onboarding if shown, and waits for SIP registration before calling request. request sends
 * carol's request through the server and waits for a broadcast or a notification. It then opens
 * the contacts tab and clicks the given button on carol's row, confirms the dialog, and polls
 * carol's SIP messages for the given header. ContactDeclineTest reuses answer, request and
 * carolRows.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static ch.dalnelin.privatalk.SipTest.await;
import static ch.dalnelin.privatalk.SipTest.broadcast;
import static ch.dalnelin.privatalk.SipTest.firstKey;
import static ch.dalnelin.privatalk.SipTest.post;
import static org.robolectric.Shadows.shadowOf;

/** carol's contact request reaches alice over SIP; alice accepts or declines it in the contact list. */
public class ContactRequestTest extends StandInTest {

    @Test
    public void acceptedRequestTellsCarol() throws Exception {

        answer(R.id.accept_contact, "X-PT-AddContact");
    }

    static Activity answer(int button, String header) throws Exception {

        Activity home = LaunchApp.logIn("alice", "alice-pass");
        // A first login may land on onboarding, and its enter button leads on to the home screen,
        // waited up to 10 s.
        if (home instanceof OnBoardingActivity) {
            home.findViewById(R.id.onboardingEnterButton).performClick();
            home = LaunchApp.follow(home, 10_000);
        }
        // Registration must succeed before carol's request, so that the request can reach alice
        // over SIP.
        await(() -> broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null, "registration");
        request(home, button, header);
        return home;
    }

    /** carol asks alice; alice answers with the button on carol's row in the contact list; carol is told with the header. */
    static void request(Activity home, int button, String header) throws Exception {

        // carol acts through direct posts with her own access token, not through the app under
        // test.
        String carol = post(null, "login", null, "username", "carol", "password", "carol-pass").get("access").getAsString();
        // firstKey of the account search result is taken as alice's account id.
        long alice = firstKey(post(carol, "accounts", "search", "string", "alice"));
        post(carol, "contacts", "new", "accountid", alice, "deviceid", "carol-device");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Either a contact-request broadcast or any posted notification counts as the request
        // having arrived.
        await(() -> broadcast(Const.BROADCAST_CONTACT_REQUEST, null) != null
                || !shadowOf(nm).getAllNotifications().isEmpty(), "contact request notification");

        home.findViewById(R.id.menu_navigation_item_contacts).performClick();
        RecyclerView list = home.findViewById(R.id.recyclerViewContactList);
        // A one-element array lets the lambda store the row it finds. The loop keeps the last of
        // carol's rows, so a newer repeat request is the one answered.
        View[] row = new View[1];
        await(() -> {
            for (View r : carolRows(list)) row[0] = r;
            return row[0] != null && row[0].findViewById(button).getVisibility() == View.VISIBLE;
        }, "carol's request in the contact list");
        row[0].findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> {
            // Each poll fetches all SIP messages for "carol.pt" and passes once any one carries
            // the header, such as "X-PT-AddContact".
            for (JsonElement m : post(null, "sip", "fetch", "sip", "carol.pt").getAsJsonArray("messages")) {
                if (m.getAsJsonObject().getAsJsonObject("headers").has(header)) return true;
            }
            return false;
        }, header + " to carol");
    }

    static List<View> carolRows(RecyclerView list) {

        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Matched by "Carol" anywhere in the full name, so every row for her is returned,
            // including duplicates.
            if (((TextView) r.findViewById(R.id.contact_fullname)).getText().toString().contains("Carol")) rows.add(r);
        }
        return rows;
    }
}
