/*
 * Finds the earlier WebView's Cookies database and Local Storage folders under the data directory,
 * searching app_webview before app_webview/Default.
 */
package com.fendator.capacitor.app.migration

import java.io.File

/**
 * The earlier WebView kept its data under `app_webview/` or, in later versions, `app_webview/Default/`.
 */
class CapacitorWebViewDataProvider(dataDir: String) : WebViewDataProvider {
    private val webViewDirs = listOf(File(dataDir, "app_webview"), File(dataDir, "app_webview/Default"))

    /**
     * When both folders hold a Cookies file, the one directly under app_webview wins.
     */
    override fun getCookiesFile(): File? = webViewDirs.map { File(it, "Cookies") }.firstOrNull { it.isFile }

    override fun getLocalStoragePaths(): List<String> =
        webViewDirs.map { File(it, "Local Storage") }.filter { it.isDirectory }.map { it.path }
}
