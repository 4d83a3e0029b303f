/*
 * Robolectric shadow of WebView that passes each evaluated script to ShadowWebView first and then
 * appends it to one list shared by all web views.
 */
package com.fendator.capacitor

import android.webkit.ValueCallback
import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script the bridge evaluates in the web view, where ShadowWebView keeps the last, and
 * reports pages as fully loaded, as the bridge's WebViewClient asks before telling its listeners.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    @Implementation
    fun getProgress(): Int = 100

    companion object {
        /**
         * A synchronized list, so adds from several threads do not corrupt it; nothing in this
         * class empties it.
         */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
