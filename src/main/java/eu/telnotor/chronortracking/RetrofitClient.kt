package eu.telnotor.chronortracking

import android.os.Handler
import android.os.Looper

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // The server address is a setting; by default it is the server stand-in on this machine.
    const val BASE_URL_PROPERTY = "chronortracking.server"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    private var retrofit: Retrofit? = null

    fun getInstance(): Retrofit {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
        // A changed setting gets a new client.
        if (retrofit?.baseUrl()?.toString() != baseUrl) {
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread as on a device.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
        }
        return retrofit!!
    }
}
