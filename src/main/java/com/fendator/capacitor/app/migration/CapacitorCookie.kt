/*
 * Holds one migrated cookie and renders it as the Set-Cookie text that CookieManager.setCookie
 * takes. The parser builds it from a database row, and the page-load listener sets it.
 */
package com.fendator.capacitor.app.migration

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A cookie of the earlier WebView, to be set for [url] in the new web view's CookieManager.
 *
 * @param expiresUtc Chromium's time: microseconds since 1601-01-01, 0 for a session cookie.
 */
data class CapacitorCookie(
    val host: String,
    val name: String,
    val value: String,
    val path: String,
    val expiresUtc: Long,
    val isSecure: Boolean,
    val isHttpOnly: Boolean,
    val url: String,
) {
    /** The Set-Cookie form that CookieManager.setCookie takes. */
    override fun toString(): String {
        val cookie = StringBuilder("$name=$value; Path=$path")
        // A zero or negative expiry writes no Expires attribute, so the cookie stays a session
        // cookie.
        if (expiresUtc > 0) {
            // Locale.US and GMT keep the day and month names and the clock in the fixed form that
            // cookie dates use.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            // Microseconds become milliseconds, then the 1601 epoch shifts to Unix time: an
            // expiresUtc of 11,644,473,600,000,000 gives Date(0).
            cookie.append("; Expires=").append(format.format(Date(expiresUtc / 1000 - WINDOWS_TO_UNIX_EPOCH_MILLIS)))
        }
        if (isSecure) cookie.append("; Secure")
        if (isHttpOnly) cookie.append("; HttpOnly")
        return cookie.toString()
    }

    companion object {
        private const val WINDOWS_TO_UNIX_EPOCH_MILLIS = 11_644_473_600_000L
    }
}
