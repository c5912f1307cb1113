package ch.dalnelin.privatalk;

import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static ch.dalnelin.privatalk.SipTest.broadcast;
import static ch.dalnelin.privatalk.SipTest.broadcasts;
import static ch.dalnelin.privatalk.SipTest.firstKey;
import static ch.dalnelin.privatalk.SipTest.stored;

/** Job 19: what bob's and alice's other device do reaches alice's app over SIP, and each notification takes its branch. */
public class SipNotificationsTest extends StandInTest {

    @Test
    public void incomingNotificationsTakeTheirBranches() throws Exception {

        LaunchApp.home("alice");
        LaunchApp.waitFor("registration", () -> broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null);
        long chatId = firstKey(LaunchApp.api("bob", "chats", "list")), bobsLink = firstKey(LaunchApp.api("bob", "contacts", "list"));
        long alicesLink = firstKey(LaunchApp.api("alice", "contacts", "list"));

        // Read receipt, message, its deletion, file share (typing: MessageReceiveTest)
        LaunchApp.api("bob", "messages", "read", "id", firstKey(LaunchApp.api("bob", "messages", "list", "chatid", chatId)));
        LaunchApp.waitFor("alice's message read", () -> stored(chatId, "Hello Bob") != null && stored(chatId, "Hello Bob").isRead());
        long oops = LaunchApp.api("bob", "messages", "new", "chatid", chatId, "message", "Oops", "deviceid", "bob-device").get("messageid").getAsLong();
        LaunchApp.waitFor("bob's message stored", () -> stored(chatId, "Oops") != null);
        LaunchApp.api("bob", "messages", "delete", "chatid", chatId, "messageid", oops, "deviceid", "bob-device");
        LaunchApp.waitFor("bob's message deleted", () -> stored(chatId, "Oops") == null);
        long share = LaunchApp.upload("bob", "share", "file", "notes.txt", "notes".getBytes(StandardCharsets.UTF_8), "deviceid", "bob-device", "chatid", chatId).get("messageid").getAsLong();
        LaunchApp.waitFor("bob's share stored", () -> SekurDataManager.Companion.obtain().getMessage(chatId, share) != null
                && broadcast(Const.BROADCAST_FILE_SHARE, null) != null);

        // Presence and contact actions
        LaunchApp.post(json("{function:login,username:bob,password:'bob-pass',presence:busy}"));
        LaunchApp.waitFor("bob busy", () -> ContactsManager.Companion.obtain().obtain().getById(alicesLink) != null
                && "busy".equals(ContactsManager.Companion.obtain().obtain().getById(alicesLink).getPresence()));
        LaunchApp.api("bob", "contacts", "block", "id", bobsLink, "deviceid", "bob-device");
        LaunchApp.waitFor("bob blocked alice", () -> broadcast(Const.BROADCAST_CONTACT, null) != null);
        LaunchApp.api("bob", "contacts", "unblock", "id", bobsLink, "deviceid", "bob-device");

        // A new chat (extended) is renamed, alice is removed from it; the first chat is deleted
        long team = LaunchApp.api("bob", "chats", "new", "contactids", bobsLink, "deviceid", "bob-device").get("id").getAsLong();
        LaunchApp.waitFor("chats refreshed: extended", () -> refreshed("chat.extended"));
        LaunchApp.api("bob", "chats", "alias", "id", team, "alias", "Team");
        LaunchApp.waitFor("chats refreshed: renamed", () -> refreshed("chat.rename"));
        LaunchApp.api("bob", "chats", "reduce", "chatid", team, "remove", "alice.pt", "fullname", "Alice Arden", "deviceid", "bob-device");
        LaunchApp.waitFor("alice removed", () -> broadcast(Const.BROADCAST_CHAT_REMOVE, null) != null);
        LaunchApp.api("bob", "chats", "delete", "id", chatId, "deviceid", "bob-device");
        LaunchApp.waitFor("first chat deleted", () -> SekurDataManager.Companion.obtain().obtain().getChats().getById(chatId) == null);

        // Alice's other device changes her message lifetime (its logout of other devices: RemoteLogoutTest)
        LaunchApp.api("alice", "accounts", "update", "msglifetime", 3600);
        LaunchApp.waitFor("lifetime", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false).getMessageLifeTime() == 3600L);
    }

    private static boolean refreshed(String cause) {

        return Arrays.stream(broadcasts()).anyMatch(i -> i != null
                && Const.BROADCAST_REFRESH_CHATS.equals(i.getAction()) && cause.equals(i.getStringExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE)));
    }

    private static JsonObject json(String text) {

        return JsonParser.parseString(text).getAsJsonObject();
    }
}
