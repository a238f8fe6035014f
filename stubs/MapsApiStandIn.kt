// Stand-in for Google's Directions and Elevation APIs, which can't be reached here: a small HTTP
// server on 127.0.0.1 that computes its answers from each request. Directions walks a street grid
// from origin to destination by way of one corner, a point about every 100 m, and returns it as an
// encoded polyline; Elevation gives each location the height of a smooth made-up terrain.
package com.mivivel.deadwatchrunz.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

object MapsApiStandIn {
    private const val METERS_PER_DEGREE_LAT = 111_320.0
    private const val STEP_METERS = 100.0
    private var server: HttpServer? = null

    /** Starts the server once and returns its base URL, for the `maps.base.url` setting. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // mode and key are ignored here, while Google's Directions API rejects a request
            // without a valid key and routes along real streets.
            createContext("/maps/api/directions/json") { reply(it, directions(query(it))) }
            createContext("/maps/api/elevation/json") { reply(it, elevation(query(it))) }
            start()
        }
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    private fun query(exchange: HttpExchange): Map<String, String> {
        println("maps stand-in: GET ${exchange.requestURI.path}")
        return (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
    }

    private fun reply(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun latLng(text: String?): Pair<Double, Double>? {
        val parts = text?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    private fun directions(q: Map<String, String>): String {
        val from = latLng(q["origin"])
        val to = latLng(q["destination"])
        // A place name gives INVALID_REQUEST here, whereas Google's Directions API also accepts
        // addresses for origin and destination.
        if (from == null || to == null) return """{"routes":[],"status":"INVALID_REQUEST"}"""
        // North or south first, then east or west.
        val corner = to.first to from.second
        val path = leg(from, corner) + leg(corner, to).drop(1)
        val polyline = encode(path).replace("\\", "\\\\")
        return """{"routes":[{"overview_polyline":{"points":"$polyline"}}],"status":"OK"}"""
    }

    private fun leg(a: Pair<Double, Double>, b: Pair<Double, Double>): List<Pair<Double, Double>> {
        val metersPerDegreeLng = METERS_PER_DEGREE_LAT * cos(Math.toRadians(a.first))
        val meters = abs(b.first - a.first) * METERS_PER_DEGREE_LAT + abs(b.second - a.second) * metersPerDegreeLng
        val steps = ceil(meters / STEP_METERS).toInt().coerceAtLeast(1)
        return (0..steps).map { i ->
            val t = i.toDouble() / steps
            a.first + (b.first - a.first) * t to a.second + (b.second - a.second) * t
        }
    }

    /** Google's polyline format: deltas in 1e-5 degrees, zigzag-signed, in 5-bit chunks plus 63. */
    private fun encode(path: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var prevLat = 0L
        var prevLng = 0L
        for ((lat, lng) in path) {
            val e5Lat = (lat * 1e5).roundToLong()
            val e5Lng = (lng * 1e5).roundToLong()
            for (delta in longArrayOf(e5Lat - prevLat, e5Lng - prevLng)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) {
                    sb.append(((0x20 or (v and 0x1F).toInt()) + 63).toChar())
                    v = v shr 5
                }
                sb.append((v.toInt() + 63).toChar())
            }
            prevLat = e5Lat
            prevLng = e5Lng
        }
        return sb.toString()
    }

    private fun elevation(q: Map<String, String>): String {
        // Entries that do not parse are dropped silently and the key is ignored, while Google's
        // Elevation API refuses a missing key and also accepts an enc: polyline.
        val results = (q["locations"] ?: "").split("|").mapNotNull { latLng(it) }.joinToString(",") { (lat, lng) ->
            val meters = 60 + 25 * sin(lat * 700) + 15 * cos(lng * 900)
            """{"elevation":$meters,"location":{"lat":$lat,"lng":$lng}}"""
        }
        return """{"results":[$results],"status":"OK"}"""
    }
}
