package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Process;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static ch.dalnelin.privatalk.SipTest.broadcast;
import static ch.dalnelin.privatalk.SipTest.broadcasts;
import static ch.dalnelin.privatalk.SipTest.firstKey;
import static ch.dalnelin.privatalk.SipTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What bob's and alice's other device do reaches alice's app over SIP, and each notification takes its branch. */
public class SipNotificationsTest extends StandInTest {

    @Test
    public void incomingNotificationsTakeTheirBranches() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        LaunchApp.waitFor("registration", () -> broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null);
        // Ids from bob's chat list and from each account's contact list; bobsLink is bob's entry
        // for alice and alicesLink is alice's entry for bob.
        long chatId = firstKey(LaunchApp.api("bob", "chats", "list")), bobsLink = firstKey(LaunchApp.api("bob", "contacts", "list"));
        long alicesLink = firstKey(LaunchApp.api("alice", "contacts", "list"));

        // Read receipt, message (with its notification), its deletion, file share (typing: MessageReceiveTest)
        TimeZone zone = TimeZone.getDefault();
        // A zone well away from UTC is set while the receipt arrives, so a time read in the
        // device's zone would fall hours outside the window checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Rounded down to whole seconds, so 12345 ms becomes 12000 ms, and a read time kept to the
        // second still counts as not earlier.
        long before = System.currentTimeMillis() / 1000 * 1000;
        LaunchApp.api("bob", "messages", "read", "id", firstKey(LaunchApp.api("bob", "messages", "list", "chatid", chatId)));
        LaunchApp.waitFor("alice's message read", () -> stored(chatId, "Hello Bob") != null && stored(chatId, "Hello Bob").isRead());
        // Restores the default zone so the rest of the run uses the original one.
        TimeZone.setDefault(zone);
        // The header carries UTC: the read time stored is the server's, not shifted by the device's zone
        long read = stored(chatId, "Hello Bob").getDateRead().getTime();
        assertTrue("read at " + read + ", asked at " + before, read >= before && read <= System.currentTimeMillis());

        // While the app is in the background (its process no longer the foreground one), bob's message posts a notification
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Marks the app's process as cached rather than foreground in the shadow ActivityManager,
        // so the app treats itself as in the background and posts a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        long oops = LaunchApp.api("bob", "messages", "new", "chatid", chatId, "message", "Oops", "deviceid", "bob-device").get("messageid").getAsLong();
        LaunchApp.waitFor("bob's message stored", () -> stored(chatId, "Oops") != null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification[] posted = new Notification[1];
        // The notification id is Long.hashCode of the chat id, so chat 5 gives id 5; the array
        // carries the notification out of the lambda.
        LaunchApp.waitFor("message notification", () -> (posted[0] = shadowOf(notifications).getNotification(Long.hashCode(chatId))) != null);
        assertEquals("New message from Bob Brandt", posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its tap opens Home, which opens the chat
        posted[0].contentIntent.send();
        Activity[] shown = {home};
        LaunchApp.waitFor("chat opened", () -> {
            // Each round advances the main looper by 100 ms so the pending intent and Home's
            // forward to the chat get to run, then follows on from the last activity reached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (shown[0] = LaunchApp.follow(shown[0], 500)) instanceof MessageListActivity;
        });
        // The chat that opens must be this chat, carried as CHAT_ID.
        assertEquals(chatId, shown[0].getIntent().getLongExtra(Const.CHAT_ID, 0));

        LaunchApp.api("bob", "messages", "delete", "chatid", chatId, "messageid", oops, "deviceid", "bob-device");
        LaunchApp.waitFor("bob's message deleted", () -> stored(chatId, "Oops") == null);
        // Bob's device uploads a file share into the same chat; the step passes once the message
        // is stored and any file-share broadcast exists.
        long share = LaunchApp.upload("bob", "share", "file", "notes.txt", "notes".getBytes(StandardCharsets.UTF_8), "deviceid", "bob-device", "chatid", chatId).get("messageid").getAsLong();
        LaunchApp.waitFor("bob's share stored", () -> SekurDataManager.Companion.obtain().getMessage(chatId, share) != null
                && broadcast(Const.BROADCAST_FILE_SHARE, null) != null);

        // Presence and contact actions
        LaunchApp.post(json("{function:login,username:bob,password:'bob-pass',presence:busy}"));
        // Bob logging in again with presence busy is the change here; alice's cached entry for him
        // must then read busy.
        LaunchApp.waitFor("bob busy", () -> ContactsManager.Companion.obtain().obtain().getById(alicesLink) != null
                && "busy".equals(ContactsManager.Companion.obtain().obtain().getById(alicesLink).getPresence()));
        LaunchApp.api("bob", "contacts", "block", "id", bobsLink, "deviceid", "bob-device");
        // Any contact broadcast so far satisfies this; bob unblocks straight away, before the chat
        // steps.
        LaunchApp.waitFor("bob blocked alice", () -> broadcast(Const.BROADCAST_CONTACT, null) != null);
        LaunchApp.api("bob", "contacts", "unblock", "id", bobsLink, "deviceid", "bob-device");

        // A new chat (extended) is renamed, alice is removed from it; the first chat is deleted
        long team = LaunchApp.api("bob", "chats", "new", "contactids", bobsLink, "deviceid", "bob-device").get("id").getAsLong();
        // The new chat must arrive as a chat refresh with the cause chat.extended.
        LaunchApp.waitFor("chats refreshed: extended", () -> refreshed("chat.extended"));
        LaunchApp.api("bob", "chats", "alias", "id", team, "alias", "Team");
        LaunchApp.waitFor("chats refreshed: renamed", () -> refreshed("chat.rename"));
        LaunchApp.api("bob", "chats", "reduce", "chatid", team, "remove", "alice.pt", "fullname", "Alice Arden", "deviceid", "bob-device");
        LaunchApp.waitFor("alice removed", () -> broadcast(Const.BROADCAST_CHAT_REMOVE, null) != null);
        LaunchApp.api("bob", "chats", "delete", "id", chatId, "deviceid", "bob-device");
        // Deletion is checked in alice's cache: the chat is gone from her stored chats.
        LaunchApp.waitFor("first chat deleted", () -> SekurDataManager.Companion.obtain().obtain().getChats().getById(chatId) == null);

        // Alice's other device changes her message lifetime (its logout of other devices: RemoteLogoutTest)
        LaunchApp.api("alice", "accounts", "update", "msglifetime", 3600);
        // The lifetime is read from the cached user, not the server, so the notice itself must
        // have updated it.
        LaunchApp.waitFor("lifetime", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false).getMessageLifeTime() == 3600L);
    }

    private static boolean refreshed(String cause) {

        // True when any broadcast so far is a chat refresh with exactly this cause.
        return Arrays.stream(broadcasts()).anyMatch(i -> i != null
                && Const.BROADCAST_REFRESH_CHATS.equals(i.getAction()) && cause.equals(i.getStringExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE)));
    }

    private static JsonObject json(String text) {

        // Gson's parseString is lenient, so the unquoted keys and single-quoted strings in the
        // callers' text parse.
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
