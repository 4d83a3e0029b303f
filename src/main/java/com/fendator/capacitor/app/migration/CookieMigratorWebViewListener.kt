/*
 * Bridge listener that writes the migrated cookies once the page loads and flushes them. On a
 * later main-thread turn it then passes itself to the completion callback.
 */
package com.fendator.capacitor.app.migration

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView

import com.getcapacitor.WebViewListener

/**
 * Sets the cookies in the web view's CookieManager once the page has loaded, then reports itself done.
 */
class CookieMigratorWebViewListener(
    private val cookies: Array<CapacitorCookie>,
    private val initCompleteListener: (CookieMigratorWebViewListener) -> Unit,
) : WebViewListener() {
    override fun onPageLoaded(webView: WebView?) {
        val cookieManager = CookieManager.getInstance()
        for (cookie in cookies) {
            cookieManager.setCookie(cookie.url, cookie.toString())
        }
        // flush writes the cookies to persistent storage now, instead of on CookieManager's own
        // schedule.
        cookieManager.flush()
        // Posted: the bridge is still iterating its listeners, and the completion removes this one.
        Handler(Looper.getMainLooper()).post { initCompleteListener(this) }
    }
}
