/*
 * Provides a single, process-wide implementation of RestApi. It turns each chat, contact, account,
 * polling and file-transfer operation into a request object and sends it through a Retrofit
 * service proxy. One Retrofit instance is built when the enum constant is created and is reused by
 * every ordinary call. File upload and download methods instead build their own OkHttp clients
 * with different timeouts, retry settings and progress tracking. Every client shares the same
 * logging DNS resolver, the same authorization interceptor and the same Gson converter setup.
 * Apart from getTag and downloadShare, each method returns a Call or Observable that has not run
 * yet, so the caller must execute, enqueue or subscribe to it.
 */
package ch.dalnelin.privatalk.commons.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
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
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.sms.SMSQueryRequest;
import ch.dalnelin.privatalk.commons.data.sms.SMSQueryResponse;
import ch.dalnelin.privatalk.commons.feature.chat.ChatsService;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.feature.chat.data.AliasChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.ExtendChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.ChatDetailsRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.ChatListRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.DeleteAllChatsRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.DeleteChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.RegionListRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.list.data.RemoveUserFromChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.DeleteMessageRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.DownloadShareRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.MessageListRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.MessagePageRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.ReadMessageRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.SendMessageRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.SendMessageResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadAudioMessageRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsService;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactAddRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactBlockUnblockRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactDeleteRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactDetailsRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactListRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactRequestResponseData;
import ch.dalnelin.privatalk.commons.feature.home.data.DeregisterPushNotificationTokenRequest;
import ch.dalnelin.privatalk.commons.feature.home.data.LogoutDevicesRequestData;
import ch.dalnelin.privatalk.commons.feature.home.data.LogoutRequestData;
import ch.dalnelin.privatalk.commons.feature.login.AuthenticationService;
import ch.dalnelin.privatalk.commons.feature.login.data.LoginRequestData;
import ch.dalnelin.privatalk.commons.feature.login.data.RegisterFCMTokenRequestData;
import ch.dalnelin.privatalk.commons.feature.polling.PollingRequestData;
import ch.dalnelin.privatalk.commons.feature.polling.PollingService;
import ch.dalnelin.privatalk.commons.feature.profile.AccountsService;
import ch.dalnelin.privatalk.commons.feature.profile.data.AccountUpdateRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.AccountsSearchRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.ClearAllHistoryRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.ProfilePhotoOperationRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.deserializers.AccountListDeserializer;
import ch.dalnelin.privatalk.commons.rest.deserializers.ChatListDeserializer;
import ch.dalnelin.privatalk.commons.rest.deserializers.ContactListDeserializer;
import ch.dalnelin.privatalk.commons.rest.deserializers.MessageListDeserializer;
import ch.dalnelin.privatalk.commons.rest.transfer.DownloadProgressInterceptor;
import ch.dalnelin.privatalk.commons.rest.transfer.UploadProgressRequestBody;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * An enum with a single constant makes this a lazily initialized singleton: the JVM builds
 * INSTANCE once, when the enum class is first used, and then runs the constructor and
 * createRetrofit.
 */
public enum RestApiImpl implements RestApi {

    /**
     * This is the only instance. Every caller shares its Retrofit client, connection pool and
     * interceptors.
     */
    INSTANCE;

    /**
     * This prefix is returned by getTag. It has package-private access, so other classes in this
     * package can read it directly.
     */
    final String tag = "Restful :: Impl. ::";

    /**
     * This is the shared Retrofit instance used by every method except the upload and download
     * methods, which build their own. It is assigned once in the constructor and never replaced.
     */
    private final Retrofit retrofit;

    /**
     * Instance field initializers, including tag and the dns lambda declared further down, run
     * before this constructor body. That is why dns is already set when createRetrofit passes it
     * to the OkHttp builder.
     */
    RestApiImpl() {

        // HTTP body logging is enabled only when the application context reports a non-production
        // build. This choice is fixed for the life of the process, because the Retrofit instance
        // is never rebuilt.
        retrofit = createRetrofit(!BaseApplication.Companion.takeContext().isProduction());
    }

    /**
     * Returns the fixed log prefix held in the tag field.
     */
    @Override
    @NonNull
    public String getTag() {

        return tag;
    }

    @Override
    @NonNull
    public Call<User> login(String sip, String password) {

        // Each call to retrofit.create produces a new dynamic proxy for the service interface.
        // Creating it per call costs little and keeps no extra state in this class.
        AuthenticationService authenticationService =
                retrofit.create(AuthenticationService.class);

        LoginRequestData loginRequestData = new LoginRequestData(sip, password);

        // Only a warning is logged here. The request is still sent unchanged whether or not paged
        // messages are enabled on the request object.
        if (!loginRequestData.isPagedMessages()) {

            Console.warning(

                    "Non-paged messages are not recommended to use"
            );
        }

        return authenticationService.login(loginRequestData);
    }

    /**
     * Wraps the mobile number in a logout request. The returned Call has not been executed yet.
     */
    @Override
    @NonNull
    public Call<ResponseData> logout(String mobileNumber) {

        AuthenticationService authenticationService =
                retrofit.create(AuthenticationService.class);

        LogoutRequestData requestData = new LogoutRequestData(mobileNumber);
        return authenticationService.logout(requestData);
    }

    @NonNull
    @Override
    public Call<ResponseData> registerPushNotificationToken(String mobileNumber, String pushToken,
                                                            String pushProvider)

            throws IllegalArgumentException {

        // A null or empty mobile number fails fast with IllegalArgumentException before any
        // service proxy or request is created. The push token and provider are not checked.
        if (TextUtils.isEmpty(mobileNumber)) {

            throw new IllegalArgumentException("SIP null or empty");
        }

        AccountsService accountsService = retrofit.create(AccountsService.class);

        RegisterFCMTokenRequestData data = new RegisterFCMTokenRequestData(mobileNumber,
                pushToken, pushProvider);

        return accountsService.registerPushNotificationToken(data);
    }

    /**
     * Builds a deregistration request from the mobile number and device label and returns the
     * unexecuted call. Neither argument is checked for null or empty.
     */
    @NonNull
    @Override
    public Call<ResponseData> deregisterPushNotificationToken(String mobileNumber,
                                                              String deviceLabel) {

        AccountsService accountsService = retrofit.create(AccountsService.class);
        DeregisterPushNotificationTokenRequest dto = new DeregisterPushNotificationTokenRequest(mobileNumber,
                deviceLabel);

        return accountsService.deregisterPushNotificationToken(dto);
    }

    /**
     * Logs the start of the listing, then returns an unexecuted call. A List<Chat> response is
     * parsed by the ChatListDeserializer registered in createGsonConverterFactory.
     */
    @Override
    @NonNull
    public Call<List<Chat>> listChats(String mobileNumber) {

        Console.log("Restful :: Impl. :: List chats :: START");

        ChatsService chatsService = retrofit.create(ChatsService.class);
        return chatsService.list(new ChatListRequestData(mobileNumber));
    }

    /**
     * The returned List<Contact> is decoded by the ContactListDeserializer registered in
     * createGsonConverterFactory, because Gson matches the exact parameterized type.
     */
    @Override
    @NonNull
    public Call<List<Contact>> listContacts(String mobileNumber) {

        Console.log("Restful :: Impl. :: List contacts :: START");

        ContactsService contactsService =
                retrofit.create(ContactsService.class);

        return contactsService.list(new ContactListRequestData(mobileNumber));
    }

    /**
     * Fetches every message of one chat in a single request. The request constructor takes the
     * chat id first, then the mobile number. The List<Message> result goes through
     * MessageListDeserializer.
     */
    @Override
    @NonNull
    public Call<List<Message>> listMessages(String mobileNumber, Long chatId) {

        Console.log("Restful :: Impl. :: List messages :: START");

        ChatsService chatsService =
                retrofit.create(ChatsService.class);

        return chatsService.messages(new MessageListRequestData(chatId, mobileNumber));
    }

    @NonNull
    @Override
    public Call<ResponseData> extendChat(String mobileNumber, long id, long duration) {

        ChatsService chatsService = retrofit.create(ChatsService.class);
        // The id and duration are sent as decimal strings. For example, id 42 and duration 3600
        // become "42" and "3600" in the request body.
        return chatsService.extend(new ExtendChatRequestData(mobileNumber,
                String.valueOf(id),
                String.valueOf(duration)));
    }

    /**
     * The first and last name may be null and are passed through unchanged. Only the mobile number
     * is marked non-null.
     */
    @Override
    @NonNull
    public Call<SMSQueryResponse> smsQuery(@NonNull String mobileNumber,
                                           @Nullable String firstName, @Nullable String lastName) {

        ContactsService contactsService = retrofit.create(ContactsService.class);

        return contactsService.smsQuery(new SMSQueryRequest(mobileNumber, firstName, lastName));
    }

    /**
     * Returns an unexecuted call that asks for the region list of the given owner.
     */
    @Override
    @NonNull
    public Call<List<Region>> listRegions(String owner) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        return chatsService.listRegions(new RegionListRequestData(owner));
    }

    /**
     * Sends the mobile number, the contact and the caption as a contact deletion request.
     */
    @Override
    @NonNull
    public Call<ResponseData> deleteContact(String mobileNumber, String contact, String caption) {

        ContactsService contactsService = retrofit.create(ContactsService.class);

        return contactsService.deleteContact(

                new ContactDeleteRequestData(mobileNumber, contact, caption));
    }

    @Override
    @NonNull
    public Call<ResponseData> blockUnblockContact(String flag, boolean block, String mobileNumber, String contact) {

        ContactsService contactsService =
                retrofit.create(ContactsService.class);

        // The request constructor takes the boolean block flag before the string flag, which is
        // the reverse of this method's parameter order. Keep this in mind when changing either
        // signature.
        return contactsService.updateBlockFlag(new ContactBlockUnblockRequestData(block,
                flag, mobileNumber, contact));
    }

    /**
     * Sends the flag, the chat id and the new caption as an alias request. No mobile number is
     * included.
     */
    @Override
    @NonNull
    public Call<ResponseData> aliasChat(String flag, long id, String caption) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        return chatsService.alias(new AliasChatRequestData(flag, id, caption));
    }

    @Override
    @NonNull
    public Call<ResponseData> deleteChat(String mobileNumber, long id, String caption) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        // The numeric chat id is converted to a string before it goes into the delete request. For
        // example, id 7 becomes "7".
        return chatsService.delete(

                new DeleteChatRequestData(

                        mobileNumber, String.valueOf(id), caption)
        );
    }

    /**
     * Builds a details request from the contact and caption. The response is parsed as a single
     * Contact, not a list.
     */
    @NonNull
    @Override
    public Call<Contact> contactDetails(String contact, String caption) {

        ContactsService contactsService =
                retrofit.create(ContactsService.class);

        return contactsService.details(
                new ContactDetailsRequestData(contact, caption)
        );
    }

    /**
     * Logs the start and returns an unexecuted call for one chat. Unlike deleteChat, the id stays
     * a long in this request.
     */
    @NonNull
    @Override
    public Call<Chat> chatDetails(String contact, long id) {

        Console.log("Restful :: Impl. :: Chat details :: START");

        ChatsService chatsService = retrofit.create(ChatsService.class);

        return chatsService.details(new ChatDetailsRequestData(contact, id));
    }

    @NonNull
    @Override
    public Call<CreateChatResponseData> createChat(String localNumber, String owner,
                                                   Set<Long> participants,
                                                   @NonNull UUID apiLogMessageId) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        // The participant ids are turned into one string by Util.commaSeparatedString before they
        // are sent. The log id travels with the request unchanged.
        return chatsService.create(new CreateChatRequestData(localNumber, owner,
                Util.commaSeparatedString(participants), apiLogMessageId));
    }

    /**
     * Creates a chat whose invitees are phonebook entries. The phone number, owner and invitees
     * may all be null.
     */
    @NonNull
    @Override
    public Call<CreateMailChatResponseData> createMailChat(@Nullable String phoneNumber,
                                                           @Nullable String owner,
                                                           @Nullable Set<? extends PhonebookInvitee> invitees,
                                                           @NonNull UUID apiLogMessageId) {

        Context context = ContextProviderImpl.INSTANCE.getContext();
        // A string resource supplies the locale value. Because it is read through the application
        // context, its value follows that context's configured resources.
        String systemLocale = context.getString(R.string.create_chat_by_email_locale);
        ChatsService chatsService = retrofit.create(ChatsService.class);

        // The wildcard-typed Set is copied into a List<PhonebookInvitee> so it matches the request
        // constructor. A null set becomes an empty list. The order follows the set's iteration
        // order.
        List<PhonebookInvitee> phonebookInvitees = new LinkedList<>();
        if (invitees != null) {
            phonebookInvitees.addAll(invitees);
        }

        return chatsService.createMail(new CreateMailChatRequestData(phoneNumber, owner, systemLocale, phonebookInvitees, apiLogMessageId));
    }

    /**
     * Works like createMailChat but targets the SMS endpoint. It returns a
     * CreateSMSChatResponseData call.
     */
    @NonNull
    @Override
    public Call<CreateSMSChatResponseData> createSMSChat(@Nullable String phoneNumber,
                                                         @Nullable String owner,
                                                         @Nullable Set<? extends PhonebookInvitee> invitees,
                                                         @NonNull UUID apiLogMessageId) {

        Context context = ContextProviderImpl.INSTANCE.getContext();
        // This reads the same create_chat_by_email_locale resource as createMailChat, so both chat
        // types send the same locale value.
        String systemLocale = context.getString(R.string.create_chat_by_email_locale);
        ChatsService chatsService = retrofit.create(ChatsService.class);

        List<PhonebookInvitee> phonebookInvitees = new LinkedList<>();
        // A null invitee set becomes an empty list here as well, so the request never holds a null
        // invitee list.
        if (invitees != null) {
            phonebookInvitees.addAll(invitees);
        }

        return chatsService.createSMS(new CreateSMSChatRequestData(phoneNumber, owner, systemLocale, phonebookInvitees, apiLogMessageId));
    }

    @NonNull
    @Override
    public Call<ResponseData> removeUserFromChat(String mobileNumber, long id, String leaving,
                                                 String caption, String remaining) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        // The request constructor takes the mobile number, then the leaving user, then the
        // stringified chat id, caption and remaining. This order differs from the method's
        // parameter order, and a swap here would compile without error.
        return chatsService.removeUserFromChat(
                new RemoveUserFromChatRequestData(mobileNumber,
                        leaving, String.valueOf(id), caption, remaining));
    }

    /**
     * Sends the mobile number and contact as one delete-all request. No chat id is involved.
     */
    @NonNull
    @Override
    public Call<ResponseData> deleteAllChats(String mobileNumber, String contact) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        return chatsService.deleteAll(new DeleteAllChatsRequestData(mobileNumber, contact));
    }

    @NonNull
    @Override
    public Call<ResponseData> deleteMessage(String mobileNumber, String caption,
                                            long messageId, long chatId) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        // The request constructor takes the caption before the mobile number, then the message id
        // and the chat id, all passed through unchanged.
        return chatsService.deleteMessage(new DeleteMessageRequestData(caption,
                mobileNumber, messageId, chatId));
    }

    /**
     * Unlike most chat and contact methods, this returns an RxJava Observable of the full Retrofit
     * Response. The caller subscribes to send it and can inspect the HTTP status.
     */
    @NonNull
    @Override
    public Observable<Response<ResponseData>> clearAllHistory(String mobileNumber, String contact) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        return accountsService.clearAllHistory(new ClearAllHistoryRequestData(mobileNumber, contact));
    }

    @Override
    public Observable<Response<ResponseData>> updatePresence(String mobileNumber, PRESENCE presence)

            throws IllegalArgumentException {

        // A null or empty mobile number throws IllegalArgumentException before any request is
        // built. A null presence fails one step later, with a NullPointerException from toString.
        if (TextUtils.isEmpty(mobileNumber)) {

            throw new IllegalArgumentException("SIP is empty or null");
        }

        AccountsService accountsService = retrofit.create(AccountsService.class);

        AccountUpdateRequestData requestData = new AccountUpdateRequestData(mobileNumber);
        // The presence is sent as the lower-cased form of its toString value. Only this field is
        // set on the update request besides the mobile number.
        requestData.setPresence(presence.toString().toLowerCase());

        return accountsService.update(requestData);
    }

    /**
     * Sets only the first name on an account update request keyed by the mobile number. The same
     * update endpoint then carries just that change.
     */
    @Override
    @NonNull
    public Observable<Response<ResponseData>> updateName(String mobileNumber, String newName) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        AccountUpdateRequestData requestData = new AccountUpdateRequestData(mobileNumber);

        requestData.setFirstName(newName);

        return accountsService.update(requestData);
    }

    /**
     * Uses the same update request as updateName, but sets only the last name.
     */
    @Override
    @NonNull
    public Observable<Response<ResponseData>> updateSurname(String mobileNumber, String newSurname) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        AccountUpdateRequestData requestData = new AccountUpdateRequestData(mobileNumber);

        requestData.setLastName(newSurname);

        return accountsService.update(requestData);
    }

    /**
     * Uses the same update request, but sets only the email. The new value is not validated here.
     */
    @Override
    @NonNull
    public Observable<Response<ResponseData>> updateEmail(String mobileNumber, String newEmail) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        AccountUpdateRequestData requestData = new AccountUpdateRequestData(mobileNumber);

        requestData.setEmail(newEmail);

        return accountsService.update(requestData);
    }

    @Override
    @NonNull
    public Observable<Response<ResponseData>> updateMessageLifeTime(String mobileNumber,
                                                             long lifeTime) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        AccountUpdateRequestData requestData = new AccountUpdateRequestData(mobileNumber);
        // The lifetime is sent as a decimal string. For example, 86400 becomes "86400". The method
        // does not fix or change its unit.
        requestData.setMessageLifeTime(String.valueOf(lifeTime));

        return accountsService.update(requestData);
    }

    @Override
    @NonNull
    public Observable<Response<ResponseData>> resetProfileImage(String mobileNumber) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        // The boolean true marks this photo operation request as a reset. uploadProfileImage
        // builds the same request type with false.
        ProfilePhotoOperationRequestData data = new ProfilePhotoOperationRequestData(mobileNumber,
                true);

        return accountsService.resetProfilePhoto(data);
    }

    @Override
    @NonNull
    public Observable<Response<UploadProfilePhotoResponseData>> uploadProfileImage(String mobileNumber, File file) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        // The file part is always labelled image/png, whatever the file actually contains.
        RequestBody filePart = RequestBody.create(MediaType.parse("image/png"), file);

        ProfilePhotoOperationRequestData data =
                new ProfilePhotoOperationRequestData(mobileNumber, false);
        // The metadata is serialized with a plain Gson, not with the customized converter, so the
        // registered list and Date adapters do not apply to this JSON part.
        Gson gsonObject = new Gson();
        String jsonObject = gsonObject.toJson(data);

        RequestBody dataPart = RequestBody.create(MediaType.parse("application/json"), jsonObject);

        // The upload is a multipart request. It has a JSON part holding the mobile number and
        // reset flag, plus a form-data file part named "filepath" that carries the file's own
        // name.
        return accountsService.uploadProfilePhoto(dataPart,

                MultipartBody.Part.createFormData("filepath", file.getName(), filePart));
    }

    @Override
    @NonNull
    public Observable<Response<UploadShareResponseData>> uploadAudioMessage(String phoneNumber, Long chatId,
                                                                     String usePhoneBook, String fileMimeType,
                                                                     File file, Integer duration) {

        // A dedicated client is built for each audio upload. It has the auth interceptor and the
        // logging DNS resolver, but none of the shared client's body logging, gzip header,
        // connection pool or explicit timeouts, so OkHttp's default timeouts apply.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(createAuthInterceptor());
        builder.retryOnConnectionFailure(true);
        builder.dns(dns);
        OkHttpClient okHttpClient = builder.build();

        // This Retrofit uses the same base URL, converter and call adapter as the shared one. Only
        // the underlying HTTP client differs.
        Retrofit retrofitAudioMessage = new Retrofit.Builder()

                .baseUrl(Util.getRestApiUrl())
                .addConverterFactory(createGsonConverterFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(okHttpClient)
                .build();

        ChatsService chatsService = retrofitAudioMessage.create(ChatsService.class);
        // A streaming request body reads the file from disk while it is written out, instead of
        // loading the whole file into memory. It does not override contentLength, so the length
        // stays unknown to OkHttp.
        RequestBody filePart = new RequestBody() {
            @Override
            public MediaType contentType() {
                // The part's content type comes from the caller's MIME string. If that string
                // cannot be parsed, MediaType.parse returns null and no type is declared.
                return MediaType.parse(fileMimeType);
            }

            // Each call to writeTo opens a fresh input stream. If OkHttp writes the body a second
            // time, for example after a retry, the whole file is sent again from the beginning.
            @Override
            public void writeTo(@Nullable BufferedSink sink) throws IOException {
                if (sink == null) {
                    throw new IOException("Sink is null");
                }

                // Read file content in chunks
                byte[] buffer = new byte[8192]; // 8KB buffer
                // These hold the size of the last read and the running total. They are used only
                // to log progress, not to report it to any callback.
                int bytesRead;
                long totalBytesUploaded = 0;

                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // Each pass copies up to 8192 bytes and logs the running total. For example, a
                    // 20000-byte file is written as 8192, 8192 and 3616 bytes, with logged totals
                    // of 8192, 16384 and 20000.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        sink.write(buffer, 0, bytesRead);
                        totalBytesUploaded += bytesRead;

                        Console.log("Audio message, uploaded: %s bytes", totalBytesUploaded);
                    }
                }
            }
        };

        // The metadata JSON carries the phone number, chat id, phone book flag and duration. It is
        // serialized with a plain Gson, not with the customized converter.
        UploadAudioMessageRequestData uploadAudioMessageRequestData =
                new UploadAudioMessageRequestData(phoneNumber, chatId, usePhoneBook, duration);

        Gson gson = new Gson();
        String jsonObject = gson.toJson(uploadAudioMessageRequestData);
        RequestBody dataPart = RequestBody.create(MediaType.parse("application/json"), jsonObject);
        // The file travels as a form-data part named "filepath" under the file's own name. Its
        // bytes come from the streaming body above.
        MultipartBody.Part multipartBodyPart = MultipartBody.Part.createFormData("filepath", file.getName(), filePart);

        // The file name is also passed as a separate argument, next to the JSON and file parts.
        // The returned Observable does nothing until subscribed.
        return chatsService.uploadAudioShare(file.getName(), dataPart, multipartBodyPart);
    }

    @NonNull
    @Override
    public Call<UploadShareResponseData> uploadShare(String localNumber, MessageEntity messageEntity,
                                                     FileShareEntity fileShareEntity, String owner, MessageSentCallback messageSentCallback)

            throws IllegalArgumentException {

        Long messageId = messageEntity.getId();

        // A missing id or an id of 0 means the message has no usable id. In either case the upload
        // is refused with IllegalArgumentException before any client is built.
        if (messageId == null || messageId == 0L) {

            throw new IllegalArgumentException("Message id is invalid");
        }

        // This client allows up to 30 minutes for both writing and the whole call, so large files
        // can finish. Connection-failure retries are turned off, so OkHttp will not resend the
        // body by itself after a failed connection.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()

                .addInterceptor(createAuthInterceptor())
                .retryOnConnectionFailure(false)
                .writeTimeout(30, TimeUnit.MINUTES)
                .callTimeout(30, TimeUnit.MINUTES)
                .dns(dns);

        Gson gson = new Gson();

        File file = fileShareEntity.file;

        Retrofit uploadRetrofit = new Retrofit.Builder()

                .baseUrl(Util.getRestApiUrl())
                .addConverterFactory(createGsonConverterFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(builder.build())
                .build();

        ChatsService chatsService = uploadRetrofit.create(ChatsService.class);

        // UploadProgressRequestBody receives the message entity and the sent callback, so the
        // upload's progress can be reported against that message.
        UploadProgressRequestBody filePart = new UploadProgressRequestBody(messageEntity,
                messageSentCallback, file);

        // The JSON part names the local number, the message's chat id and the owner. The file
        // itself goes only in the multipart part.
        UploadShareRequestData data = new UploadShareRequestData(localNumber, messageEntity.chatId, owner);

        String jsonObject = gson.toJson(data);
        RequestBody dataPart = RequestBody.create(MediaType.parse("application/json"), jsonObject);

        // The file travels as a form-data part named "filepath" under the file's own name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("filepath", file.getName(), filePart);

        return chatsService.uploadShare(file.getName(), dataPart, part);
    }

    /**
     * Unlike the other methods, this one runs the request synchronously and returns the finished
     * Response. It blocks the calling thread, and on Android it must not be called from the main
     * thread.
     */
    @Override
    @NonNull
    public Response<ResponseBody> downloadShare(String localNumber, MessageEntity messageEntity, MessageDownloadCallback downloadCallback)

            throws IOException, IllegalArgumentException {

        // Validate the message entity

        if (messageEntity == null) {

            throw new IllegalArgumentException("Message entity is null");
        }

        // A null id or an id of 0 is rejected, and the message includes the offending id. For
        // example, an id of 0 gives "Invalid message entity with id: 0".
        Long messageId = messageEntity.getId();

        if (messageId == null || messageId == 0L) {

            throw new IllegalArgumentException("Invalid message entity with id: " + messageEntity.getId());
        }

        // Obtain the file share entity

        FileShareEntity fileShareEntity = null;

        // A failed lookup is logged and swallowed, which leaves fileShareEntity null. The null
        // check below then turns that failure into IllegalArgumentException.
        try {

            // Looks up the stored file share record by message id through the data manager. The
            // download needs its share id and key.
            fileShareEntity = SekurDataManager.Companion.obtain().obtain().getShares().getByMessageId(messageId);
        } catch (Exception e) {

            Console.error("Error obtaining file share entity", e);
        }

        // Validate the file share entity

        if (fileShareEntity == null) {

            throw new IllegalArgumentException("File share entity is null");
        }

        // The share record must carry a non-empty share id, because that id goes into both the
        // endpoint argument and the request body.
        if (TextUtils.isEmpty(fileShareEntity.fileShareId)) {

            throw new IllegalArgumentException("Invalid file share entity with no id");
        }

        // Initialize an interceptor to track the progress of the downloading process

        DownloadProgressInterceptor interceptor = new DownloadProgressInterceptor(messageEntity, downloadCallback);

        // Initialize the OKHttpClient with all necessary parameters

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The auth interceptor is added first, so it wraps the progress interceptor. The progress
        // interceptor sees the request after its headers have been added and gets the raw response
        // first.
        builder.addInterceptor(createAuthInterceptor());
        // DownloadProgressInterceptor receives the message entity and the download callback, so
        // progress is reported for that particular message.
        builder.addInterceptor(interceptor);
        builder.retryOnConnectionFailure(true);
        builder.dns(dns);
        OkHttpClient okHttpClient = builder.build();

        Retrofit retrofit = new Retrofit.Builder()

                .baseUrl(Util.getRestApiUrl())
                .addConverterFactory(createGsonConverterFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(okHttpClient)
                .build();

        // Normally the stored filename is requested. Audio messages override it with the share key
        // plus ".m4a". For example, key "k1" becomes "k1.m4a".
        String fileName = fileShareEntity.getStorageFilename();

        if (fileShareEntity.isAudioMessage()) {

            fileName = fileShareEntity.key + ".m4a";
        }

        ChatsService chatsService = retrofit.create(ChatsService.class);
        DownloadShareRequestData data = new DownloadShareRequestData(localNumber, messageEntity.chatId,
                fileShareEntity.fileShareId, fileShareEntity.key, fileName);

        // The share id is passed both as a string argument to the endpoint and inside the request
        // body.
        Call<ResponseBody> call = chatsService.downloadShare(String.valueOf(fileShareEntity.fileShareId), data);

        // Make synchronous call

        return call.execute();
    }

    /**
     * Builds a send request from the chat id, the numbers, the plain text, the message id and the
     * pending message id. It returns the call without sending it.
     */
    @NonNull
    @Override
    public Call<SendMessageResponseData> sendMessage(Long chatId, String localNumber,
                                                     String ownerNumber, String plainText, Long messageId,

                                                     String pendingMessageId) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        SendMessageRequestData data = new SendMessageRequestData(chatId, localNumber,
                ownerNumber, plainText, messageId, pendingMessageId);

        // A missing pending id only changes the log level to a warning. The request is sent with
        // the pending id exactly as given, including null or empty values.
        if (TextUtils.isEmpty(pendingMessageId)) {

            Console.warning("MESSAGING API :: SENDING :: Request :: Pending Id = none");

        } else {

            Console.log("MESSAGING API :: SENDING :: Request :: Pending Id = '" + pendingMessageId + "'");
        }

        return chatsService.sendMessage(data);
    }

    /**
     * This overload lets the request object pick its own page size. The logged limit shows
     * DEFAULT_PAGE_SIZE.
     */
    @NonNull
    @Override
    public Call<List<Message>> pageMessages(@Nullable String phoneNumber, @Nullable Long chatId, @Nullable Long lastMessageId) {

        Console.log("Restful :: Impl. :: Page messages (1) :: START");

        // This string appears only in the log message and is not passed to the request.
        String limitStr = String.valueOf(MessagePageRequestData.DEFAULT_PAGE_SIZE);

        String msg = "MESSAGING API :: PAGING :: ChatId = " + chatId +
                ", Last message = " + lastMessageId +
                ", Limit = " + limitStr;

        Console.log("%s PRE-START", msg);

        ChatsService chatsService = retrofit.create(ChatsService.class);
        // The three-argument constructor is used, so no limit is set here. The page starts after
        // lastMessageId in the given chat.
        MessagePageRequestData messagePageRequestData = new MessagePageRequestData(
                chatId, phoneNumber, lastMessageId);
        Call<List<Message>> ret = chatsService.pageMessages(messagePageRequestData);

        Console.log("%s CALL READY", msg);

        return ret;
    }

    /**
     * This overload accepts an explicit page size and replaces missing or zero values with
     * DEFAULT_PAGE_SIZE.
     */
    @NonNull
    @Override
    public Call<List<Message>> pageMessages(@Nullable String phoneNumber, @Nullable Long chatId,
                                            @Nullable Long lastMessageId, @Nullable Integer limit) {

        Console.log("Restful :: Impl. :: Page messages (2) :: START");

        // This is computed before the limit is normalized below. A null limit is therefore logged
        // as "null", even though the request then uses the default.
        String limitStr = String.valueOf(limit);

        String msg = "MESSAGING API :: PAGING :: ChatId = " + chatId +
                ", Last message = " + lastMessageId +
                ", Limit = " + limitStr;

        Console.log("%s PRE-START", msg);

        // A null limit is first turned into 0 so the next check can handle both cases. For
        // example, null becomes 0 and then DEFAULT_PAGE_SIZE, while 20 stays 20.
        if (limit == null) {

            limit = 0;
        }

        // Only exactly 0 falls back to the default page size. Any other value, including a
        // negative one, is passed through unchanged.
        if (limit == 0) {

            limit = MessagePageRequestData.DEFAULT_PAGE_SIZE;
        }

        ChatsService chatsService = retrofit.create(ChatsService.class);
        // The four-argument constructor carries the normalized limit along with the chat id, phone
        // number and last message id.
        MessagePageRequestData messagePageRequestData = new MessagePageRequestData(
                chatId, phoneNumber, lastMessageId, limit);
        Call<List<Message>> ret = chatsService.pageMessages(messagePageRequestData);

        Console.log("%s CALL READY", msg);

        return ret;
    }

    @NonNull
    @Override
    public Call<ResponseData> addContact(String phoneNumber, String owner, String caption) {

        ContactsService contactsService =
                retrofit.create(ContactsService.class);

        // The request constructor takes the owner before the phone number, which is the reverse of
        // this method's parameter order.
        return contactsService.add(new ContactAddRequestData(owner, phoneNumber, caption));
    }

    @NonNull
    @Override
    public Observable<Response<List<Account>>> searchAccounts(String localNumber, String sip) {

        AccountsService accountsService = retrofit.create(AccountsService.class);

        // The request constructor takes the searched sip first and the local number second. The
        // List<Account> result is parsed by AccountListDeserializer.
        AccountsSearchRequestData data = new AccountsSearchRequestData(sip, localNumber);
        return accountsService.search(data);
    }

    @NonNull
    @Override
    public Call<ResponseData> logoutDevices(String phoneNumber, String sessionId, boolean resetPassword) {

        AuthenticationService authenticationService =
                retrofit.create(AuthenticationService.class);

        // Sends the phone number, the current session id and whether to reset the password in one
        // request.
        LogoutDevicesRequestData requestData = new LogoutDevicesRequestData(
                phoneNumber, sessionId, resetPassword);

        return authenticationService.logoutDevices(requestData);
    }

    /**
     * Both the mobile number and the session id are required. The returned call fetches one
     * PolledData snapshot each time it is executed.
     */
    @NonNull
    @Override
    public Call<PolledData> poll(@NonNull String mobileNumber, @NonNull String sessionId) {

        PollingService pollingService = retrofit.create(PollingService.class);

        return pollingService.poll(new PollingRequestData(mobileNumber, sessionId));
    }

    /**
     * Passes the mobile number, contact, caption and response string unchanged in one request.
     */
    @NonNull
    @Override
    public Call<ResponseData> respondContact(String mobileNumber, String contact, String caption, String response) {

        ContactsService contactsService = retrofit.create(ContactsService.class);

        return contactsService.respond(new ContactRequestResponseData(mobileNumber, contact, caption, response));
    }

    /**
     * Resolves host names through the system resolver and logs the result.
     */
    private final Dns dns = hostname -> {

        // Any UnknownHostException from the system resolver propagates unchanged to OkHttp. Every
        // client in this class, including the upload and download clients, resolves hosts through
        // this lambda.
        List<InetAddress> lookup = Dns.SYSTEM.lookup(hostname);

        Console.log("Lookup DNS: %s", lookup);

        return lookup;
    };

    /**
     * Sends the owner and message id as a read receipt. Unlike most methods here, it carries no
     * NonNull annotation on its result.
     */
    @Override
    public Call<ResponseData> markMessageAsRead(String owner, Long id) {

        ChatsService chatsService = retrofit.create(ChatsService.class);

        return chatsService.markAsRead(new ReadMessageRequestData(owner, id));
    }

    /**
     * Builds the shared client used by every ordinary call. The order in which interceptors are
     * added decides what each one sees.
     */
    private Retrofit createRetrofit(boolean logging) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The logging interceptor is added before the auth interceptor. It therefore logs each
        // request before the Authorization and Accept headers are added.
        if (logging) {

            builder.addInterceptor(createLoggingInterceptor());
        }

        // As a network interceptor, this runs on each request as it goes over the connection,
        // after the application interceptors. It sets Accept-Encoding to gzip on every request,
        // including redirects and retries.
        builder.addNetworkInterceptor(chain -> {
            Request originalRequest = chain.request();
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Accept-Encoding", "gzip")
                    .build();
            return chain.proceed(compressedRequest);
        });

        // The pool keeps up to 5 idle connections and closes each one after it has been idle for 5
        // minutes.
        builder.connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES));

        // This adds the auth headers to every request on the shared client. The upload and
        // download clients add their own copy.
        builder.addInterceptor(createAuthInterceptor());

        // Connecting must finish within 10 seconds, and each read or write may wait up to 60
        // seconds. Large file transfers therefore use separate clients.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);

        // With this enabled, OkHttp may retry a request on another route after certain connection
        // failures.
        builder.retryOnConnectionFailure(true);

        builder.dns(dns);

        OkHttpClient okHttpClient = builder.build();

        // The base URL is read once here. Changes to Util.getRestApiUrl after startup affect only
        // the upload and download clients, which read it on each call.
        return new Retrofit.Builder()

                .baseUrl(Util.getRestApiUrl())
                .addConverterFactory(createGsonConverterFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * The BODY level logs request and response lines, headers and bodies for every call on the
     * shared client.
     */
    private Interceptor createLoggingInterceptor() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        return logging;
    }

    /**
     * Builds the JSON converter shared by every Retrofit instance in this class. Each call creates
     * a new GsonBuilder and Gson, so instances are not shared.
     */
    private GsonConverterFactory createGsonConverterFactory() {

        GsonBuilder gsonBuilder = new GsonBuilder();

        // The anonymous TypeToken subclass captures the full generic type. Gson applies this
        // deserializer only where the declared type is exactly List<Contact>.
        gsonBuilder.registerTypeAdapter(

                new TypeToken<List<Contact>>() {
                }.getType(),
                new ContactListDeserializer()
        );

        gsonBuilder.registerTypeAdapter(

                new TypeToken<List<Account>>() {
                }.getType(),
                new AccountListDeserializer()
        );

        gsonBuilder.registerTypeAdapter(

                new TypeToken<List<Chat>>() {
                }.getType(),
                new ChatListDeserializer()
        );

        gsonBuilder.registerTypeAdapter(

                new TypeToken<List<Message>>() {
                }.getType(),
                new MessageListDeserializer()
        );

        // Date fields in responses are read, and any Dates in request bodies are written, through
        // DateTypeAdapter rather than Gson's default date handling.
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());

        return GsonConverterFactory.create(gsonBuilder.create());
    }

    /**
     * Returns a new interceptor instance on each call. The shared client and each upload or
     * download client get their own, all with the same behavior.
     */
    private Interceptor createAuthInterceptor() {

        return chain -> {

            // The Basic credential is built on every request from a fixed string. NO_WRAP keeps
            // the Base64 output on one line, because a line break would break the header value.
            String auth = "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);

            Request original = chain.request();
            // The header calls replace any Authorization or Accept header the request already had.
            // The method and body are carried over unchanged.
            Request authorised = original.newBuilder()

                    .header("Authorization", auth)
                    .header("Accept", "application/json; charset=utf-8")
                    .method(original.method(), original.body())
                    .build();

            // The modified request continues down the chain, so later interceptors and the server
            // see the added headers.
            return chain.proceed(authorised);
        };
    }
}
