/*
 * Finds the Compose root in the activity's view tree and flattens its semantics tree again on
 * every query, so each lookup sees the current state. Queries match nodes by the text they show.
 * Actions invoke the node's semantics action and then drain the main looper, and click also polls
 * until no Generating... text is left. launch must run first, because it sets the base-URL
 * property before the activity is built.
 */
package com.mivivel.deadwatchrunz

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.mivivel.deadwatchrunz.stubs.MapsApiStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Drives the Compose screen of [activity] through its semantics tree, as a person would. */
class Screen(private val activity: Activity) {
    companion object {
        /** Points `maps.base.url` at [baseUrl], then starts MainActivity as Android would. */
        fun launch(baseUrl: String = MapsApiStandIn.start()): Screen {
            // Set before buildActivity so that anything MainActivity reads during setup sees it;
            // as a system property, it also stays set for later tests in the same JVM.
            System.setProperty("maps.base.url", baseUrl)
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first search for the first view that is a ViewRootForTest, which is the Compose
        // host; the !! below throws if none is found.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // A parent comes before its children, in child order, so first() returns the earliest
        // match in tree order.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return walk(find(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Throws NoSuchElementException when no node shows exactly this text, whereas has() matches by
     * prefix.
     */
    private fun node(text: String) = nodes().first { text in texts(it) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun has(text: String) = nodes().any { n -> texts(n).any { it.startsWith(text) } }

    fun value(label: String) = node(label).config[SemanticsProperties.EditableText].text

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Clicks, then waits for a route generation that the click started to finish. */
    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
        // Polls every 20 ms for at most 30 s; on timeout it returns without failing and leaves the
        // caller's assertions to notice.
        val end = System.currentTimeMillis() + 30_000
        while (has("Generating...") && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    /** Taps Export Workout, answers the document picker with [file] and returns the picker's intent. */
    fun export(file: File): Intent {
        click("Export Workout")
        val shadow = shadowOf(activity)
        // Robolectric records the intent the app launched for a result instead of opening a
        // picker, and receiveResult then delivers the file's Uri as if the user had chosen it.
        val picker = shadow.nextStartedActivityForResult
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        return picker.intent
    }

    /** One line a node that shows text: fields as [label] value, buttons as (text). */
    fun describe(): String = nodes().mapNotNull { n ->
        val t = texts(n).joinToString(" ").ifEmpty { return@mapNotNull null }
        val c = n.config
        when {
            SemanticsProperties.EditableText in c -> "[$t] ${c[SemanticsProperties.EditableText]}"
            SemanticsActions.OnClick in c -> "($t)" + if (SemanticsProperties.Disabled in c) " disabled" else ""
            else -> t
        }
    }.joinToString("\n")
}
