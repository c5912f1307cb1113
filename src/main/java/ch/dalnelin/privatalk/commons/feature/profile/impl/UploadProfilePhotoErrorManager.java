/*
 * Converts an HTTP response from a profile photo upload into an Observable. Chosen status codes
 * become specific exception types, delivered as stream errors rather than thrown. Every other
 * response yields its body as a single item.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.ResponseErrorManager;
import ch.dalnelin.privatalk.commons.rest.exception.BadRequestException;
import ch.dalnelin.privatalk.commons.rest.exception.FileSizeTooLargeException;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.rest.exception.NotAnImageException;
import ch.dalnelin.privatalk.commons.rest.exception.ServerException;
import ch.dalnelin.privatalk.commons.rest.exception.UnsupportedImageTypeException;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Response;

public class UploadProfilePhotoErrorManager extends ResponseErrorManager<UploadProfilePhotoResponseData> {

    @Override
    @NonNull
    public Observable<UploadProfilePhotoResponseData> checkResponseCodeForError(
            Response<UploadProfilePhotoResponseData> response) {

        // Codes are matched exactly. For example, 401, 403 and 404 share one branch and all give
        // ForbiddenAccessException, while 402 has no case and falls through to the body check
        // below.
        switch (response.code()) {
            case 400: {

                return Observable.error(new BadRequestException());
            }
            case 401:
            case 403:
            case 404: {

                return Observable.error(new ForbiddenAccessException());
            }
            // The numbers 405, 406 and 407 each map to an image-related exception; the mapping
            // goes by number alone, apart from what these codes mean in standard HTTP.
            case 405: {

                return Observable.error(new NotAnImageException());
            }
            case 406: {

                return Observable.error(new UnsupportedImageTypeException());
            }
            case 407: {

                return Observable.error(new FileSizeTooLargeException());
            }
            // The code 408 shares a branch with 500, so both give ServerException. Unlisted 5xx
            // codes, such as 503, reach the body check instead.
            case 408:
            case 500: {

                return Observable.error(new ServerException());
            }
        }

        // Any code not listed above, including every 2xx, passes the body through unchanged. A
        // missing body is reported as a ServerException.
        if (response.body() == null) {

            return Observable.error(new ServerException());
        }

        return Observable.just(response.body());
    }
}
