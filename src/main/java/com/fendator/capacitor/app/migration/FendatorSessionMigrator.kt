package com.fendator.capacitor.app.migration

import android.webkit.WebView

import com.getcapacitor.Bridge

/**
 * The migrator responsible for migrating the session.
 * The logic includes decision making and the putting together of the cookies with the needed http information.
 *
 * @param webView The web view to which the cookies will be set.
 * @param capacitorBridge The Bridge that builds up Capacitor
 */
class FendatorSessionMigrator(
    private val webView: WebView,
    private val capacitorBridge: Bridge,
) : SessionMigrator {
    /**
     * Without a needed migration, no marker is written.
     */
    override fun performMigration(sessionExtractor: SessionExtractor) {
        if (!sessionExtractor.isMigrationNeeded()) {
            return
        }

        if (sessionExtractor.isSessionCookieFound()) {
            // On the cookie path, the marker is written only when the listener reports that the
            // cookies are set.
            migrateCookies(sessionExtractor.getFoundCookies()) {
                sessionExtractor.writeMigrationDoneMarker()
            }
            return
        }

        // On the fallback path, the marker is written whether or not a sessionId was found.
        sessionExtractor.getSessionIdFromLocalStorage()?.let { sessionId ->
            migrateSessionFromLocalStorage(sessionId)
        }

        sessionExtractor.writeMigrationDoneMarker()
    }

    override fun migrateCookies(
        cookies: Array<CapacitorCookie>,
        onComplete: () -> Unit,
    ) {
        // An empty array completes immediately without registering a listener.
        if (cookies.isEmpty()) {
            onComplete()
            return
        }

        val listener =
            CookieMigratorWebViewListener(
                cookies = cookies,
                initCompleteListener = { cookieMigratorListener ->
                    // Detach the listener once the cookies are set, then report completion
                    capacitorBridge.removeWebViewListener(cookieMigratorListener)
                    onComplete()
                },
            )

        capacitorBridge.addWebViewListener(listener)
    }

    override fun migrateSessionFromLocalStorage(sessionId: String) {
        // If the web view has no URL yet, nothing is loaded.
        webView.url?.let { url ->
            val sessionIdTag = if (url.contains("?")) "&sessionID=" else "?sessionID="
            val urlWithSessionId = "$url$sessionIdTag$sessionId"
            webView.loadUrl(urlWithSessionId)
        }
    }
}
