/*
 * Two process-wide counters that only increase: callers bump them, and others read them.
 */
package com.parse

/**
 * Counts how often the app's plugin host was resumed and paused.
 */
object VisibilityManager {
    var resumedCount = 0
        private set
    var pausedCount = 0
        private set

    fun countResumed() {
        resumedCount++
    }

    fun countPaused() {
        pausedCount++
    }
}
