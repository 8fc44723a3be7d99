/*
 * Declares two Retrofit POST calls, to register and data, each answered by a Result.
 */
package eu.telnotor.chronortracking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiInterface {
    @POST("register")
    fun registerDevice(@Body deviceData: DeviceData): Call<Result>

    @POST("data")
    fun sendData(@Body data: CrashData): Call<Result>
}
