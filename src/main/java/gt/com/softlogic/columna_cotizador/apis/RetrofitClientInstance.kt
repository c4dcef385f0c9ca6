package gt.com.softlogic.columna_cotizador.apis

import android.os.Handler
import android.os.Looper

import gt.com.softlogic.columna_cotizador.global.Constants
import gt.com.softlogic.columna_cotizador.global.getToken

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One client for the quotes API; each request carries the token stored at that moment, and
 * callbacks run on the main thread because they touch views.
 */
object RetrofitClientInstance {

    /**
     * Built on first use and kept for the process. The token is not captured here: the interceptor
     * reads it on every request, so a later sign-in applies to the next call.
     */
    private val api: MyAPI by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer ${getToken()}")
                    .header("Accept", "application/json")
                    .build()
            )
        }.build()
        // Every enqueue callback is posted to the main looper, so response handlers may touch
        // views.
        Retrofit.Builder()
            .baseUrl(Constants.API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(MyAPI::class.java)
    }

    fun getInstance(): MyAPI = api
}
