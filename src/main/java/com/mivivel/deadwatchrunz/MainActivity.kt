/*
 * Lets the user enter a distance, pace, activity type and heart rate, generate a one-way route
 * that starts at the map center, and export the result as a GPX file. AddWorkoutScreen keeps all
 * of its state in remembered Compose state. The Generate button validates the distance, calls the
 * route service in a coroutine and copies the returned points and elevations into that state,
 * which the map then draws as a polyline with start and end markers. Export builds GPX text from
 * the route and form fields, stores it in pendingGpx, and opens a system save dialog whose
 * callback writes that text to the chosen document, so a route must exist first.
 */
package com.mivivel.deadwatchrunz

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch

/**
 * Hosts the single Compose screen inside the app theme, with no other activity logic.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DeadWatchRunzAndroidTheme {
                AddWorkoutScreen()
            }
        }
    }
}

/**
 * Combines the workout form, the route generation flow and the map in one composable, with all
 * state remembered here.
 */
@Composable
fun AddWorkoutScreen() {
    // Form values stay as raw text and are parsed only when a button is pressed, so partial input
    // such as "9:" can be typed freely.
    var distanceText by remember { mutableStateOf("4.0") }
    var paceText by remember { mutableStateOf("9:00") }
    var activityTypeText by remember { mutableStateOf("Run") }
    var heartRateText by remember { mutableStateOf("") }
    // Gain and loss stay null until a route with elevations arrives, and the elevation line is
    // shown only when both are non-null.
    var elevationGainMeters by remember { mutableStateOf<Double?>(null) }
    var elevationLossMeters by remember { mutableStateOf<Double?>(null) }
    // Elevations are passed through from the route result to buildGpx unchanged and are null when
    // the result carried none.
    var routeElevationsMeters by remember { mutableStateOf<List<Double>?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Carries the GPX text from the Export click to the launcher callback, because that callback
    // receives only the chosen Uri; it is overwritten on each export.
    var pendingGpx by remember { mutableStateOf<String?>(null) }

    // Start with an empty route until the user generates one.
    val routePoints = remember { mutableStateListOf<LatLng>() }

    // Default camera to San Francisco.
    val sanFrancisco = LatLng(37.7749, -122.4194)
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(sanFrancisco, 12f)
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one service instance across recompositions instead of creating one on every
    // redraw.
    val service = remember { provideSmartRouteService() }

    // Launcher for creating a GPX document when the user taps Export.
    val createGpxLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
            val xml = pendingGpx
            // A null uri means the save dialog was cancelled, so nothing is written and no error
            // is shown.
            if (uri != null && xml != null) {
                try {
                    // If openOutputStream returns null, the write is skipped without an error; use
                    // closes the stream even when write throws.
                    context.contentResolver.openOutputStream(uri)?.use { os ->
                        os.write(xml.toByteArray(Charsets.UTF_8))
                    }
                } catch (e: Exception) {
                    errorMessage = "Failed to save GPX: ${e.localizedMessage ?: "Unknown error"}"
                }
            }
        }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            OutlinedTextField(
                value = distanceText,
                onValueChange = { distanceText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Distance (miles)") },
            )

            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = paceText,
                onValueChange = { paceText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pace (min:sec per mile)") },
            )

            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = activityTypeText,
                onValueChange = { activityTypeText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Activity type (e.g. Run, Walk)") },
            )

            Spacer(modifier = Modifier.height(8.dp))

            OutlinedTextField(
                value = heartRateText,
                onValueChange = { heartRateText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Avg heart rate (bpm)") },
            )

            Spacer(modifier = Modifier.height(12.dp))

            Button(
                onClick = {
                    errorMessage = null
                    val miles = distanceText.toDoubleOrNull()
                    if (miles == null || miles <= 0.0) {
                        errorMessage = "Please enter a valid distance in miles."
                        // Returns from the click lambda only, before isLoading is set, so the
                        // button stays enabled for another try.
                        return@Button
                    }
                    val apiKey = context.getString(R.string.google_maps_key)

                    isLoading = true
                    scope.launch {
                        // Use current map center as the start.
                        val center = cameraPositionState.position.target
                        val result =
                            service.createOneWayRoute(center, miles, apiKey)
                        // At least two points are needed to draw a line, so a null result or a
                        // one-point route takes the failure branch.
                        if (result != null && result.points.size >= 2) {
                            // Clearing and refilling the snapshot list in place makes the map
                            // recompose with the new polyline.
                            routePoints.clear()
                            routePoints.addAll(result.points)
                            routeElevationsMeters = result.elevationsMeters
                            // Without elevations (a failed elevation request) nothing was
                            // measured, so the elevation line is hidden rather than shown as flat.
                            elevationGainMeters = result.elevationGainMeters.takeIf { result.elevationsMeters != null }
                            elevationLossMeters = result.elevationLossMeters.takeIf { result.elevationsMeters != null }
                            // Recentres on the route start at zoom 13, which also moves the center
                            // used as the start of the next generation.
                            cameraPositionState.position =
                                CameraPosition.fromLatLngZoom(result.points.first(), 13f)
                        } else {
                            errorMessage =
                                "Could not generate a route. Try a different distance or location."
                            // Dropping the old route on failure also disables Export and removes
                            // the elevation line.
                            routePoints.clear()
                            routeElevationsMeters = null
                            elevationGainMeters = null
                            elevationLossMeters = null
                        }
                        isLoading = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
            ) {
                Text(if (isLoading) "Generating..." else "Generate Smart Route")
            }

            // Delegated state properties can't be smart-cast, so the values are read with !! after
            // this null check.
            if (elevationGainMeters != null && elevationLossMeters != null) {
                Spacer(modifier = Modifier.height(8.dp))
                val gainMetersDisplay = elevationGainMeters!!
                val lossMetersDisplay = elevationLossMeters!!
                // %.0f rounds to whole meters, for example a gain of 123.6 shows as "+124 m".
                Text("Elevation: +${String.format("%.0f", gainMetersDisplay)} m / -${String.format("%.0f", lossMetersDisplay)} m")
            }

            Spacer(modifier = Modifier.height(8.dp))

            Button(
                onClick = {
                    if (routePoints.isEmpty()) {
                        errorMessage = "Generate a route before exporting GPX."
                        return@Button
                    }
                    val hr = heartRateText.toIntOrNull()
                    val secPerMile = parsePaceToSecondsPerMile(paceText)
                    val gpxContent = buildGpx(
                        points = routePoints,
                        elevationsMeters = routeElevationsMeters,
                        activityType = activityTypeText,
                        avgHeartRate = hr,
                        avgPaceSecondsPerMile = secPerMile,
                    )
                    pendingGpx = gpxContent
                    createGpxLauncher.launch("deadwatchrunz-workout.gpx")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = routePoints.isNotEmpty(),
            ) {
                Text("Export Workout")
            }

            // Shows validation, generation and save errors here; each Generate click clears the
            // previous message first.
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errorMessage ?: "",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        Divider()

        // weight(1f) gives the map all of the height left below the form and divider.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState
            ) {
                // Without a route, a single Start marker sits at the current camera target, which
                // is where the next route will begin.
                if (routePoints.isNotEmpty()) {
                    Polyline(points = routePoints)
                    Marker(
                        state = MarkerState(position = routePoints.first()),
                        title = "Start",
                    )
                    Marker(
                        state = MarkerState(position = routePoints.last()),
                        title = "End",
                    )
                } else {
                    Marker(
                        state = MarkerState(position = cameraPositionState.position.target),
                        title = "Start",
                    )
                }
            }
        }
    }
}

/**
 * Wraps the content in Material 3 defaults: a light color scheme and default typography.
 */
@Composable
fun DeadWatchRunzAndroidTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = lightColorScheme(),
        typography = Typography(),
        content = content,
    )
}

/**
 * Returns seconds per mile, or null for blank or malformed text; for example "9:00" gives 540.0,
 * "9:30" gives 570.0, "8.5" gives 510.0, and "1:2:3" gives null.
 */
private fun parsePaceToSecondsPerMile(text: String): Double? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    // Accept either "mm:ss" or a decimal minutes value.
    val parts = trimmed.split(":")
    return when (parts.size) {
        1 -> {
            val minutesOnly = parts[0].toDoubleOrNull()
            minutesOnly?.times(60.0)
        }

        2 -> {
            // Both parts must be integers, so "8.5:00" and "9:" both return null.
            val minutes = parts[0].toIntOrNull() ?: return null
            val seconds = parts[1].toIntOrNull() ?: return null
            (minutes * 60 + seconds).toDouble()
        }

        else -> null
    }
}
