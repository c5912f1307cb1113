package ch.dalnelin.privatalk;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import com.google.gson.JsonParser;

import org.junit.Test;

import static ch.dalnelin.privatalk.ChatAliasSearchTest.row;
import static ch.dalnelin.privatalk.ChatAliasSearchTest.shown;
import static ch.dalnelin.privatalk.LaunchApp.api;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

/** A chat made by invitation is named after its invitees in the chat list, and a search it does not match hides it. */
public class ChatListInviteesTest extends StandInTest {

    @Test
    public void inviteeChatIsNamedAfterItsInviteesAndHiddenBySearch() throws Exception {

        // alice, on another device, invites dora by email and erin by SMS: neither has an account yet.
        api("alice", "chats", "invitemobile", "invites", JsonParser.parseString("[{'email': 'dora@example.org', 'firstname': 'Dora',"
                + " 'lastname': 'Diaz'}, {'sms': '+12025550147', 'firstname': 'Erin', 'lastname': 'Ellis'}]"));

        HomeActivity home = LaunchApp.home("alice");
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        waitFor("the invitee chat's row", () -> shown(list, "Dora Diaz + 1"));
        ((SearchView) home.findViewById(R.id.fragment_chat_list_filter)).setQuery("zzz", false);
        waitFor("the row hidden by the search", () -> row(list, "Dora Diaz + 1") != null && !shown(list, "Dora Diaz + 1"));
    }
}
