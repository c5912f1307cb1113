/*
 * Robolectric test in which bob leaves a group chat from its details screen. The class also
 * provides static setup and view helpers that the other tests call. The setup helpers make alice
 * and carol contacts, add carol to a chat, build alice's group with bob and carol, and read an
 * account id through login. All of them drive the server through LaunchApp.api as the named user.
 * The view helpers open the details screen and find a row by the text nested anywhere inside it.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.ChatDetailsActivity;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import static ch.dalnelin.privatalk.CreateChatTest.chatOf;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatDetailsTest extends StandInTest {

    private String chatId;

    /** alice and carol become contacts; chatId is the seeded alice–bob chat. */
    @Before
    public void setUp() throws Exception {

        aliceAndCarolAreContacts();
        // Every key of the list response except "result" is a chat id. The first one is taken,
        // which is the seeded chat while alice has only that one.
        chatId = LaunchApp.api("alice", "chats", "list").keySet().stream().filter(k -> !k.equals("result")).findFirst().get();
    }

    @Test
    public void memberLeavesGroupChat() throws Exception {

        // carol is added before bob leaves, so after he goes alice's chat still has a member and
        // its sips become exactly "carol.pt".
        carolJoins(chatId);
        Activity details = openDetails(LaunchApp.home("bob"), chatId);

        shadowOf(details).clickMenuItem(R.id.leave);
        waitFor("bob gone", () -> sips().equals("carol.pt"));
        // Leaving also has to finish the details screen, not just update the server.
        waitFor("details closed", details::isFinishing);
    }

    /** alice adds carol to the chat. */
    static void carolJoins(String chatId) throws Exception {

        JsonObject links = LaunchApp.api("alice", "contacts", "list");
        // Only object entries of the contacts list are links, and the one whose username is carol
        // is taken. get throws if she is missing, so aliceAndCarolAreContacts must run first.
        String carolLink = links.keySet().stream().filter(k -> links.get(k).isJsonObject()
                && "carol".equals(links.getAsJsonObject(k).get("username").getAsString())).findFirst().get();
        LaunchApp.api("alice", "chats", "extend", "id", chatId, "contactid", carolLink);
    }

    static Activity openDetails(Activity home, String chatId) throws Exception {

        Navigator.startChatDetailsActivity(home, Long.parseLong(chatId), null);
        // Waits up to 5 s for the screen started by the Navigator call. The assertion message
        // carries the class actually reached.
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ChatDetailsActivity);
        return details;
    }

    static void aliceAndCarolAreContacts() throws Exception {

        // Each side adds the other, each call made as its own user, with the account id read by
        // logging in.
        LaunchApp.api("alice", "contacts", "new", "accountid", id("carol"));
        LaunchApp.api("carol", "contacts", "new", "accountid", id("alice"));
    }

    /** alice and carol become contacts, and alice makes a group chat with bob and carol; returns its id. */
    static long aliceGroupWithBobAndCarol() throws Exception {

        aliceAndCarolAreContacts();
        JsonObject links = LaunchApp.api("alice", "contacts", "list");
        // Joins every contact link id with commas, for example "12,15". The group therefore takes
        // in all of alice's contacts, which here are bob and carol.
        String ids = String.join(",", links.keySet().stream().filter(k -> links.get(k).isJsonObject()).toList());
        return LaunchApp.api("alice", "chats", "new", "contactids", ids).get("id").getAsLong();
    }

    static String id(String user) throws Exception {

        // Logs in with the seed's password pattern, user plus "-pass", and returns the account id
        // from the response.
        return LaunchApp.api(user, "login", "", "username", user, "password", user + "-pass").get("id").getAsString();
    }

    private String sips() {

        try {
            return chatOf("alice", chatId).get("sips").getAsString();
        } catch (Throwable e) {
            // Any failure comes back as text instead of throwing. The waitFor condition then stays
            // false and keeps polling.
            return String.valueOf(e);
        }
    }

    /** The clickable part of the shown row that names the given person. */
    static View row(RecyclerView list, String name) {

        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            // Returns the row's clickable part, found by CreateChatTest.clickable, rather than the
            // matched text view.
            if (shows(c, name)) return CreateChatTest.clickable(c);
        }
        return null;
    }

    static boolean shows(View v, String text) {

        // Matches by substring, searching depth-first through nested groups, and stops at the
        // first hit.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
