package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.CreateChatActivity;
import ch.dalnelin.privatalk.activity.CreateChatBySMSActivity;
import ch.dalnelin.privatalk.activity.CreateChatInviteesActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateChatTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void contactsRouteCreatesChatAndOpensIt() throws Exception {

        Activity create = route(R.id.create_chat_inviter_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatActivity);

        RecyclerView list = create.findViewById(R.id.contactList);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        clickable(list.getChildAt(0)).performClick();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        JsonObject chat = chatOf("alice", opened.getIntent().getSerializableExtra(Const.CHAT_ID));
        assertEquals("bob.pt", chat.get("sips").getAsString());
    }

    @Test
    public void emailRouteInvitesByEmail() throws Exception {

        Activity create = route(R.id.create_chat_invitees_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatInviteesActivity);

        Dialog add = dialog((FragmentActivity) create).getDialog();
        ((EditText) add.findViewById(R.id.first_name)).setText("Dora");
        ((EditText) add.findViewById(R.id.last_name)).setText("Diaz");
        ((EditText) add.findViewById(R.id.account_email)).setText("dora@example.org");
        add.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        JsonObject chat = chatOf("alice", opened.getIntent().getSerializableExtra(Const.CHAT_ID));
        assertEquals("Dora Diaz", chat.get("fullnames").getAsString());
    }

    @Test
    public void smsRouteLoadsRegions() throws Exception {

        Activity create = route(R.id.create_chat_by_sms_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatBySMSActivity);

        Dialog add = dialog((FragmentActivity) create).getDialog();
        Spinner regions = add.findViewById(R.id.reybo_country_code);
        // The placeholder row plus the stand-in's four regions.
        waitFor(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 5);
    }

    /** Logs in as alice, opens the create-chat dialog from the chat list and takes one of its routes. */
    private static Activity route(int button) throws Exception {

        Activity home = home("alice");
        home.findViewById(R.id.fragment_chat_list_new_chat_button).performClick();
        FragmentActivity activity = (FragmentActivity) home;
        waitFor(() -> dialog(activity) != null);
        dialog(activity).getDialog().findViewById(button).performClick();

        return LaunchApp.follow(home, 10_000);
    }

    /** Logs in through the login screen and goes on to Home if onboarding comes first. */
    static Activity home(String user) throws Exception {

        Activity first = LaunchApp.follow(LaunchApp.launcher(), 15_000);
        if (first.findViewById(R.id.text_edit_screen_activity_login_username) == null) {
            // An earlier test in this JVM left its user in the app's static caches: log out as a remote logout does.
            first.sendBroadcast(new Intent(Const.ACTION_LOGOUT));
            waitFor(() -> UserRepositorySingletonImpl.INSTANCE.getUser(true) == null);
        }
        Activity home = LaunchApp.logIn(user, user + "-pass");
        if (home.findViewById(R.id.fragment_chat_list_new_chat_button) == null) {
            Navigator.startHomeActivity(home, null, null, null);
            home = LaunchApp.follow(home, 10_000);
        }
        return home;
    }

    private static DialogFragment dialog(FragmentActivity activity) {

        return find(activity.getSupportFragmentManager());
    }

    private static DialogFragment find(FragmentManager manager) {

        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
            DialogFragment inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static View clickable(View v) {

        if (v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {

        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The chat as the stand-in lists it to the given user. */
    static JsonObject chatOf(String user, Object chatId) throws Exception {

        JsonObject chats = api("chats", "list", token(user), null);
        JsonElement chat = chats.get(String.valueOf(chatId));
        assertTrue("no chat " + chatId + " in " + chats, chat != null);
        return chat.getAsJsonObject();
    }

    static String token(String user) throws Exception {

        return api("login", "", null, "\"username\":\"" + user + "\",\"password\":\"" + user + "-pass\"").get("access").getAsString();
    }

    /** One call to the stand-in, as its own client (not the app's session). */
    static JsonObject api(String function, String action, String token, String fields) throws Exception {

        String json = "{\"function\":\"" + function + "\",\"action\":\"" + action + "\""
                + (token != null ? ",\"access\":\"" + token + "\"" : "") + (fields != null ? "," + fields : "") + "}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
