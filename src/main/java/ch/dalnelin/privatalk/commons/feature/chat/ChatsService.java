/*
 * Retrofit interface for the chat backend. Every method posts to the root path "/", so only the
 * request body, plus a FileShareId header on share transfers, tells operations apart, and each
 * operation has its own request class. Most methods return a Call, which can be executed
 * synchronously or enqueued. uploadAudioShare alone returns an RxJava Observable. The Chat and
 * Message values returned here are the types that ChatsManagement accepts in put and putMessages.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.feature.chat.data.AliasChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatRequestData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.ExtendChatRequestData;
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
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;

public interface ChatsService {

    @POST("/")
    Call<ResponseData> alias(@Body AliasChatRequestData data);

    /**
     * The three create variants, for regular, mail and SMS chats, each pair their own request and
     * response classes.
     */
    @POST("/")
    Call<CreateChatResponseData> create(@Body CreateChatRequestData data);

    @POST("/")
    Call<CreateMailChatResponseData> createMail(@Body CreateMailChatRequestData data);

    @POST("/")
    Call<CreateSMSChatResponseData> createSMS(@Body CreateSMSChatRequestData data);

    /**
     * delete, deleteAll, deleteMessage, extend, markAsRead, alias and removeUserFromChat all
     * return the generic ResponseData rather than a dedicated response type.
     */
    @POST("/")
    Call<ResponseData> delete(@Body DeleteChatRequestData data);

    @POST("/")
    Call<ResponseData> deleteAll(@Body DeleteAllChatsRequestData data);

    @POST("/")
    Call<ResponseData> deleteMessage(@Body DeleteMessageRequestData data);

    /**
     * Returns one Chat, while list returns all chats as a List of Chat.
     */
    @POST("/")
    Call<Chat> details(@Body ChatDetailsRequestData data);

    @POST("/")
    @Streaming
    Call<ResponseBody> downloadShare(

            @Header("FileShareId") String id, @Body DownloadShareRequestData data);

    @POST("/")
    Call<ResponseData> extend(@Body ExtendChatRequestData data);

    @POST("/")
    Call<List<Chat>> list(@Body ChatListRequestData data);

    /**
     * Regions come back as a plain list from their own request type.
     */
    @POST("/")
    Call<List<Region>> listRegions(@Body RegionListRequestData data);

    @POST("/")
    Call<ResponseData> markAsRead(@Body ReadMessageRequestData data);

    /**
     * messages and pageMessages both return raw Message lists; only the request type differs.
     */
    @POST("/")
    Call<List<Message>> messages(@Body MessageListRequestData data);

    @POST("/")
    Call<List<Message>> pageMessages(@Body MessagePageRequestData data);

    @POST("/")
    Call<ResponseData> removeUserFromChat(@Body RemoveUserFromChatRequestData data);

    @POST("/")
    Call<SendMessageResponseData> sendMessage(@Body SendMessageRequestData data);

    /**
     * Multipart upload: JSON metadata goes in the "json" part, and the file is a part that carries
     * its own name. It returns an Observable of the full Response, so the status code and headers stay
     * available.
     */
    @Multipart
    @POST("/")
    Observable<Response<UploadShareResponseData>> uploadAudioShare(

            @Header("FileShareId") String id,

            @Part("json") RequestBody data,

            @Part MultipartBody.Part file);

    /**
     * Same multipart layout as uploadAudioShare but returns a Call of the body alone, the type
     * that MessageSentCallback.onMessageUploadReady receives, so a caller can pass the Call along.
     */
    @Multipart
    @POST("/")
    Call<UploadShareResponseData> uploadShare(
            @Header("FileShareId") String id,
            @Part("json") RequestBody data,
            @Part MultipartBody.Part file);
}
