/*
 * Opens the earlier Chromium Cookies database read-only and keeps only the rows named sessionID.
 * Each row becomes a CapacitorCookie aimed at https plus its host. The result lives in one field:
 * the query methods read it, and updateCookieHost replaces it with rehosted copies. For that
 * reason parseExistingCookies has to run before the others.
 */
package com.fendator.capacitor.app.migration

import android.database.sqlite.SQLiteDatabase

import com.getcapacitor.Logger

import java.io.File

/**
 * Reads the session cookies from the earlier WebView's Chromium `Cookies` database.
 */
class FendatorCookieFileParser : CookieFileParser {
    /**
     * Empty until a parse succeeds. A failed parse leaves this field unchanged, so on a first
     * parse it stays empty.
     */
    private var cookies: List<CapacitorCookie> = emptyList()

    override fun parseExistingCookies(
        cookieFile: File,
        currentHostname: String,
    ) {
        Logger.debug("Parsing ${cookieFile.path} for the cookies to move to $currentHostname")
        try {
            // Opened read-only, so the earlier database is never written. use closes the database
            // and the cursor even when an error is thrown.
            SQLiteDatabase.openDatabase(cookieFile.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                database.rawQuery(
                    "SELECT host_key, name, value, path, expires_utc, is_secure, is_httponly FROM cookies WHERE name = ?",
                    arrayOf(SESSION_COOKIE_NAME),
                ).use { cursor ->
                    val found = mutableListOf<CapacitorCookie>()
                    while (cursor.moveToNext()) {
                        // Chromium stores domain cookies with a leading dot. Dropping it lets the
                        // bare host form the https URL.
                        val host = cursor.getString(0).trimStart('.')
                        found.add(
                            CapacitorCookie(
                                host = host,
                                name = cursor.getString(1),
                                value = cursor.getString(2),
                                path = cursor.getString(3),
                                expiresUtc = cursor.getLong(4),
                                isSecure = cursor.getInt(5) != 0,
                                isHttpOnly = cursor.getInt(6) != 0,
                                url = "https://$host",
                            ),
                        )
                    }
                    // Assigned only after every row is read. A query with no rows therefore yields
                    // an empty list, and isSessionCookieFound returns false.
                    cookies = found
                }
            }
        } catch (e: Exception) {
            // A missing or corrupt file is only logged here, and the caller just finds no cookies.
            Logger.debug("Unable to read the cookies file: ${e.localizedMessage}")
        }
    }

    override fun isSessionCookieFound(): Boolean = cookies.isNotEmpty()

    override fun getFoundCookies(): List<CapacitorCookie> = cookies

    /**
     * Reports the first cookie's host only, even when the rows came from several hosts.
     */
    override fun getCookiesHostname(): String = cookies.firstOrNull()?.host ?: ""

    override fun updateCookieHost(
        newHostname: String,
        newBackendUrl: String,
    ) {
        // copy keeps the name, value, path, expiry and flags; only the host and url change.
        cookies = cookies.map { it.copy(host = newHostname, url = newBackendUrl) }
    }

    companion object {
        /** The same name the Local Storage fallback appends to the URL. */
        private const val SESSION_COOKIE_NAME = "sessionID"
    }
}
