/*
 * Holds a call's outcome with nullable parts, so the accessors give -1, false or null when no
 * response exists.
 */
package com.dalrovia.commons.retrofit

import okhttp3.Headers
import okhttp3.ResponseBody
import retrofit2.Response

class ResponseWrapper<T>(

    var response: Response<T>? = null,
    var body: T? = null,
    var errorBody: ResponseBody? = null
) {

    fun code() = response?.code() ?: -1

    fun isSuccessful() = response?.isSuccessful == true

    fun headers(): Headers? = response?.headers()
}
