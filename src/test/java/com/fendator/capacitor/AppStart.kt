package com.fendator.capacitor

import java.io.File

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowLog

/**
 * The start command (scripts/start.sh runs it; no test): Android creates App and launches
 * MainActivity under Robolectric with Logcat printed, then each line of the file in -Dscript is
 * played: a JSON plugin call (its answer awaited up to 3 s), `intent {extras}`, `back`, `loaded`
 * or `tap <drawable>` (the image button that shows it). Every
 * `window.Capacitor.fromNative(...)` is printed. -Ddata is copied into the app's data folder first.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val data = System.getProperty("data", "").takeIf { it.isNotEmpty() }?.let(::File)
        val device = Device(data) { println(it) }
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            when {
                line == "back" -> device.back()
                line == "loaded" -> device.loaded()
                line.startsWith("tap ") -> device.tap(line.removePrefix("tap "))
                line.startsWith("intent ") -> device.intent(JSONObject(line.removePrefix("intent ")))
                else -> JSONObject(line).let {
                    device.call(it.getString("pluginId"), it.getString("methodName"), it.optJSONObject("options") ?: JSONObject(), 3_000)
                }
            }
        }
    }
}
