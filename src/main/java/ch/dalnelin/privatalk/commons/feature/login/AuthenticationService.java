/*
 * Retrofit interface for login and logout. All three methods POST their body to the same path "/",
 * so they differ only in the request body type and the response they expect: login returns a User,
 * and both logout calls return ResponseData.
 */
package ch.dalnelin.privatalk.commons.feature.login;

import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.home.data.LogoutDevicesRequestData;
import ch.dalnelin.privatalk.commons.feature.home.data.LogoutRequestData;
import ch.dalnelin.privatalk.commons.feature.login.data.LoginRequestData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthenticationService {

    @POST("/")
    Call<User> login(@Body LoginRequestData loginRequestData);

    @POST("/")
    Call<ResponseData> logout(@Body LogoutRequestData logoutRequestData);

    @POST("/")
    Call<ResponseData> logoutDevices(@Body LogoutDevicesRequestData logoutDevicesData);
}
