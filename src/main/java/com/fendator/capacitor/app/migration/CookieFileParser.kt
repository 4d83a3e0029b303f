/*
 * Contract for reading the earlier session cookies: parseExistingCookies runs first, and the other
 * methods report or rewrite what it found.
 */
package com.fendator.capacitor.app.migration

import java.io.File

interface CookieFileParser {
    fun parseExistingCookies(
        cookieFile: File,
        currentHostname: String,
    )

    fun isSessionCookieFound(): Boolean

    fun getFoundCookies(): List<CapacitorCookie>

    /** The host of the found cookies, or "" when none were found. */
    fun getCookiesHostname(): String

    /** Moves the found cookies to the new hostname, to be set for the new backend URL. */
    fun updateCookieHost(
        newHostname: String,
        newBackendUrl: String,
    )
}
