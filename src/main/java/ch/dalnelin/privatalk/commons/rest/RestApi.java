/*
 * Declares the app's REST operations as typed methods covering login, contacts, chats, messages,
 * file shares, profile fields and push tokens. A nested Companion holds a log tag and a
 * process-wide debug flag, reached through the COMPANION constant.
 */
package ch.dalnelin.privatalk.commons.rest;

import annotations.FieldKeep;
import annotations.Keep;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.PolledData;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.sms.SMSQueryResponse;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.SendMessageResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * REST operations. Most return a Retrofit Call, some an Observable of Response, and downloadShare a
 * Response.
 */
public interface RestApi {

    /**
     * Nested in an interface, so it is implicitly public and static. Its private constructor makes
     * INSTANCE its only instance.
     */
    final class Companion {

        @FieldKeep
        public static final String TAG = "Restful ::";

        /**
         * The type is Boolean rather than boolean, so it starts null and has three states: unset,
         * true and false. Being static, it is shared by every holder of Companion.
         */
        @Keep
        private static Boolean DEBUG = null;

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Returns null until setDEBUG is first called, so callers must not unbox the result
         * unchecked.
         */
        @Keep
        public final Boolean getDEBUG() {
            return DEBUG;
        }

        public final void setDEBUG(@Keep Boolean debug) {
            DEBUG = debug;
        }
    }

    /**
     * Interface fields are implicitly public static final, so this always refers to the single
     * Companion.INSTANCE.
     */
    @FieldKeep
    Companion COMPANION = Companion.INSTANCE;

    /**
     * Holds the same text as Companion.TAG but is a separate constant, so changing one leaves the
     * other as it is.
     */
    @FieldKeep
    String TAG = "Restful ::";

    @FieldKeep
    String getTag();

    /**
     * Takes an account and a password instead of a token, and yields the User.
     */
    @FieldKeep
    Call<User> login(@Keep String account, @Keep String password);

    @FieldKeep
    Call<ResponseData> logout(@Keep String token);

    /**
     * allSessions is a primitive boolean, so unlike the boxed parameters elsewhere it cannot be
     * null.
     */
    @FieldKeep
    Call<ResponseData> logoutDevices(@Keep String token, @Keep String account, boolean allSessions);

    @FieldKeep
    Call<PolledData> poll(@FieldKeep String pollingId, @FieldKeep String token);

    @FieldKeep
    Call<ResponseData> registerPushNotificationToken(@Keep String token, @Keep String account, @Keep String pushNotificationToken);

    @FieldKeep
    Call<List<Contact>> listContacts(@Keep String token);

    @FieldKeep
    Call<ResponseData> addContact(@Keep String token, @Keep String name, @Keep String surname);

    @FieldKeep
    Call<ResponseData> deleteContact(@Keep String token, @Keep String name, @Keep String surname);

    @FieldKeep
    Call<ResponseData> blockUnblockContact(@Keep String token, boolean unblock, @Keep String name, @Keep String surname);

    @FieldKeep
    Call<Contact> contactDetails(@Keep String token, @Keep String account);

    @FieldKeep
    Call<ResponseData> respondContact(@Keep String token, @Keep String account, @Keep String action, @Keep String response);

    /**
     * createSMSChat and createMailChat take the same parameters and differ only in their response
     * type; the caller supplies uniqueChatID.
     */
    @FieldKeep
    Call<CreateSMSChatResponseData> createSMSChat(@Keep String token, @Keep String chatName, @Keep Set<? extends PhonebookInvitee> invites, @FieldKeep UUID uniqueChatID);

    @FieldKeep
    Call<CreateMailChatResponseData> createMailChat(@Keep String token, @Keep String chatName, @Keep Set<? extends PhonebookInvitee> invites, @FieldKeep UUID uniqueChatID);

    /**
     * Takes a Set of Long ids in place of the PhonebookInvitee entries the SMS and mail variants
     * use.
     */
    @FieldKeep
    Call<CreateChatResponseData> createChat(@Keep String token, @Keep String chatName, @Keep Set<Long> chatIds, @FieldKeep UUID uniqueChatID);

    @FieldKeep
    Call<List<Chat>> listChats(@Keep String token);

    @FieldKeep
    Call<ResponseData> deleteAllChats(@Keep String token, @Keep String type);

    /**
     * token2 is a primitive long here and in deleteChat, removeUserFromChat, deleteMessage,
     * extendChat and aliasChat, so none of them can be given null.
     */
    @FieldKeep
    Call<Chat> chatDetails(@Keep String token, long token2);

    @FieldKeep
    Call<ResponseData> deleteChat(@Keep String token, long token2, @Keep String type);

    @FieldKeep
    Call<ResponseData> removeUserFromChat(@Keep String token, long token2, @Keep String account, @Keep String type, @Keep String invitation);

    /**
     * invite is a boxed Long, so its type admits null, unlike the primitive long ids of the chat
     * methods.
     */
    @FieldKeep
    Call<List<Message>> listMessages(@Keep String token, @Keep Long invite);

    @Keep
    Call<ResponseData> markMessageAsRead(@Keep String token, @Keep Long id);

    /**
     * Three-argument overload of pageMessages; the four-argument form below adds an Integer limit.
     */
    @FieldKeep
    Call<List<Message>> pageMessages(@Keep String token, @Keep Long invite, @Keep Long type);

    @FieldKeep
    Call<List<Message>> pageMessages(@Keep String token, @Keep Long invite, @Keep Long type, @Keep Integer limit);

    @FieldKeep
    Call<ResponseData> deleteMessage(@Keep String user, @Keep String token, long token2, long type);

    /**
     * Leads with invite and puts user before token, unlike most methods, which lead with token. A
     * positional mix-up still compiles because user, token, type and hash are all Strings.
     */
    @FieldKeep
    Call<SendMessageResponseData> sendMessage(@Keep Long invite, @Keep String user, @Keep String token, @Keep String type, @Keep Long ts, @Keep String hash);

    /**
     * The checked IOException is declared on the method itself, so it may be thrown while the Call
     * is obtained, not only when the Call is executed.
     */
    @FieldKeep
    Call<UploadShareResponseData> uploadShare(@Keep String token, @Keep MessageEntity user, @Keep FileShareEntity token2, @Keep String type, @Keep MessageSentCallback messageType) throws IOException, IllegalArgumentException;

    /**
     * Returns the Response itself rather than a Call or Observable, so the result comes straight
     * back from this method. The caller must close the OkHttp ResponseBody when done.
     */
    @FieldKeep
    Response<ResponseBody> downloadShare(@Keep String token, @Keep MessageEntity user, @Keep MessageDownloadCallback token2) throws IOException, IllegalArgumentException;

    @FieldKeep
    Call<ResponseData> extendChat(@Keep String token, long token2, long inviteId);

    /**
     * Calls returning Observable deliver the raw Response, which can be passed to
     * ResponseErrorManager.checkResponseCodeForError to turn status codes into errors.
     */
    @FieldKeep
    Observable<Response<ResponseData>> updateMessageLifeTime(@Keep String token, long messageLifeTime);

    /**
     * Sends the audio as the File fileBody alongside a String named file, with recordingLength as
     * a boxed Integer.
     */
    @FieldKeep
    Observable<Response<UploadShareResponseData>> uploadAudioMessage(@Keep String token,
                                               @Keep Long inviteId,
                                               @Keep String type,
                                               @Keep String file,
                                               @Keep File fileBody,
                                               @Keep Integer recordingLength);

    @FieldKeep
    Observable<Response<ResponseData>> updateName(@Keep String token, @Keep String name);

    @FieldKeep
    Observable<Response<ResponseData>> resetProfileImage(@Keep String token);

    @FieldKeep
    Observable<Response<ResponseData>> updateSurname(@Keep String token, @Keep String surname);

    @FieldKeep
    Observable<Response<ResponseData>> updateEmail(@Keep String token, @Keep String mail);

    /**
     * Takes the status as the PRESENCE type rather than as a String.
     */
    @FieldKeep
    Observable<Response<ResponseData>> updatePresence(@Keep String token, @Keep PRESENCE status);

    @FieldKeep
    Call<ResponseData> aliasChat(@Keep String token, long token2, @Keep String newName);

    @FieldKeep
    Call<List<Region>> listRegions(@Keep String token);

    /**
     * The emitted Response wraps a List of Account. Its error check needs a ResponseErrorManager
     * subtype for List<Account>, since DefaultResponseErrorManager only covers ResponseData.
     */
    @FieldKeep
    Observable<Response<List<Account>>> searchAccounts(@Keep String token,
                                                @Keep String q);

    /**
     * q comes first and query last, both Strings, so the compiler cannot catch swapped arguments.
     */
    @FieldKeep
    Call<SMSQueryResponse> smsQuery(@FieldKeep String q,
                                    @Keep String token, @Keep String query);

    /**
     * Takes an account string rather than a token, together with the image File.
     */
    @FieldKeep
    Observable<Response<UploadProfilePhotoResponseData>> uploadProfileImage(@Keep String account,
                                                        @Keep File file);

    @FieldKeep
    Observable<Response<ResponseData>> clearAllHistory(@Keep String token,
                                                @Keep String loggedDevices);

    /**
     * Takes the same token and account as registerPushNotificationToken but no push token value.
     */
    @FieldKeep
    Call<ResponseData> deregisterPushNotificationToken(@Keep String token, @Keep String account);
}
