/*
 * Caps a ScrollView's height by rewriting the parent's height spec before the normal measure pass.
 */
package com.lormetia.medicos

import android.widget.ScrollView
import kotlin.math.min

// Keeps the scroll area at most 58% of the screen height.
internal class CallSettingsScrollView(activity: MainActivity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cap = (resources.displayMetrics.heightPixels * 0.58f).toInt()
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // With a 2000 px screen the cap is 1160: a parent limit of 900 stays 900, and UNSPECIFIED
        // becomes 1160.
        val size = if (mode != MeasureSpec.UNSPECIFIED) min(MeasureSpec.getSize(heightMeasureSpec), cap) else cap
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST))
    }
}
