/*
 * Robolectric tests of MainActivity, driven through Screen, which reads and acts on the Compose
 * semantics tree. Each test launches a fresh activity, against the local maps server or, in one
 * case, an address where nothing listens. Together they cover the form's defaults, route
 * generation and its errors, and the exported GPX, which is checked against both the on-screen
 * elevation summary and the times the pace implies.
 */
package com.mivivel.deadwatchrunz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Screen.click waits until generation finishes, so the assertions that follow see its result.
     */
    private fun generate(screen: Screen, miles: String) {
        screen.type("Distance (miles)", miles)
        screen.click("Generate Smart Route")
    }

    @Test
    fun startShowsTheFormWithItsDefaults() {
        val screen = Screen.launch()
        assertEquals("4.0", screen.value("Distance (miles)"))
        assertEquals("9:00", screen.value("Pace (min:sec per mile)"))
        assertEquals("Run", screen.value("Activity type (e.g. Run, Walk)"))
        assertEquals("", screen.value("Avg heart rate (bpm)"))
        assertTrue(screen.enabled("Generate Smart Route"))
        assertFalse(screen.enabled("Export Workout"))
    }

    @Test
    fun generateShowsElevationAndEnablesExportOrRejectsTheDistance() {
        val screen = Screen.launch()
        generate(screen, "2")
        assertTrue(screen.describe(), screen.has("Elevation: +"))
        assertTrue(screen.enabled("Export Workout"))

        // These runs reuse the screen, so the error message has to appear even after a route was
        // generated successfully.
        for (invalid in listOf("abc", "0")) {
            generate(screen, invalid)
            assertTrue(screen.has("Please enter a valid distance in miles."))
        }
    }

    @Test
    fun generateWithTheApiUnreachableShowsTheFailure() {
        // Port 0 gets a free port, and closing it right away leaves a port where nothing is
        // listening, so generation fails with no server involved.
        val closedPort = ServerSocket(0).use { it.localPort }
        val screen = Screen.launch("http://127.0.0.1:$closedPort/")
        generate(screen, "1")
        assertTrue(screen.has("Could not generate a route. Try a different distance or location."))
        assertFalse(screen.has("Elevation:"))
        assertFalse(screen.enabled("Export Workout"))
    }

    private fun exportGpx(screen: Screen, pace: String, heartRate: String): String {
        screen.type("Pace (min:sec per mile)", pace)
        screen.type("Avg heart rate (bpm)", heartRate)
        screen.type("Activity type (e.g. Run, Walk)", "Walk & Hike")
        generate(screen, "1")
        // Screen.export answers the picker with this file's Uri, so the app writes the GPX into
        // this file.
        val file = File.createTempFile("workout", ".gpx")
        val picker = screen.export(file)
        // This is the intent the app sent to the document picker, and its suggested file name is
        // checked here.
        assertEquals("deadwatchrunz-workout.gpx", picker.getStringExtra(android.content.Intent.EXTRA_TITLE))
        assertFalse(screen.describe(), screen.has("Failed to save GPX"))
        return file.readText()
    }

    private fun spanSeconds(gpx: String): Long {
        // The span is the last time minus the first, which at a fixed pace is the route length
        // multiplied by the pace.
        val times = Regex("<time>(.*?)</time>").findAll(gpx).map { Instant.parse(it.groupValues[1]) }.toList()
        return times.last().epochSecond - times.first().epochSecond
    }

    @Test
    fun exportWritesTheRouteAsAGpxWorkout() {
        val screen = Screen.launch()
        val gpx = exportGpx(screen, "9:00", "150")
        val points = Regex("<trkpt ").findAll(gpx).count()
        assertTrue(points >= 2)
        assertTrue(gpx.contains("<type>Walk &amp; Hike</type>"))
        val ele = Regex("<ele>(.*?)</ele>").findAll(gpx).map { it.groupValues[1].toDouble() }.toList()
        // One ele per point shows the elevations matched the points, because buildGpx drops the
        // whole list when the sizes differ.
        assertEquals(points, ele.size)
        // Gain adds up the rises between consecutive points and loss adds up the falls, so 60, 70,
        // 65 gives +10 and -5, which must match the rounded summary on screen.
        val deltas = ele.zipWithNext { a, b -> b - a }
        val gain = deltas.filter { it > 0 }.sum()
        val loss = -deltas.filter { it < 0 }.sum()
        assertTrue(screen.has("Elevation: +${String.format("%.0f", gain)} m / -${String.format("%.0f", loss)} m"))
        assertEquals(points, Regex("<gpxtpx:hr>150</gpxtpx:hr>").findAll(gpx).count())
        assertEquals(points, Regex("<time>").findAll(gpx).count())
        // One mile at 9:00 a mile.
        assertEquals(540.0, spanSeconds(gpx).toDouble(), 6.0)
    }

    @Test
    fun exportFollowsADecimalPaceAndLeavesOutWhatIsBlank() {
        val screen = Screen.launch()
        // 8.5 is read as 8.5 minutes, that is 510 s per mile, and the 6 s delta allows for small
        // differences from an exact mile.
        assertEquals(510.0, spanSeconds(exportGpx(screen, "8.5", "")).toDouble(), 6.0)
        // A blank pace and a blank heart rate remove time and hr completely, while ele stays
        // because it comes from the route rather than from the form.
        val gpx = exportGpx(screen, " ", "")
        assertFalse(gpx.contains("<time>"))
        assertFalse(gpx.contains("gpxtpx:hr"))
        assertTrue(gpx.contains("<ele>"))

        // Writing into a folder that does not exist fails, and the message shown must start with
        // this prefix.
        screen.export(File("/nonexistent-dir/w.gpx"))
        assertTrue(screen.has("Failed to save GPX: "))
    }
}
