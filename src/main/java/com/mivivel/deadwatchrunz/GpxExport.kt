/*
 * Turns a list of LatLng points into GPX 1.1 text in one pass, writing each point's trkpt with
 * optional ele, time and heart-rate elements. The only state carried from point to point is the
 * running distance: it adds up Location.distanceBetween over consecutive points and, together with
 * the pace, gives each point its time.
 */
package com.mivivel.deadwatchrunz

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.mivivel.deadwatchrunz.SmartRouteService.Companion.METERS_PER_MILE
import java.time.Instant

/**
 * Builds a GPX 1.1 workout: one track of [activityType] with one segment holding a point for each
 * of [points]. Each point gets its elevation when [elevationsMeters] matches the points, a time
 * when a pace is given (now, plus the distance covered so far at that pace) and the heart rate, as
 * Garmin's TrackPointExtension, when one is given.
 */
fun buildGpx(
    points: List<LatLng>,
    elevationsMeters: List<Double>?,
    activityType: String,
    avgHeartRate: Int?,
    avgPaceSecondsPerMile: Double?,
): String {
    // If the list is the wrong length, it is dropped as a whole rather than paired with the wrong
    // points, so 10 points with 9 elevations get no ele at all.
    val elevations = elevationsMeters?.takeIf { it.size == points.size }
    // Every time is offset from this single clock read, so the first point, at 0 m covered, is
    // stamped with the moment of export.
    val startMillis = System.currentTimeMillis()
    var coveredMeters = 0.0
    val sb = StringBuilder()
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    sb.append("<gpx version=\"1.1\" creator=\"DeadWatchRunz\" xmlns=\"http://www.topografix.com/GPX/1/1\"")
    sb.append(" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n")
    sb.append("  <trk>\n    <type>${escapeXml(activityType)}</type>\n    <trkseg>\n")
    points.forEachIndexed { i, p ->
        if (i > 0) {
            val result = FloatArray(1)
            Location.distanceBetween(points[i - 1].latitude, points[i - 1].longitude, p.latitude, p.longitude, result)
            coveredMeters += result[0]
        }
        sb.append("      <trkpt lat=\"${p.latitude}\" lon=\"${p.longitude}\">\n")
        elevations?.let { sb.append("        <ele>${it[i]}</ele>\n") }
        avgPaceSecondsPerMile?.let {
            // A full METERS_PER_MILE covered at a pace of 540 s gives 540,000 ms after the start,
            // and half of that distance gives 270,000 ms.
            val millis = startMillis + (coveredMeters / METERS_PER_MILE * it * 1000).toLong()
            sb.append("        <time>${Instant.ofEpochMilli(millis)}</time>\n")
        }
        avgHeartRate?.let {
            sb.append("        <extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>$it</gpxtpx:hr>")
            sb.append("</gpxtpx:TrackPointExtension></extensions>\n")
        }
        sb.append("      </trkpt>\n")
    }
    sb.append("    </trkseg>\n  </trk>\n</gpx>\n")
    return sb.toString()
}

/**
 * & is replaced first; otherwise the & inside entities added later would be escaped again, and <
 * would end up as &amp;lt;.
 */
private fun escapeXml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&apos;")
