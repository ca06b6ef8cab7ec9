/*
 * Retrofit interface that fetches any file from a full URL given at call time, returning the raw
 * body.
 */
package ru.mimenix.absolute.coble.layer.data.param

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

internal interface ConfigurationWebService {

    @GET
    fun getConfiguration(@Url fileUrl: String): Call<ResponseBody>
}
