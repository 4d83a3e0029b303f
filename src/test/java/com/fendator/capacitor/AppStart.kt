/*
 * Drives the app from a script file. Device starts the app, and each trimmed non-empty line is
 * echoed and dispatched as a command; any other line is parsed as a plugin call. Calls other than
 * addListener are counted, so that the final settle can wait until that many answers have arrived.
 */
package com.fendator.capacitor

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager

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
 * played: a JSON plugin call (its answer awaited up to 3 s), `intent {extras}`, `back`, `loaded`,
 * `tap <drawable>` (the image button that shows it), `location` (the page's URL and cookies) or
 * `views` (the window's view tree). Every
 * `window.Capacitor.fromNative(...)` is printed. -Ddata is copied into the app's data folder first.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStart {
    @Test
    fun start() {
        // Sends Logcat to standard output, next to the script's echoes.
        ShadowLog.stream = System.out
        // With -Ddata unset or empty, no folder is copied.
        val data = System.getProperty("data", "").takeIf { it.isNotEmpty() }?.let(::File)
        val device = Device(data) { println(it) }
        var calls = 0
        // File throws when -Dscript is unset.
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            // The named commands are matched first. A line that is none of them must be JSON with
            // pluginId and methodName, or JSONObject throws.
            when {
                line == "back" -> device.back()
                line == "loaded" -> device.loaded()
                line.startsWith("tap ") -> device.tap(line.removePrefix("tap "))
                line == "location" -> println("location: ${device.webView.url}; cookies: ${CookieManager.getInstance().getCookie(device.webView.url)}")
                line == "views" -> printViews(device.front.window.decorView, "")
                line.startsWith("intent ") -> device.intent(JSONObject(line.removePrefix("intent ")))
                else -> JSONObject(line).let {
                    // addListener calls are left out of the count. The final wait counts only
                    // messages whose methodName is not addListener and ends once that count
                    // reaches calls or 90 s pass; answers to addListener calls are excluded there
                    // too.
                    if (it.getString("methodName") != "addListener") calls++
                    device.call(it.getString("pluginId"), it.getString("methodName"), it.optJSONObject("options") ?: JSONObject(), 3_000)
                }
            }
        }
        // The page stays open until its calls are answered.
        device.settle(90_000) { device.messages.count { it.optString("methodName") != "addListener" } >= calls }
    }

    /** What the device's view dump shows: the window's view tree. */
    private fun printViews(view: View, indent: String) {
        // Any visibility other than VISIBLE, GONE included, is marked hidden.
        println("$indent${view.javaClass.simpleName}${if (view.visibility == View.VISIBLE) "" else " (hidden)"}")
        // Children are printed depth-first, indented two more spaces per level.
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
