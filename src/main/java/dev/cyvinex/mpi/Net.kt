package dev.cyvinex.mpi

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The backend's base URL; the system property mpi.apiBaseUrl points it at another server. */
fun apiBaseUrl(): String = System.getProperty("mpi.apiBaseUrl") ?: BuildConfig.API_BASE_URL

/** Sends `Authorization: Bearer <token>` whenever the provider gives a token. */
fun buildOkHttp(tokenProvider: () -> String?): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
        val token = tokenProvider()
        val request = chain.request()
        chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
    }
    .build()

fun buildRetrofit(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(client)
    .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
    .build()

/** The backend redirects here with `token` and `email` query parameters once Google signs the user in. */
const val AUTH_CALLBACK = "dev.cyvinex.mpi://auth"

fun startGoogleBrowserLogin(ctx: Context) {
    val url = apiBaseUrl().toHttpUrl().newBuilder()
        .addPathSegments("api/auth/google")
        .addQueryParameter("redirect_uri", AUTH_CALLBACK)
        .build()
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
}
