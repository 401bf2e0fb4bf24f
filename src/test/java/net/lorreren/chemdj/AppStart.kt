/*
 * Turns a script given in system properties into taps and typing on the running app, and prints
 * what results. start parses each step and searches the view trees that dialog, Host.row or the
 * window give. It acts on the first match, then lets Host run the looper before show prints again.
 * The search and the printout walk the same visible-only order that shown builds, so the first
 * match is the first such view printed.
 */
package net.lorreren.chemdj

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric, not a test: `mvn test` leaves it out and the README runs it
 * with -Dtest=AppStart. It starts the app through [Host] against -Dchemdj.url, then takes the
 * ";"-separated steps of -Dchemdj.steps as a person would on the screen, and prints the screen (the
 * visible views' texts, in order, and the latest toast) at the start and after each step.
 * `name` taps the view with that id, text or hint, `name=value` types into it (or rates with it),
 * and `N:name` looks in row N of the song list; a dialog that shows is looked in first.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * use closes the Host even when a step finds no view and throws, so the activity and the
     * service are destroyed either way.
     */
    @Test
    fun start() = Host(System.getProperty("chemdj.url") ?: "http://127.0.0.1:3095").use { h ->
        show(h, "start")
        // An unset property gives an empty string, so the app only starts and prints once; blank
        // pieces, such as one after a trailing ';', are skipped.
        for (step in System.getProperty("chemdj.steps").orEmpty().split(';').map { it.trim() }) {
            if (step.isEmpty()) continue
            // Only the first '=' splits, so "etSearch=a=b" types "a=b"; with no '=' the value is
            // null and the step is a tap.
            val (target, value) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            // With no ':' the prefix is empty and no row is used; "2:btnPlayItem" looks in row 2,
            // and a prefix that is not a number also searches the whole window.
            val row = target.substringBefore(':', "").toIntOrNull()
            // A showing dialog is searched ahead of the window, so its view wins over a view of
            // the same name behind it.
            val roots = if (row != null) listOf(h.row(row)) else listOfNotNull(dialog(), h.activity.window.decorView)
            val name = target.substringAfter(':')
            // first throws when nothing visible matches, which ends the run.
            val v = roots.flatMap { shown(it) }.first { name in listOf(idName(it), (it as? TextView)?.text?.toString(), (it as? TextView)?.hint?.toString()) }
            when {
                value == null -> v.performClick()
                // A RatingBar goes through Host.rate so its listener hears a user's change; a
                // value that is not a whole number throws here.
                v is RatingBar -> h.rate(v, value.toInt())
                else -> (v as TextView).text = value
            }
            // 75 rounds of Host.idle with no early stop: 1.5 seconds of looper time in 20 ms
            // steps, so replies and service intents land before the printout.
            h.idle(75) { false }
            show(h, step)
        }
    }

    private fun show(h: Host, step: String) {
        println("== $step")
        for (v in listOfNotNull(dialog(), h.activity.window.decorView).flatMap { shown(it) }) {
            val label = idName(v)?.let { "$it: " }.orEmpty()
            when {
                // A rating of 3 of 5 prints ★★★☆☆; a fractional rating is cut down to whole stars.
                v is RatingBar -> println("$label${"★".repeat(v.rating.toInt())}${"☆".repeat(v.numStars - v.rating.toInt())}")
                v is TextView && v.text.isNotEmpty() -> println("$label${v.text}")
                // A hint shows only when the text is empty; a view with neither prints nothing.
                v is TextView && v.hint != null -> println("$label(${v.hint})")
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    /**
     * A dismissed dialog can still be the latest one Robolectric recorded, so isShowing keeps it
     * out of the search and the printout.
     */
    private fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /**
     * Depth-first, each parent before its children; a group that is not visible hides its whole
     * subtree.
     */
    private fun shown(v: View): List<View> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> listOf(v) + (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> listOf(v)
    }

    /**
     * An id with no entry in the resources gives null instead of throwing.
     */
    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()
}
