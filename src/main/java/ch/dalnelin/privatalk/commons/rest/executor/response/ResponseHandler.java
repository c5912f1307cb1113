/*
 * Turns the status code of a Retrofit response into a broadcast Intent so that other components
 * can react to server outcomes. 200 and 201 both broadcast code 200, 500 also carries the error
 * body text, and 403 is broadcast only when the caller asks for it. A null response or any other
 * code sends nothing.
 */
package ch.dalnelin.privatalk.commons.rest.executor.response;

import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Response;

/**
 * Handles the response based on the Http response code:
 *
 * <ul>
 *     <li>200-OK</li>
 *     <li>201-CREATED</li>
 *     <li>403-FORBIDDEN</li>
 *     <li>500-INTERNAL SERVER ERROR</li>
 * </ul>
 */
public class ResponseHandler {

    /**
     * The context comes from the shared ContextProviderImpl, so it has to be set before any
     * response is handled.
     */
    public void handleResponse(Response<?> response, boolean sendForbidden) {

        if (response != null) {

            Context context = ContextProviderImpl.INSTANCE.getContext();

            Intent intent = new Intent(Const.ACTION_RESPONSE_CODE);

            switch (response.code()) {

                case HttpURLConnection.HTTP_OK:
                // Both success codes are folded into one value, so receivers only need to test for
                // 200.
                case HttpURLConnection.HTTP_CREATED: {

                    intent.putExtra(Const.EXTRA_RESPONSE_CODE, 200);

                    context.sendBroadcast(intent);
                    break;
                }

                case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                    intent.putExtra(Const.EXTRA_RESPONSE_CODE, 500);

                    // The text of the response's error body is attached as the data extra.
                    String json = null;

                    // Reading the error body consumes it. If the read fails, the warning is logged
                    // and the broadcast still goes out with a null data extra.
                    if (response.errorBody() != null) {

                        try {

                            json = response.errorBody().string();

                        } catch (IOException e) {

                            Console.warning(e);
                        }
                    }

                    intent.putExtra(Const.EXTRA_RESPONSE_DATA, json);

                    context.sendBroadcast(intent);
                    break;
                }

                case HttpURLConnection.HTTP_FORBIDDEN: {

                    // With sendForbidden false a 403 produces no broadcast at all, although the
                    // Intent has already been built.
                    if (sendForbidden) {

                        intent.putExtra(Const.EXTRA_RESPONSE_CODE, 403);

                        context.sendBroadcast(intent);
                    }

                    break;
                }
            }
        }
    }
}
