/*
 * A process-wide flag whose public setter can only turn it true, never back.
 */
package com.fendator.capacitor.plugin.Parse

/**
 * Set once App has handed the push token to the Parse installation.
 */
object ParseInitializationListener {
    var isInitialized = false
        private set

    fun setInitialized() {
        isInitialized = true
    }
}
