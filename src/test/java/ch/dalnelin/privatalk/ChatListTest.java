package ch.dalnelin.privatalk;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatListTest extends StandInTest {

    /** Removed from bob's group, alice no longer lists it; the chat she deletes from its sheet leaves the list too. */
    @Test
    public void removedFromAGroupOrDeletedFromTheSheetTheChatLeavesTheList() throws Exception {

        // bob and carol become contacts, and bob makes a group chat with alice and carol
        LaunchApp.api("bob", "contacts", "new", "accountid", ChatDetailsTest.id("carol"));
        LaunchApp.api("carol", "contacts", "new", "accountid", ChatDetailsTest.id("bob"));
        JsonObject links = LaunchApp.api("bob", "contacts", "list");
        String ids = String.join(",", links.keySet().stream().filter(k -> links.get(k).isJsonObject()).toList());
        long group = LaunchApp.api("bob", "chats", "new", "contactids", ids).get("id").getAsLong();

        HomeActivity home = LaunchApp.home("alice");
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        LaunchApp.waitFor("group row", () -> ChatAliasSearchTest.shown(list, "+ 1"));
        LaunchApp.api("bob", "chats", "reduce", "chatid", group, "remove", "alice.pt", "fullname", "Alice Arden", "deviceid", "bob-device");
        LaunchApp.waitFor("group gone from the list", () -> !ChatAliasSearchTest.shown(list, "+ 1") && list.getAdapter().getItemCount() == 1);

        fromSheet(HomeTest.chatRow(home, "Bob Brandt"), R.id.fragment_chat_list_bottom_sheet_chat_delete_btn);
        LaunchApp.waitFor("chat deleted on the server", () -> LaunchApp.api("alice", "chats", "list").size() == 1);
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
