package ch.dalnelin.privatalk.commons.rest;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.exception.BadRequestException;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.rest.exception.ServerException;

import io.reactivex.rxjava3.core.I_2;

import retrofit2.Response;

/**
 * Maps status to errors: 500 server, 401, 403 and 404 forbidden, 400 bad request.
 */
public abstract class ResponseErrorManager<RESPONSE_TYPE> {

    @NonNull
    public I_2<RESPONSE_TYPE> checkResponseCodeForError (Response<RESPONSE_TYPE> response) {

        int code = response.code();

        if (code == 500){

            return I_2.error(new ServerException());

        } else if (code == 403 || code == 401 || code == 404){

            return I_2.error(new ForbiddenAccessException());

        } else if (code == 400){

            return I_2.error(new BadRequestException());

        } else {

            // Every other code, including other 4xx and 5xx, emits the body as a value.
            return I_2.just(response.body());
        }
    }
}
