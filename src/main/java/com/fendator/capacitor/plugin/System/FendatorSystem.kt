/*
 * Reads the screen density and the status bar height from the system resources on every access,
 * and returns null when either is unavailable.
 */
package com.fendator.capacitor.plugin.System

import android.content.res.Resources

import kotlin.math.roundToInt

/**
 * Device metrics; null when the device does not report them.
 */
object FendatorSystem {
    val screenDensity: Float?
        get() = Resources.getSystem().displayMetrics.density.takeIf { it > 0f }

    /** In dp. */
    val statusBarHeight: Int?
        get() {
            val resources = Resources.getSystem()
            // getIdentifier returns 0 when the system has no such dimen.
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            val density = screenDensity
            if (id == 0 || density == null) return null
            // Pixels to dp, rounded: 63 px at density 2.625 gives 24.
            return (resources.getDimensionPixelSize(id) / density).roundToInt()
        }
}
