package ch.dalnelin.privatalk;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.PolledData;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.rest.RestApi;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.dalrovia.commons.obtain.OnObtain;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives the app's own RestApiImpl against the REST stand-in, with the arguments the app's callers pass. */
public class RestStandInTest extends StandInTest {

    private final RestApi api = RestApiImpl.INSTANCE;

    /** As LoginApiExecutor: a successful login sets the access token for the calls that follow. */
    private User logIn(String username) throws Exception {

        User user = api.login(username, username + "-pass").execute().body();
        assertTrue(user.isActive());
        // The token is shared state: to act as bob the tests log in again, and alice's token is
        // replaced.
        RequestData.setAccessToken(user.getAccess());

        return user;
    }

    @Test
    public void loginPollListsCreateChatAndSendReachTheOtherAccount() throws Exception {

        String alice = logIn("alice").getSipUsername();
        assertEquals("alice.pt", alice);

        PolledData polled = api.poll(alice, "").execute().body();
        assertEquals(1, polled.getChats().size());
        assertEquals(2, polled.getChats().get(0).getMessages().size());
        assertEquals("bob.pt", polled.getContacts().get(0).getSip());

        Contact bob = api.listContacts(alice).execute().body().get(0);
        assertEquals("accepted", bob.getStatus());
        Chat seeded = api.listChats(alice).execute().body().get(0);
        assertEquals("bob.pt", seeded.getSips());
        List<String> texts = api.listMessages(alice, seeded.getId()).execute().body().stream().map(Message::getMessage).collect(Collectors.toList());
        assertEquals(List.of("Hello Bob", "Hi Alice, all well?"), texts);

        // Opens a new chat with bob alone, using a fresh random UUID; the id returned must be
        // positive.
        long chatId = api.createChat(alice, "device-a", Set.of(bob.getId()), UUID.randomUUID()).execute().body().getId();
        assertTrue(chatId > 0);
        // The message id returned here is compared with the one bob receives.
        Long sent = api.sendMessage(chatId, alice, "device-a", "New chat, Bob", null, "pending-1").execute().body().getMessageId();

        // After switching to bob he lists two chats, the seeded one and the new one, and the first
        // message on the new chat's page (paging arguments null and 15) must be alice's.
        String bobSip = logIn("bob").getSipUsername();
        assertEquals(2, api.listChats(bobSip).execute().body().size());
        Message received = api.pageMessages(bobSip, chatId, null, 15).execute().body().get(0);
        assertEquals(sent, received.getId());
        assertEquals("New chat, Bob", received.getMessage());
    }

    @Test
    public void shareUploadedByOneIsDownloadedByTheOther() throws Exception {

        String alice = logIn("alice").getSipUsername();
        long chatId = api.listChats(alice).execute().body().get(0).getId();
        File file = File.createTempFile("share", ".txt");
        byte[] content = "shared bytes".getBytes();
        Files.write(file.toPath(), content);

        // As SIPManager.uploadMessage: a local message entity with its share entity.
        MessageEntity pending = new MessageEntity();
        // The local entity carries -1 as its id; the server's id comes back in the upload
        // response.
        pending.setId(-1L);
        pending.chatId = chatId;
        FileShareEntity share = new FileShareEntity();
        share.file = file;
        // quiet supplies a callback that ignores every call, so progress reports go nowhere.
        UploadShareResponseData uploaded = api.uploadShare(alice, pending, share, "device-a", quiet(MessageSentCallback.class)).execute().body();
        assertTrue(uploaded.getMessageId() > 0);

        // As ChatsRepositoryImpl after paging: the messages are stored, with their shares, then downloaded.
        String bob = logIn("bob").getSipUsername();
        List<Message> page = api.pageMessages(bob, chatId, null, 15).execute().body();
        SekurDataManager manager = SekurDataManager.Companion.obtain();
        CompletableFuture<List<MessageEntity>> stored = new CompletableFuture<>();
        // putMessages reports through OnObtain, and the future turns that into a blocking wait of
        // at most 20 seconds; an onFailure makes get throw, which fails the test.
        manager.putMessages(chatId, page, false, new OnObtain<List<MessageEntity>>() {
            @Override public void onCompleted(List<MessageEntity> data) { stored.complete(data); }
            @Override public void onFailure(Throwable error) { stored.completeExceptionally(error); }
        }, "RestStandInTest");
        stored.get(20, TimeUnit.SECONDS);

        // Polls every 50 ms for up to 20 seconds until both the message and its share record are
        // stored. On a timeout the loop simply ends, and the download below runs with whatever
        // entity is stored.
        long id = uploaded.getMessageId(), end = System.currentTimeMillis() + 20_000;
        while ((manager.getMessage(chatId, id) == null || manager.obtain().getShares().getByMessageId(id) == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        MessageEntity entity = manager.getMessage(chatId, id);
        // Bob's download must return exactly the bytes alice uploaded.
        assertArrayEquals(content, api.downloadShare(bob, entity, quiet(MessageDownloadCallback.class)).body().bytes());
    }

    @Test
    public void wrongCredentialsAndUnknownTokenGiveTheCodesTheAppHandles() throws Exception {

        // LoginApiExecutor turns 400 and 403 into ForbiddenAccessException; ResponseHandler sends a 403 elsewhere to logout.
        assertEquals(403, api.login("alice", "wrong").execute().code());
        // An unknown username gives 400, while a known one with a wrong password gave 403.
        assertEquals(400, api.login("nobody", "x").execute().code());

        RequestData.setAccessToken("unknown-token");
        assertEquals(403, api.listChats("alice.pt").execute().code());
        assertEquals(403, api.sendMessage(1L, "alice.pt", "device-a", "text", null, "p").execute().code());
    }

    @SuppressWarnings("unchecked")
    private static <T> T quiet(Class<T> type) {

        // A dynamic proxy in which every method returns null; this fits only methods with void or
        // reference return types, since a null for a primitive return throws.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
    }
}
