/*
 * Interceptor for OkHttp that swaps a response body for one that reports download progress for a
 * given message. Only requests that carry a non-empty FileShareId header are wrapped; all other
 * responses keep their original body.
 */
package ch.dalnelin.privatalk.commons.rest.transfer;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadProgressInterceptor implements Interceptor {

    private final MessageEntity messageEntity;
    private final MessageDownloadCallback callback;

    public DownloadProgressInterceptor(MessageEntity messageEntity,
                                       MessageDownloadCallback callback) {
        this.callback = callback;
        this.messageEntity = messageEntity;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        okhttp3.Response.Builder builder = originalResponse.newBuilder();

        // The header is read from the request that produced the response, not from the response
        // headers.
        String headerId = originalResponse.request().header("FileShareId");

        if (headerId != null && !headerId.isEmpty()) {

            builder.body(new DownloadProgressResponseBody(originalResponse.body(), messageEntity, callback));
        } else {

            // The body is set again unchanged, so building yields an equivalent response.
            builder.body(originalResponse.body());
        }

        return builder.build();
    }
}
