/*
 * Retrofit interface for account, profile photo, history and push-token calls. Every method POSTs
 * to the same root path, so only the request body tells one operation from another. The Observable
 * methods wrap bodies in Response so callers can check the HTTP status before using the payload.
 * The two push-token methods return a Call that the caller must execute or enqueue.
 */
package ch.dalnelin.privatalk.commons.feature.profile;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.feature.home.data.DeregisterPushNotificationTokenRequest;
import ch.dalnelin.privatalk.commons.feature.login.data.RegisterFCMTokenRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.AccountUpdateRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.AccountsSearchRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.ClearAllHistoryRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.ProfilePhotoOperationRequestData;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AccountsService {

    /**
     * The "json" part carries the serialized request data as a RequestBody, and the unnamed part
     * is the photo, which must be a MultipartBody.Part that carries its own form name.
     */
    @Multipart
    @POST("/")
    Observable<Response<UploadProfilePhotoResponseData>> uploadProfilePhoto(
            @Part("json") RequestBody data, @Part MultipartBody.Part profilePhoto);

    /**
     * Expects ProfilePhotoOperationRequestData built with reset set to true; with false, the body
     * names the upload action instead.
     */
    @POST("/")
    Observable<Response<ResponseData>> resetProfilePhoto(@Body ProfilePhotoOperationRequestData data);

    @POST("/")
    Observable<Response<ResponseData>> update(@Body AccountUpdateRequestData data);

    @POST("/")
    Observable<Response<ResponseData>> clearAllHistory(@Body ClearAllHistoryRequestData data);

    @POST("/")
    Observable<Response<List<Account>>> search(@Body AccountsSearchRequestData data);

    @POST("/")
    Call<ResponseData> registerPushNotificationToken(@Body RegisterFCMTokenRequestData data);

    @POST("/")
    Call<ResponseData> deregisterPushNotificationToken(@Body DeregisterPushNotificationTokenRequest data);

}
