package com.fendator.capacitor.app.migration

import java.io.File

/**
 * Locates the files of the earlier WebView.
 */
interface WebViewDataProvider {
    /** The `Cookies` database, or null when there is none. */
    fun getCookiesFile(): File?

    /** The existing `Local Storage` folders. */
    fun getLocalStoragePaths(): List<String>
}
