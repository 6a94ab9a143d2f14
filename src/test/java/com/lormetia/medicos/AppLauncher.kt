package com.lormetia.medicos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: does the Android host's part only (Robolectric starts MainActivity,
 * as the launcher would) and prints what its first screen shows. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity shows:\n" + screenText(activity.window.decorView))
    }
}
