/*
 * A request body that streams a file in chunks and reports the running byte count to an upload
 * callback for one message. The media type is looked up once in the constructor from the file's
 * extension, and an unknown type falls back to "application/unknown".
 */
package ch.dalnelin.privatalk.commons.rest.transfer;

import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class UploadProgressRequestBody extends RequestBody {

    private final String mediaType;
    private final MessageEntity entity;
    private final MessageSentCallback callback;
    private final File file;

    public UploadProgressRequestBody(MessageEntity entity,

                                     MessageSentCallback callback,

                                     File file)

            throws IllegalArgumentException {

        this.file = file;
        this.entity = entity;
        this.callback = callback;

        // An entity with a null or zero id is rejected, so every progress report refers to a
        // message that has an id.
        Long id = entity.getId();

        if (id == null || id.longValue() == 0) {

            throw new IllegalArgumentException("Invalid message id");
        }

        // The extension is taken from the absolute path as if it were a URL; a path without an
        // extension leaves the type null and triggers the fallback.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

        String type = null;

        if (extension != null) {

            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        mediaType = type == null ? "application/unknown" : type;
    }

    @Override
    public MediaType contentType() {

        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {

        // The total is local, so if writeTo is called again it counts from zero.
        long total = 0;
        byte[] byteArray = new byte[8192]; // Buffer for file chunks.
        int b;

        // try-with-resources closes the file even when writing to the sink throws.
        try (FileInputStream in = new FileInputStream(file)) {

            while ((b = in.read(byteArray)) != -1) {

                sink.write(byteArray, 0, b);

                total += b;
                // Reported after every chunk: a 20000-byte file read in full buffers reports 8192,
                // 16384 and then 20000.
                callback.onUploadProgress(entity, total);
            }
        }
    }
}
