/*
 * Wraps a response body to report how many bytes have been downloaded for one message. Content
 * length and type come from the wrapped body. Reads go through a ForwardingSource that adds each
 * chunk to a running total and passes that total, together with the message entity, to the
 * download callback. The SerializedName annotations only affect Gson and do not change this
 * streaming behaviour.
 */
package ch.dalnelin.privatalk.commons.rest.transfer;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Source;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;

public class DownloadProgressResponseBody extends ResponseBody {

    @SerializedName("callback")
    private final MessageDownloadCallback callback;

    @SerializedName("responseBody")
    private ResponseBody responseBody;

    @SerializedName("bufferedSource")
    private BufferedSource bufferedSource;

    @SerializedName("messageEntity")
    private final MessageEntity messageEntity;

    public DownloadProgressResponseBody(ResponseBody responseBody,

                                        MessageEntity messageEntity,

                                        MessageDownloadCallback callback) {

        this.callback = callback;

        this.responseBody = responseBody;

        this.messageEntity = messageEntity;
    }

    @Override
    public long contentLength() {

        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {

        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {

        // Created lazily and reused, so repeated calls to source() share one buffer and one
        // running total instead of restarting the count.
        if (bufferedSource == null) {

            bufferedSource = Okio.buffer(source(responseBody.source()));
        }

        return bufferedSource;
    }

    private Source source(Source source) {

        return new ForwardingSource(source) {

            // Cumulative for the life of this source: reads of 8192 and then 4000 bytes report
            // 8192 and then 12192.
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                long bytesRead = super.read(sink, byteCount);

                // A result of -1 marks the end of the stream; it is not added, and no final
                // callback fires for it.
                if (bytesRead != -1) {

                    totalBytesRead += bytesRead;
                    callback.onDownloadProgress(
                            messageEntity, totalBytesRead);
                }

                return bytesRead;
            }
        };
    }
}
