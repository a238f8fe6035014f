/*
 * Retrofit declarations of the two Google Maps web calls: each suspend method sends a GET with its
 * arguments as query parameters, and the JSON reply is read into the small classes below, which
 * keep only the fields read from it.
 */
package com.mivivel.deadwatchrunz

import com.squareup.moshi.Json
import retrofit2.http.GET
import retrofit2.http.Query

/** Google's Directions API: only what SmartRouteService reads. */
interface DirectionsApiService {
    @GET("maps/api/directions/json")
    suspend fun getWalkingRoute(
        @Query("origin") origin: String,
        @Query("destination") destination: String,
        @Query("mode") mode: String,
        @Query("key") apiKey: String,
    ): DirectionsResponse
}

/** Google's Elevation API: only what SmartRouteService reads. */
interface ElevationApiService {
    @GET("maps/api/elevation/json")
    suspend fun getElevations(
        @Query("locations") locations: String,
        @Query("key") apiKey: String,
    ): ElevationResponse
}

data class DirectionsResponse(val routes: List<DirectionsRoute> = emptyList())

data class DirectionsRoute(@Json(name = "overview_polyline") val overviewPolyline: OverviewPolyline?)

data class OverviewPolyline(val points: String)

data class ElevationResponse(val results: List<ElevationResult> = emptyList())

data class ElevationResult(val elevation: Double)
