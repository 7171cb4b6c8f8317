/*
 * Host stand-in, part of the launcher: plays the person in front of the phone under Robolectric.
 * It reads what the visible layer of MainActivity shows, taps a view by its text, types into a
 * field and runs the main looper while the app's own threads (HTTP probes) finish. Not part of
 * the app.
 */
package com.renmeria.tile.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

object Screen {
    /** Runs the main looper for [ms] of real time, so results posted from other threads land. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun web(a: Activity): WebView = find(a.window.decorView) { it is WebView }.first() as WebView

    /** The texts of every shown TextView, buttons included, top to bottom. */
    fun texts(a: Activity): List<String> =
        find(a.window.decorView) { it is TextView && shown(it) }.map { (it as TextView).text.toString() }

    /** Taps the shown view whose text, or its first line, is [text]; a button before a title. */
    fun tap(a: Activity, text: String) {
        val v = find(a.window.decorView) {
            it is TextView && shown(it) && it.text.toString().substringBefore('\n') == text
        }.sortedByDescending { it.isClickable }.firstOrNull()
            ?: throw AssertionError("no \"$text\" on screen: ${texts(a)}")
        v.performClick()
        settle()
    }

    /** Waits up to 5 s for the WebView to show a page: its URL, or null if none came. */
    fun page(a: Activity): String? {
        repeat(50) {
            settle(100)
            if (shown(web(a))) return shadowOf(web(a)).lastLoadedUrl
        }
        return null
    }

    /** The shown text field with this hint. */
    fun field(a: Activity, hint: String): EditText =
        find(a.window.decorView) { it is EditText && shown(it) && it.hint == hint }.first() as EditText

    fun describe(a: Activity): String {
        val web = web(a)
        val page = if (shown(web)) "\npage: " + shadowOf(web).lastLoadedUrl else ""
        val errors = find(a.window.decorView) { it is EditText && shown(it) && it.error != null }
            .joinToString("") { "\n! " + (it as EditText).error }
        return texts(a).joinToString("\n") { "| $it" } + errors + page
    }

    private fun shown(v: View): Boolean {
        var p: View? = v
        while (p != null) {
            if (p.visibility != View.VISIBLE) return false
            p = p.parent as? View
        }
        return true
    }

    private fun find(v: View, match: (View) -> Boolean): List<View> {
        val out = ArrayList<View>()
        if (match(v)) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) out.addAll(find(v.getChildAt(i), match))
        return out
    }
}
