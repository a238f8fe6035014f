/*
 * Runs the app under Robolectric as a scripted session that asserts nothing: it launches
 * MainActivity against the local maps server, sends each step from the steps system property to
 * Screen, and prints describe() after each step so the run can be read.
 */
package com.mivivel.deadwatchrunz

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's host here, not a test: Robolectric launches MainActivity with `maps.base.url` pointing
 * at the Maps API stand-in, then carries out the `steps` property, `;` between steps:
 * `Label=text` types into a field, `export=FILE` exports to FILE, anything else clicks that button.
 * The screen is printed at the start and after each step.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test
    fun run() {
        val screen = Screen.launch()
        println("== start\n${screen.describe()}")
        // An empty or missing property gives no steps, and the blank pieces left by doubled or
        // trailing semicolons are skipped.
        for (step in System.getProperty("steps", "").split(";").filter { it.isNotBlank() }) {
            val name = step.substringBefore("=")
            val value = step.substringAfter("=")
            // export is checked before the = test, so export=FILE is never typed into a field; a
            // step such as Distance (miles)=3 types, and one without = clicks.
            when {
                name == "export" -> screen.export(File(value))
                "=" in step -> screen.type(name, value)
                else -> screen.click(step)
            }
            println("== $step\n${screen.describe()}")
        }
    }
}
