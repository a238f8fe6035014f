/*
 * Builds a one-way walking route of a requested length around a start point. It picks one random
 * bearing, projects a destination at several scaled straight-line distances, and asks the
 * directions service for a walking route to each destination in turn. The first route whose
 * decoded polyline length reaches the target is cut at exactly that length. Elevations for the
 * trimmed points are then requested and summed into gain and loss. The distance and destination
 * formulas share one Earth radius, and provideSmartRouteService wires both API interfaces to one
 * Retrofit instance.
 */
package com.mivivel.deadwatchrunz

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Result of a successful route search; elevationsMeters is null when the elevation request fails,
 * returns nothing, or the route has more than 512 points, and gain and loss are then both zero.
 */
data class SmartRouteData(
    val points: List<LatLng>, // Decoded points
    val elevationsMeters: List<Double>?, // Array of elevation data in meters, matched to polyline points
    val elevationGainMeters: Double,
    val elevationLossMeters: Double
)

/**
 * Smart route generation aims to produce a single *one-way* route.
 *
 * Approach:
 * - Choose a random bearing.
 * - From the start point, create a destination point along that bearing at a scaled straight-line distance
 *   (several multipliers of the requested distance are tried in turn).
 * - Request Google walking directions start->destination.
 * - If the resulting polyline is too long, truncate it at the requested distance (no loop or closure).
 */
class SmartRouteService(private val directionsApi: DirectionsApiService, private val elevationApi: ElevationApiService) {

    /**
     * Returns null for a non-positive distance or when every multiplier fails or falls short of
     * the target. For 3 miles the target is 4828.032 m, and the first attempt projects a
     * destination about 4103.8 m away in a straight line.
     */
    suspend fun createOneWayRoute(start: LatLng, targetDistanceMiles: Double, apiKey: String): SmartRouteData? = withContext(Dispatchers.IO) {
        if (targetDistanceMiles <= 0.0) return@withContext null

        val startStr = "${start.latitude},${start.longitude}"

        val targetMeters = targetDistanceMiles * METERS_PER_MILE
        val distanceMultipliers = listOf(0.85, 1.0, 1.15, 1.30, 1.50) // straight-line distance multipliers, tried in order
        // The bearing is drawn once as a whole degree from 0 to 359, so every attempt heads the
        // same way and only the projected distance changes.
        val bearingDegrees = (0..359).random().toDouble()

        var longestFoundMeters = 0.0

        for (distanceMultiplier in distanceMultipliers) {

            val roughDistanceMeters = targetMeters * distanceMultiplier
            val destination = destinationCoordinate(
                start = start,
                distanceMeters = roughDistanceMeters,
                bearingDegrees = bearingDegrees
            )
            val destStr = "${destination.latitude},${destination.longitude}"

            // A thrown request error, like a missing route or polyline below, moves on to the next
            // multiplier instead of ending the search.
            val route = try {
                directionsApi.getWalkingRoute(
                    origin = startStr,
                    destination = destStr,
                    mode = "walking",
                    apiKey = apiKey
                ).routes.firstOrNull()
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }

            val encoded = route?.overviewPolyline?.points ?: continue
            val decoded = decodePolyline(encoded)
            // A polyline with fewer than two points has no length to measure or trim.
            if (decoded.size < 2) continue

            val routeDistanceMeters = routeDistanceMeters(decoded)
            longestFoundMeters = maxOf(longestFoundMeters, routeDistanceMeters)

            // The first route that meets or exceeds the target wins, so larger multipliers are not
            // requested.
            if (routeDistanceMeters >= targetMeters) {
                val trimmed = trimRouteToDistanceMeters(decoded, targetMeters)
                val elevationMeters = fetchElevationsMeters(trimmed, apiKey)
                val (gain, loss) = computeElevationGainLossMeters(elevationMeters)
                return@withContext SmartRouteData(
                    points = trimmed,
                    elevationsMeters = elevationMeters,
                    elevationGainMeters = gain,
                    elevationLossMeters = loss
                )
            }
        }

        return@withContext null
    }

    /**
     * Returns the destination coordinate for traveling [distanceMeters] from [start]
     * on a straight-line heading [bearingDegrees] (0=north, 90=east).
     */
    private fun destinationCoordinate(start: LatLng, distanceMeters: Double, bearingDegrees: Double): LatLng {
        // Spherical destination formula: the arc length divided by the Earth radius gives the
        // angular distance, e.g. 4828 m / 6,371,000 m ≈ 0.000758 rad.
        val bearing = Math.toRadians(bearingDegrees)
        val lat1 = Math.toRadians(start.latitude)
        val lng1 = Math.toRadians(start.longitude)

        val angularDistance = distanceMeters / EARTH_RADIUS_METERS

        val sinLat1 = sin(lat1)
        val cosLat1 = cos(lat1)
        val sinAd = sin(angularDistance)
        val cosAd = cos(angularDistance)

        val lat2 = asin(sinLat1 * cosAd + cosLat1 * sinAd * cos(bearing))
        val lng2 = lng1 + atan2(sin(bearing) * sinAd * cosLat1, cosAd - sinLat1 * sin(lat2))

        return LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2))
    }

    /**
     * Sums the haversine lengths of consecutive legs; a list of zero or one point gives 0.
     */
    private fun routeDistanceMeters(route: List<LatLng>): Double {
        var sum = 0.0
        for (i in 0 until route.size - 1) {
            sum += distanceMeters(route[i], route[i + 1])
        }
        return sum
    }

    /**
     * Keeps whole points while the running length stays below the target, then adds one
     * interpolated point where the target falls. With legs of 100 m and 100 m and a target of 150
     * m, the second leg gives remaining 50 m and fraction 0.5, so the result is three points
     * ending at its midpoint. A route shorter than the target comes back whole.
     */
    private fun trimRouteToDistanceMeters(route: List<LatLng>, targetMeters: Double): List<LatLng> {
        if (route.size < 2) return route
        if (targetMeters <= 0.0) return listOf(route.first())

        val out = ArrayList<LatLng>()
        out.add(route.first())

        var accumulated = 0.0
        for (i in 0 until route.size - 1) {
            val a = route[i]
            val b = route[i + 1]
            val segmentMeters = distanceMeters(a, b)
            // Skipping zero-length legs drops repeated points and keeps the fraction below from
            // dividing by zero.
            if (segmentMeters <= 0.0) continue

            // The comparison is strict, so a point landing exactly on the target is added through
            // interpolation with fraction 1.0.
            if (accumulated + segmentMeters < targetMeters) {
                out.add(b)
                accumulated += segmentMeters
                continue
            }

            val remaining = (targetMeters - accumulated).coerceIn(0.0, segmentMeters)
            val fraction = (remaining / segmentMeters).coerceIn(0.0, 1.0)
            out.add(interpolateLatLng(a, b, fraction))
            return out
        }

        return out
    }

    /**
     * Linear blend of raw latitude and longitude degrees, not a great-circle path; t is clamped to
     * 0..1.
     */
    private fun interpolateLatLng(a: LatLng, b: LatLng, t: Double): LatLng {
        val clamped = t.coerceIn(0.0, 1.0)
        return LatLng(
            a.latitude + (b.latitude - a.latitude) * clamped,
            a.longitude + (b.longitude - a.longitude) * clamped
        )
    }

    /**
     * Haversine distance: h is the squared half-chord and c the central angle. Two points 0.001
     * degrees of latitude apart come out near 111 m.
     */
    private fun distanceMeters(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lng1 = Math.toRadians(a.longitude)
        val lat2 = Math.toRadians(b.latitude)
        val lng2 = Math.toRadians(b.longitude)

        val dLat = lat2 - lat1
        val dLng = lng2 - lng1

        val sinDLat = sin(dLat / 2.0)
        val sinDLng = sin(dLng / 2.0)
        val h = sinDLat * sinDLat + cos(lat1) * cos(lat2) * sinDLng * sinDLng
        val c = 2.0 * atan2(sqrt(h), sqrt(1.0 - h))
        return EARTH_RADIUS_METERS * c
    }

    private suspend fun fetchElevationsMeters(points: List<LatLng>, apiKey: String): List<Double>? {
        if (points.isEmpty()) return null

        // Routes above 512 points are thinned to every step-th point, e.g. 1000 points gives step
        // 2 and 500 locations, which the size check below then turns into null.
        val locations = if (points.size <= 512) {
            points
        } else {
            val step = ceil(points.size / 512.0).toInt().coerceAtLeast(1)
            points.filterIndexed { index, _ -> index % step == 0 }
                .take(512)
        }

        // Locations are sent as "lat,lng" pairs joined by "|".
        val locationsParam = locations.joinToString("|") { "${it.latitude},${it.longitude}" }
        val response = try {
            elevationApi.getElevations(
                locations = locationsParam,
                apiKey = apiKey
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // Can't return elevations for a different set of points (because we filtered some out).
        if (response.results.isEmpty() || locations.size != points.size) return null

        // Elevations keep the response order, and an empty list is returned as null.
        return response.results
            .map { it.elevation }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Adds rises to gain and drops to loss between neighbouring samples. For [10, 15, 12, 20] the
     * gain is 5 + 8 = 13 and the loss is 3. Null, empty or single-value input gives (0, 0).
     */
    private fun computeElevationGainLossMeters(elevationsMeters: List<Double>?): Pair<Double, Double> {
        if (elevationsMeters.isNullOrEmpty() || elevationsMeters.size < 2) return 0.0 to 0.0

        var gain = 0.0
        var loss = 0.0

        // This function gets a little wacky in the case where the route polyline has long
        // straight segments that cut across hills, as the elevations listed would paint
        // it as criss-crossing hills instead of the actual terrain.
        for (i in 0 until elevationsMeters.size - 1) {
            val delta = elevationsMeters[i + 1] - elevationsMeters[i]
            if (delta > 0.0) gain += delta else loss += -delta
        }

        return gain to loss
    }

    /**
     * Decodes a Google encoded polyline, where each coordinate is stored
     * as an offset from the previous one, in units of 1e-5 degrees.
     */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val path = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            // Each value is a run of 5-bit chunks, low chunk first, taken from the character code
            // minus 63; a chunk of 0x20 or more means another chunk follows.
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1F) shl shift)
                shift += 5
            } while (b >= 0x20)

            // The lowest bit carries the sign: result 4 gives +2, while result 3 gives (3 shr
            // 1).inv() = -2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1F) shl shift)
                shift += 5
            } while (b >= 0x20)

            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // lat and lng stay as running integer sums so rounding does not build up across
            // points.
            path.add(LatLng(lat / 1e5, lng / 1e5))
        }

        return path
    }

    /**
     * METERS_PER_MILE is public for callers that convert distances; the radius is shared by the
     * destination and haversine formulas.
     */
    companion object {
        private const val EARTH_RADIUS_METERS = 6_371_000.0
        const val METERS_PER_MILE = 1609.344
    }
}

fun provideSmartRouteService(): SmartRouteService {
    // KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection.
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Single Retrofit serves both the Directions API and the Elevation API
    val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("maps.base.url", "https://maps.googleapis.com/"))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val directionsApi = retrofit.create(DirectionsApiService::class.java)
    val elevationApi = retrofit.create(ElevationApiService::class.java)

    return SmartRouteService(directionsApi, elevationApi)
}
