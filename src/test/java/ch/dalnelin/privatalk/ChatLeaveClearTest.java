/*
 * Robolectric test in which bob leaves alice's group chat from the chat row's long-press sheet,
 * then clears all his chats from the menu. Each step waits on the server first and then on the
 * list. groupRow finds the group by the "+ 1" suffix on its visible row's name.
 */
package ch.dalnelin.privatalk;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import org.junit.Test;

import static ch.dalnelin.privatalk.LaunchApp.api;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

public class ChatLeaveClearTest extends StandInTest {

    @Test
    public void memberLeavesGroupThenClearsAllChats() throws Exception {

        long groupId = ChatDetailsTest.aliceGroupWithBobAndCarol();

        HomeActivity home = LaunchApp.home("bob");
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        waitFor("group row", () -> groupRow(list) != null);
        ChatListTest.fromSheet(groupRow(list), R.id.fragment_chat_list_bottom_sheet_chat_leave_btn);
        // bob must lose the chat while alice still lists it, so leaving may not delete the chat
        // for the other members.
        waitFor("bob left on the server", () -> !api("bob", "chats", "list").has(String.valueOf(groupId))
                && api("alice", "chats", "list").has(String.valueOf(groupId)));

        shadowOf(home).clickMenuItem(R.id.action_chat_list_clear_all_chats);
        // A response of size 1 holds only the non-chat key, the one ChatDetailsTest filters out as
        // "result", so bob has no chats left.
        waitFor("no chats left on the server", () -> api("bob", "chats", "list").size() == 1);
        waitFor("list emptied", () -> list.getAdapter().getItemCount() == 0);
    }

    private static View groupRow(RecyclerView list) {

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.contact_name_text_view)).getText().toString();
            // Invisible rows are skipped. The "+ 1" suffix marks the group chat's row.
            if (row.getVisibility() == View.VISIBLE && text.endsWith("+ 1")) return row;
        }
        return null;
    }
}
