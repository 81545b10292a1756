package ru.torreza.blackgroup.greeenway.data

import android.content.Context
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import ru.torreza.blackgroup.greeenway.core.device.DeviceInfoProvider
import ru.torreza.blackgroup.greeenway.core.epl.EplStore
import ru.torreza.blackgroup.greeenway.core.geo.GeoPointQueue
import ru.torreza.blackgroup.greeenway.core.realtime.RealtimeClient
import ru.torreza.blackgroup.greeenway.core.storage.OfflineCache
import ru.torreza.blackgroup.greeenway.core.storage.ProfileCache
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage
import ru.torreza.blackgroup.greeenway.core.upload.ExamUploadManager
import ru.torreza.blackgroup.greeenway.data.remote.MobileApi
import ru.torreza.blackgroup.greeenway.data.remote.NetworkModule
import ru.torreza.blackgroup.greeenway.data.remote.dadata.DadataModule
import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * The data layer wired as the app's Hilt graph wires it: the same @Provides functions of
 * NetworkModule and DadataModule, the same @Inject constructors. [observer] sees every request the
 * API client sends after its own interceptors (the network module's client is extended, not replaced).
 */
class DataGraph(val context: Context, observer: Interceptor? = null) {
    val json: Json = NetworkModule.provideJson()
    val tokenStorage = SecureTokenStorage(context)
    val client: OkHttpClient = NetworkModule.provideOkHttpClient(tokenStorage, json).let { base ->
        observer?.let { base.newBuilder().addNetworkInterceptor(it).build() } ?: base
    }
    val api: MobileApi = NetworkModule.provideMobileApi(client, json)
    val eplStore = EplStore(context, api)
    val repository = AuthRepository(
        context,
        api,
        tokenStorage,
        ProfileCache(context, json),
        OfflineCache(context, json),
        eplStore,
        DeviceInfoProvider(context),
        GeoPointQueue(context),
    )
    val addressRepository by lazy { AddressRepository(DadataModule.provideDadataApi(json)) }
    val realtimeClient by lazy { RealtimeClient(repository, NetworkModule.provideSseOkHttpClient(), json) }
    val uploadManager by lazy { ExamUploadManager(repository) }
}
