/*
 * Robolectric test in which alice renames her group chat with bob and carol, then filters her chat
 * list by a search query. The test uses the alias dialog from the row's long-press sheet and waits
 * for the server to hold the trimmed alias. It then types into the list's filter and waits until
 * only the group row is still shown. The static helpers row and shown look only at the list's
 * current child views, matching them by their name text, and other tests reuse them.
 */
package ch.dalnelin.privatalk;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.LaunchApp.api;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

public class ChatAliasSearchTest extends StandInTest {

    private long groupId;

    /** alice owns a second chat, with bob and carol. */
    @Before
    public void setUp() throws Exception {

        // Keeps the new group's id so the rename can be checked through the server's chat details.
        groupId = ChatDetailsTest.aliceGroupWithBobAndCarol();
    }

    @Test
    public void ownerRenamesGroupChatAndSearchFiltersRows() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        // "+ 1" starts with "+", so row matches it as a suffix, and the group row is the one whose
        // name ends in "+ 1".
        waitFor("group row", () -> shown(list, "+ 1"));
        ChatListTest.fromSheet(row(list, "+ 1"), R.id.fragment_chat_list_bottom_sheet_alias_btn);

        waitFor("alias dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.alias_et) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alias_et)).setText("  Project Team ");
        dialog.findViewById(R.id.ok).performClick();
        // The dialog gets "  Project Team " with padding, but the server check expects exactly
        // "Project Team", so the test requires the alias to reach the server trimmed.
        waitFor("alias on the server", () -> "Project Team".equals(
                api("alice", "chats", "details", "id", groupId).get("alias").getAsString()));

        waitFor("bob row", () -> shown(list, "Bob Brandt"));
        ((SearchView) home.findViewById(R.id.fragment_chat_list_filter)).setQuery("carol", false);
        // The query "carol" should keep the group row, since carol is a member, and drop bob's
        // one-to-one row.
        waitFor("only the group row left", () -> shown(list, "+ 1") && !shown(list, "Bob Brandt"));
    }

    static boolean shown(RecyclerView list, String name) {

        View row = row(list, name);
        // A null row counts as not shown, and so does a row that is invisible or has zero layout
        // height. Both checks are needed because the filter may hide a row either way.
        return row != null && row.getVisibility() == View.VISIBLE && row.getLayoutParams().height != 0;
    }

    static View row(RecyclerView list, String name) {

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.contact_name_text_view)).getText().toString();
            // Text is suffix-matched when the name starts with "+", and exact-matched otherwise.
            // For example, "+ 1" matches any text ending in "+ 1", while "Bob Brandt" matches only
            // itself.
            if (name.startsWith("+") ? text.endsWith(name) : text.equals(name)) return row;
        }
        return null;
    }
}
