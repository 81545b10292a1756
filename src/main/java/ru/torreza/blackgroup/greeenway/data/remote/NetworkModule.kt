/*
 * Builds the app's network singletons for Hilt. The shared Json drives the Retrofit converter for
 * both the mobile API and the refresh client. The main OkHttpClient adds bearer tokens and 401
 * refresh, and the image loader reuses it. The realtime client is separate and has no read
 * timeout.
 */
package ru.torreza.blackgroup.greeenway.data.remote

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.torreza.blackgroup.greeenway.BuildConfig
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage

/** Сеть приложения: JSON, клиенты OkHttp, Retrofit мобильного API и загрузчик картинок. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Unknown keys are skipped and invalid inputs fall back to property defaults where
        // allowed. Null properties are left out when encoding, and default values are still
        // written.
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    /** Клиент мобильного API: Bearer access-токен и одно обновление сессии на 401. */
    @Provides
    @Singleton
    fun provideOkHttpClient(tokenStorage: SecureTokenStorage, json: Json): OkHttpClient {
        // The refresh goes through its own client without the authenticator, so a 401 on refresh
        // cannot recurse.
        val refreshApi = mobileApi(baseClient().build(), json)
        return baseClient()
            .addInterceptor(BearerInterceptor(tokenStorage))
            .authenticator(TokenAuthenticator(tokenStorage, refreshApi))
            .build()
    }

    /** Клиент потока realtime: без таймаута чтения, авторизация — тикетом в адресе. */
    @Provides
    @Singleton
    @Named("sse")
    fun provideSseOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideMobileApi(client: OkHttpClient, json: Json): MobileApi = mobileApi(client, json)

    /**
     * The image loader shares the authenticated client, so image requests get the bearer token and
     * the same one-time refresh on 401.
     */
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context, client: OkHttpClient): coil.ImageLoader =
        coil.ImageLoader.Builder(context).okHttpClient(client).build()

    /**
     * Returns a fresh builder on each call, so the refresh client and the main client share
     * timeouts but no interceptors.
     */
    private fun baseClient() = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
        // Exam videos are up to 280 MiB.
        .writeTimeout(WRITE_TIMEOUT_S, TimeUnit.SECONDS)

    /**
     * Trailing slashes are trimmed and exactly one is added, as Retrofit requires a base URL
     * ending in a slash; for example, "api//" becomes "api/".
     */
    private fun mobileApi(client: OkHttpClient, json: Json): MobileApi = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(MobileApi::class.java)

    private const val CONNECT_TIMEOUT_S = 15L
    private const val READ_TIMEOUT_S = 60L
    private const val WRITE_TIMEOUT_S = 300L
}
