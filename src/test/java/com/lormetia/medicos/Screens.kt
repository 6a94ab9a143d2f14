package com.lormetia.medicos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every view below [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The shown view whose text or hint is [label]. */
fun <T : TextView> View.find(label: String): T = views(this).filterIsInstance<TextView>()
    .first { it.isShown && (it.text.toString() == label || it.hint?.toString() == label) }.let {
        @Suppress("UNCHECKED_CAST")
        it as T
    }

/** What a person sees on the screen: each shown text, hints in brackets. */
fun screenText(root: View): String = views(root).filterIsInstance<TextView>().filter { it.isShown }
    .joinToString("\n") { if (it.text.isEmpty() && it.hint != null) "[${it.hint}]" else it.text.toString() }

/** Runs the main looper until [done] holds, letting background work post back; fails after 20 s. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
