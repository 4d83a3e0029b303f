/*
 * Contract for finding the earlier session: start runs the search, and the getters then report
 * cookies or a Local Storage session ID.
 */
package com.fendator.capacitor.app.migration

/**
 * Finds, at app start, the session that the earlier WebView left behind.
 */
interface SessionExtractor {
    fun start()

    fun isMigrationNeeded(): Boolean

    fun writeMigrationDoneMarker()

    fun isSessionCookieFound(): Boolean

    fun getFoundCookies(): Array<CapacitorCookie>

    fun getSessionIdFromLocalStorage(): String?
}
