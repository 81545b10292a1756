/*
 * Provides the DaData API as a singleton with its own OkHttpClient and Retrofit, separate from the
 * mobile API. Its requests carry no bearer token and get no refresh handling. It shares only the
 * app's Json for conversion.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dadata

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.torreza.blackgroup.greeenway.BuildConfig
import ru.torreza.blackgroup.greeenway.core.secrets.AppSecrets

/** Клиент DaData: свой Retrofit на BuildConfig.DADATA_BASE_URL с ключом `Authorization: Token`. */
@Module
@InstallIn(SingletonComponent::class)
object DadataModule {

    @Provides
    @Singleton
    fun provideDadataApi(json: Json): DadataApi {
        // Timeouts are shorter than the mobile API's: 10 seconds to connect and 15 to read.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                // The key is read per request; without one AddressRepository makes no call.
                AppSecrets.dadataKey?.let { request.header("Authorization", "Token $it") }
                // header() replaces any existing value, so every call goes out with JSON
                // Content-Type and Accept regardless of what the request set.
                chain.proceed(request.build())
            }
            .build()
        // The base URL is normalised to a single trailing slash, the same way as the mobile API.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.DADATA_BASE_URL.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(DadataApi::class.java)
    }
}
