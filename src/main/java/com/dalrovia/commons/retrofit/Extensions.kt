/*
 * Runs Retrofit calls synchronously and returns the outcome in a ResponseWrapper instead of
 * throwing, so callers check the wrapper rather than catching.
 */
package com.dalrovia.commons.retrofit

import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Any exception from closing is silently ignored.
 */
fun <T> Response<T>.close() {

    val title = "Response :: $this ::"

    try {

        val raw = raw()
        Console.log("$title Closing")
        raw.close()
        Console.log("$title Closed")

    } catch (exception: Exception) {

    }
}

fun <T> Call<T>.safeExecute(): ResponseWrapper<T> {

    var response: Response<T>? = null
    val data = ResponseWrapper<T>()

    try {

        Console.log("Retrofit executing")

        response = execute()

        Console.log("Retrofit executed")

        data.response = response

        data.body = response?.body()
        data.errorBody = response?.errorBody()

    } catch (exception: Throwable) {

        // The throwable is recorded and swallowed; the wrapper keeps only the fields set before
        // the failure.
        recordException(exception)

        // Null if execute threw, so closing happens only when a later step failed.
        response?.close()
    }

    return data
}
