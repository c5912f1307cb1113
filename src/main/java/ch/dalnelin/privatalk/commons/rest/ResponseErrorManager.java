/*
 * Maps a Retrofit Response to an RxJava Observable that either fails with a typed exception or
 * emits the body once.
 */
package ch.dalnelin.privatalk.commons.rest;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.exception.BadRequestException;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.rest.exception.ServerException;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Response;

public abstract class ResponseErrorManager<RESPONSE_TYPE> {

    /**
     * Status checks come before the body check, so a 400 with a body still fails with
     * BadRequestException. 401 and 404 give the same ForbiddenAccessException as 403. A 204 with
     * no body gives ServerException, and a 200 with a body emits it.
     */
    @NonNull
    public Observable<RESPONSE_TYPE> checkResponseCodeForError (Response<RESPONSE_TYPE> response) {

        int code = response.code();

        if (code == 500){

            return Observable.error(new ServerException());

        } else if (code == 403 || code == 401 || code == 404){

            return Observable.error(new ForbiddenAccessException());

        } else if (code == 400){

            return Observable.error(new BadRequestException());

        } else if (response.body() == null) {

            return Observable.error(new ServerException());

        } else {

            // Every other code that carries a body emits the body as a value.
            return Observable.just(response.body());
        }
    }
}
