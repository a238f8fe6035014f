package com.mivivel.deadwatchrunz

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

fun provideSmartRouteService(): SmartRouteService {
    // KotlinJsonAdapterFactory lets Moshi build response objects from Kotlin classes by
    // reflection.
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Single Retrofit serves both the Directions API and the Elevation API
    val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("maps.base.url", "https://maps.googleapis.com/"))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    // Both services share one base URL and converter. Each call to this function builds a new
    // client.
    val directionsApi = retrofit.create(DirectionsApiService::class.java)
    val elevationApi = retrofit.create(ElevationApiService::class.java)

    return SmartRouteService(directionsApi, elevationApi)
}
