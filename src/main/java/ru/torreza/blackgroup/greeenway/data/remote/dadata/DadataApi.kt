/*
 * Declares Retrofit POST endpoints for address suggestion and geolocation that share one response
 * type.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dadata

import retrofit2.http.Body
import retrofit2.http.POST

interface DadataApi {

    /**
     * Both paths are relative and resolve against the Retrofit base URL.
     */
    @POST("suggest/address")
    suspend fun suggestAddress(@Body body: DadataSuggestRequest): DadataResponse

    @POST("geolocate/address")
    suspend fun geolocateAddress(@Body body: DadataGeolocateRequest): DadataResponse
}
