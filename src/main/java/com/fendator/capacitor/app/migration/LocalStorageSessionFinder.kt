/*
 * Two-step contract: search the provider's data first, then read the session ID, or null.
 */
package com.fendator.capacitor.app.migration

interface LocalStorageSessionFinder {
    fun searchForSessionId(webViewDataProvider: WebViewDataProvider)

    fun getSessionId(): String?
}
