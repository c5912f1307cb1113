/*
 * Tests the SMS route of chat creation and holds helpers shared by the create-chat tests. route
 * logs in as alice, opens the create-chat dialog and follows one of its buttons to the next
 * screen. dialog and find locate a DialogFragment with a live Dialog anywhere in the fragment
 * tree. recreated saves an activity's state and rebuilds it. region waits for the country list and
 * picks a row. The SMS tests fill the add-by-phone dialog, wait for the invitee list and, where a
 * chat is created, read it back through chatOf.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import ch.dalnelin.privatalk.activity.CreateChatActivity;
import ch.dalnelin.privatalk.activity.CreateChatBySMSActivity;
import ch.dalnelin.privatalk.activity.CreateChatInviteesActivity;
import ch.dalnelin.privatalk.activity.dialog.AddInviteeBySMSDialog;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddBySMSDialogCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateChatTest extends StandInTest {

    @Test
    public void smsRouteInvitesByPhone() throws Exception {

        Activity create = route(R.id.create_chat_by_sms_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatBySMSActivity);

        Dialog add = dialog((FragmentActivity) create).getDialog();
        // Row 2 is "United States": its numbers are checked with the server (sms/query) first.
        region(add, 2, "+1");
        ((EditText) add.findViewById(R.id.reybo_edittext_firstname)).setText("Erin");
        ((EditText) add.findViewById(R.id.reybo_edittext_lastname)).setText("Ellis");
        ((EditText) add.findViewById(R.id.reybo_edittext_phone)).setText("2025550147");
        add.findViewById(R.id.positiveButton).performClick();
        ListView invitees = create.findViewById(R.id.create_chat_invitees_list);
        // Polling is needed because the add can first go through a server check; a count of
        // exactly 1 means one invitee and no duplicate.
        waitFor("invitee checked and added", () -> invitees.getAdapter().getCount() == 1);
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        Object id = opened.getIntent().getSerializableExtra(Const.CHAT_ID);
        // chatOf fails with the full list if alice's chats lack this id, before fullnames is read.
        assertEquals("Erin Ellis", chatOf("alice", id).get("fullnames").getAsString());
    }

    @Test
    public void recreatedSmsDialogAddsTheInvitee() throws Exception {

        Activity create = route(R.id.create_chat_by_sms_btn);

        // The rebuild happens with the dialog open, before any field is filled, so the restored
        // dialog does all of the work.
        FragmentActivity again = recreated(create);

        Dialog add = dialog(again).getDialog();
        // Row 1 is "Switzerland", whose numbers are not checked with the server.
        region(add, 1, "+41");
        ((EditText) add.findViewById(R.id.reybo_edittext_firstname)).setText("Fritz");
        ((EditText) add.findViewById(R.id.reybo_edittext_lastname)).setText("Frei");
        ((EditText) add.findViewById(R.id.reybo_edittext_phone)).setText("791234567");
        add.findViewById(R.id.positiveButton).performClick();
        ListView invitees = again.findViewById(R.id.create_chat_invitees_list);
        waitFor("invitee added", () -> invitees.getAdapter().getCount() == 1);
    }

    @Test
    public void smsDialogOpenedAgainKeepsTheTypedNumber() throws Exception {

        Activity create = route(R.id.create_chat_by_sms_btn);
        Dialog add = dialog((FragmentActivity) create).getDialog();
        region(add, 1, "+41");
        ((EditText) add.findViewById(R.id.reybo_edittext_phone)).setText("791234567");

        // The screen is left with the number typed and opened again.
        FragmentActivity again = Robolectric.buildActivity(CreateChatBySMSActivity.class, create.getIntent()).setup().get();
        // No saved bundle is passed, so the region and the number can only come back from state
        // the screen keeps by other means; the wait allows the prefix to arrive later.
        Dialog reopened = dialog(again).getDialog();
        TextInputLayout phoneLayout = reopened.findViewById(R.id.reybo_phone_input_layout);
        waitFor("saved region selected", () -> "+41".contentEquals(String.valueOf(phoneLayout.getPrefixText())));
        assertEquals("791234567", ((EditText) reopened.findViewById(R.id.reybo_edittext_phone)).getText().toString());
    }

    @Test
    public void backOnTheSmsDialogTellsItsCallback() throws Exception {

        FragmentActivity create = (FragmentActivity) route(R.id.create_chat_by_sms_btn);
        // A one-element array lets the anonymous callback record the cancel for the assertion.
        boolean[] cancelled = {false};
        AddInviteeBySMSDialog dialog = new AddInviteeBySMSDialog(new AddBySMSDialogCallback() {

            @Override
            public void onCancel() {

                cancelled[0] = true;
            }

            @Override
            public void onInvitee(PhonebookInvitee invitee, boolean invited) {

            }
        }, create);
        dialog.show(create.getSupportFragmentManager(), "back");
        // The dialog fragment builds its Dialog only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getDialog().onBackPressed();
        assertTrue(cancelled[0]);
    }

    /** Selects a row once the regions are there (the placeholder row plus the stand-in's four), and waits for its prefix. */
    private static void region(Dialog add, int row, String prefix) throws Exception {

        Spinner regions = add.findViewById(R.id.reybo_country_code);
        // The rows load asynchronously; waiting for all five keeps each row index pointing at the
        // same region on every run.
        waitFor("regions", () -> regions.getAdapter() != null && regions.getAdapter().getCount() == 5);
        regions.setSelection(row);
        TextInputLayout phoneLayout = add.findViewById(R.id.reybo_phone_input_layout);
        // The prefix is set after the selection is handled; String.valueOf turns a null prefix
        // into the text "null", so the comparison never throws while waiting.
        waitFor(prefix + " prefix", () -> prefix.contentEquals(String.valueOf(phoneLayout.getPrefixText())));
    }

    /** The system drops the screen with the dialog open (a rotation) and builds it again from its saved state. */
    static FragmentActivity recreated(Activity activity) {

        Bundle saved = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection to fill the bundle the
        // way the system would before dropping the screen.
        ReflectionHelpers.callInstanceMethod(activity, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
        // A new instance of the same class with the same intent goes through setup with the saved
        // bundle, so its fragments, including the open dialog, are restored.
        return Robolectric.buildActivity(((FragmentActivity) activity).getClass(), activity.getIntent()).setup(saved).get();
    }

    /** Logs in as alice, opens the create-chat dialog from the chat list and takes one of its routes. */
    static Activity route(int button) throws Exception {

        Activity home = LaunchApp.home("alice");
        home.findViewById(R.id.fragment_chat_list_new_chat_button).performClick();
        FragmentActivity activity = (FragmentActivity) home;
        // The create-chat dialog appears asynchronously after the click, so the button is looked
        // up only once find returns it.
        waitFor("create-chat dialog", () -> dialog(activity) != null);
        dialog(activity).getDialog().findViewById(button).performClick();

        return LaunchApp.follow(home, 10_000);
    }

    /**
     * Returns the first DialogFragment that has a live Dialog, searched depth-first from the
     * activity's fragment manager, or null.
     */
    static DialogFragment dialog(FragmentActivity activity) {

        return find(activity.getSupportFragmentManager());
    }

    private static DialogFragment find(FragmentManager manager) {

        for (Fragment f : manager.getFragments()) {
            // Dialog fragments whose Dialog is not yet created or is already gone are passed over.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
            // Only added fragments are searched further, because getChildFragmentManager throws on
            // a fragment that is not attached.
            DialogFragment inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Returns v itself if it has a click listener, otherwise the first descendant in depth-first
     * order that has one, or null.
     */
    static View clickable(View v) {

        if (v.hasOnClickListeners()) return v;
        // The instanceof test sits in the loop condition, so a leaf view runs zero iterations and
        // yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /** The chat as the stand-in lists it to the given user. */
    static JsonObject chatOf(String user, Object chatId) throws Exception {

        JsonObject chats = LaunchApp.api(user, "chats", "list");
        // The list is keyed by chat id as a string, so the Serializable id from the intent is
        // converted with String.valueOf.
        JsonElement chat = chats.get(String.valueOf(chatId));
        assertTrue("no chat " + chatId + " in " + chats, chat != null);
        return chat.getAsJsonObject();
    }
}
