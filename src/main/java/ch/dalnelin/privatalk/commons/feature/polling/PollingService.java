/*
 * Retrofit endpoint that posts a polling request body to the base path and returns a Call yielding
 * PolledData.
 */
package ch.dalnelin.privatalk.commons.feature.polling;

import ch.dalnelin.privatalk.commons.data.PolledData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PollingService {

    @POST("/")
    Call<PolledData> poll(@Body PollingRequestData pollingRequestData);
}
