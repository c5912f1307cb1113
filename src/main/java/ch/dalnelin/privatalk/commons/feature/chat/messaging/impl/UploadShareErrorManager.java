/*
 * Turns a Retrofit upload-share response into an Observable. Each listed HTTP code becomes an
 * error carrying a matching exception. Any other code emits the body, or a ServerException when
 * the body is null.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.impl;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.rest.ResponseErrorManager;
import ch.dalnelin.privatalk.commons.rest.exception.BadRequestException;
import ch.dalnelin.privatalk.commons.rest.exception.ChatDeletedException;
import ch.dalnelin.privatalk.commons.rest.exception.FileSizeTooLargeException;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.rest.exception.OneOrMoreContactsBlocked;
import ch.dalnelin.privatalk.commons.rest.exception.ServerException;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Response;

public class UploadShareErrorManager extends ResponseErrorManager<UploadShareResponseData> {

    @Override
    public @NonNull
    Observable<UploadShareResponseData> checkResponseCodeForError(Response<UploadShareResponseData> retrofitResponse) {

        int code = retrofitResponse.code();
        // Every case returns, so no group falls through into the next; 401, 403 and 404 all yield
        // ForbiddenAccessException.
        switch (code){

            case 400: {
                return Observable.error(new BadRequestException());
            }
            case 401:
            case 403:
            case 404: {
                return Observable.error(new ForbiddenAccessException());
            }
            // Here 402, 407 and 411 stand for blocked contacts, an oversized file and a deleted
            // chat, as the exception types show.
            case 402: {
                return Observable.error(new OneOrMoreContactsBlocked());
            }
            case 407: {
                return Observable.error(new FileSizeTooLargeException());
            }
            case 411: {
                return Observable.error(new ChatDeletedException());
            }
            case 500: {
                return Observable.error(new ServerException());
            }
            default: {
                // Retrofit's body() is null for non-2xx responses, so an unlisted error code
                // or an empty body is reported as a ServerException.
                UploadShareResponseData body = retrofitResponse.body();
                if (body == null) {
                    return Observable.error(new ServerException());
                }
                // For example, a 200 with a body emits that body once and then completes.
                return Observable.just(body);
            }
        }
    }
}
