package ch.dalnelin.privatalk;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatListTest extends StandInTest {

    @Test
    public void deleteFromTheChatSheetRemovesTheChat() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        fromSheet(HomeTest.chatRow(home, "Bob Brandt"), R.id.fragment_chat_list_bottom_sheet_chat_delete_btn);

        LaunchApp.waitFor("chat deleted on the server", () -> LaunchApp.api("alice", "chats", "list").size() == 1);
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        LaunchApp.waitFor("chat gone from the list", () -> list.getAdapter().getItemCount() == 0);
    }

    /** Long-presses the chat row and taps the given button of the sheet it opens. */
    static void fromSheet(View row, int button) throws Exception {

        row.findViewById(R.id.item_main_layout).performLongClick();
        LaunchApp.waitFor("sheet button", () -> sheetButton(button) != null);
        sheetButton(button).performClick();
    }

    /** The shown button of the latest bottom sheet, once its buttons are set up. */
    static View sheetButton(int id) {

        Dialog sheet = ShadowDialog.getLatestDialog();
        View button = sheet == null || !sheet.isShowing() ? null : sheet.findViewById(id);
        return button != null && button.getVisibility() == View.VISIBLE && button.hasOnClickListeners() ? button : null;
    }
}
